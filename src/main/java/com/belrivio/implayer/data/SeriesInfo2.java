package com.belrivio.implayer.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A series opened on the series screen: its title and all its episodes in one list, in season
 * order. A new one is empty and safe to show.
 */
public class SeriesInfo2 {

    private int seriesId;
    private String title = "";
    private String cover = "";
    private String backdrop = "";
    private String streamBase = "";
    private List<Episode> episodes = new ArrayList<>();

    public int getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(int seriesId) {
        this.seriesId = seriesId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setBackdrop(String backdrop) {
        this.backdrop = backdrop;
    }

    /** Link prefix of the series' files on an Xtream server. */
    public void setStreamBase(String streamBase) {
        this.streamBase = streamBase;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(List<Episode> episodes) {
        this.episodes = episodes;
    }
}

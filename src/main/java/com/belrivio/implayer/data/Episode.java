package com.belrivio.implayer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a series, listed by the series screen and handed to PlayerActivity in the
 * "episode_list" extra. For Xtream the link is built from id and extension; for Plex and Emby
 * streamUrl is played as it is.
 */
public class Episode implements Parcelable {

    private String id;
    private int season;
    private String extension;
    private String streamUrl;
    private String title = "";
    private String seasonName = "";

    public Episode() {
    }

    protected Episode(Parcel in) {
        id = in.readString();
        season = in.readInt();
        extension = in.readString();
        streamUrl = in.readString();
    }

    public static final Creator<Episode> CREATOR = new Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel in) {
            return new Episode(in);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(season);
        dest.writeString(extension);
        dest.writeString(streamUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSeason() {
        return season;
    }

    public void setSeason(int season) {
        this.season = season;
    }

    /** Container extension of the episode file, e.g. "mkv". */
    public String getContainerExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /** Direct stream URL (Plex, Emby). */
    public String getUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The season's name as the source gives it ("" when it has none). */
    public String getSeasonName() {
        return seasonName;
    }

    public void setSeasonName(String seasonName) {
        this.seasonName = seasonName;
    }
}

package com.belrivio.implayer;

import android.content.pm.PackageInfo;

import com.belrivio.implayer.data.DownloadItem;
import com.belrivio.implayer.data.Episode;
import com.belrivio.implayer.data.SeriesInfo;
import com.belrivio.implayer.data.StreamLink;
import com.github.kiulian.downloader.d.e.d_2;

import java.util.List;

/**
 * What the series screen's lists report: the series grid (focus shows details, click opens), the
 * categories, the seasons (a season's episodes to show), the episodes and the player chooser.
 * The other callbacks belong to screens outside this build and are left empty here.
 */
public interface SeriesListener {

    void onSeriesListChanged(List<SeriesInfo> seriesList);

    void onEpisodeClicked(Episode episode, int position);

    void onEpisodeSelected(Episode episode, int position);

    void onEpisodeLongClicked(Episode episode, int position);

    void onStreamLinkChosen(StreamLink line, boolean isQualityPlayer);

    void onPositionSelected(int position);

    void onSeasonsLoaded(List<Episode> episodes, int position);

    void showSeriesDetails(SeriesInfo series);

    void onTitleReceived(String episodeTitle);

    void onVideoChosen(d_2 video);

    void onDownloadItemClicked(DownloadItem item);

    void onIndexChanged(int position);

    void onDownloadItemAction(DownloadItem item, String value);

    void onSeriesClicked(SeriesInfo seriesItem);

    void onPlayerChosen(PackageInfo packageInfo, String channelUrl);

    void onCategorySelected(List<SeriesInfo> movies, int position);
}

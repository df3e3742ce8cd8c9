package com.belrivio.implayer;

import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrivio.implayer.data.DownloadItem;
import com.belrivio.implayer.data.NasShare;
import com.belrivio.implayer.data.StreamLink;
import com.belrivio.implayer.data.VodItem;
import com.github.kiulian.downloader.d.e.d_2;

import java.util.List;

/**
 * What the movies screen's lists and dialogs call back on their activity. The movies screen acts
 * on showItemDetails, onItemClicked, onCategorySelected, onExternalPlayerChosen and
 * onDefaultPlayerChosen; it leaves the others empty.
 */
public interface ActivityCallbacks {

    /** An item got focus. */
    void showItemDetails(VodItem item);

    /** A player app was picked as the default. */
    void onDefaultPlayerChosen(PackageInfo info);

    void onItemChosen(VodItem item);

    void onItemsLoaded(List<VodItem> items);

    /** An item was clicked. */
    void onItemClicked(VodItem item);

    /** A category row was clicked; group is its index in the full list (0: favourites). */
    void onCategorySelected(List<VodItem> items, int group);

    void onNasShareClicked(NasShare nasShare);

    void onNasShareLongClicked(NasShare nasShare);

    void onStreamLinkSelected(StreamLink streamLink, boolean quality);

    void onDownloadRemoved(DownloadItem item);

    void onDownloadSelected(DownloadItem item);

    void onCategoryNameChanged(String category);

    void onPositionSelected(int index);

    void onItemCleared(VodItem item, boolean clear);

    void onTranslationChanged(int translationX);

    void onVideoInfoReceived(d_2 videoInfo);

    void onCategoryLayoutFocused(LinearLayout categoryLayout, ViewGroup categoryGrid, LinearLayout searchLayout, VodItem item);

    void onItemDeleteToggled(VodItem item, boolean delete);

    void onItemLongClicked(VodItem item);

    /** A player app was picked to play link once. */
    void onExternalPlayerChosen(PackageInfo info, String link);
}

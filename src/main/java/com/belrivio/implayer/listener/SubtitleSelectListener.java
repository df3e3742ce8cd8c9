package com.belrivio.implayer.listener;

import android.content.pm.PackageInfo;

import com.belrivio.implayer.data.SubtitleItem;

/**
 * Row clicks of the player's lists: a subtitle search result, or an external player app.
 */
public interface SubtitleSelectListener {

    void onSubtitleSelected(SubtitleItem subtitle);

    /** Hands filePath (the stream link) to the app of pi. */
    void onExternalPlayerSelected(PackageInfo pi, String filePath);
}

package com.belrivio.implayer.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belrivio.implayer.SeriesListener;
import com.belrivio.implayer.data.SubtitleItem;
import com.belrivio.implayer.listener.SubtitleSelectListener;

import java.util.List;

/** The series screen's player chooser: the player's app list, a click handing the app and link to onPlayerChosen. */
public class PlayerChooserAdapter extends AppListAdapter {

    public PlayerChooserAdapter(List<PackageInfo> apps, String link, Context context, SeriesListener listener) {
        super(apps, link, context, new SubtitleSelectListener() {
            @Override
            public void onSubtitleSelected(SubtitleItem subtitle) {
            }

            @Override
            public void onExternalPlayerSelected(PackageInfo pi, String filePath) {
                listener.onPlayerChosen(pi, filePath);
            }
        });
    }
}

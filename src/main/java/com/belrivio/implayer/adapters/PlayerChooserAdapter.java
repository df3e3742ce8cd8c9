package com.belrivio.implayer.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belrivio.implayer.SeriesListener;

import java.util.List;

/** The series screen's player chooser: the player's app list, a click handing the app and link to onPlayerChosen. */
public class PlayerChooserAdapter extends AppListAdapter {

    private final SeriesListener listener;

    public PlayerChooserAdapter(List<PackageInfo> apps, String link, Context context, SeriesListener listener) {
        super(apps, link, context, null);
        this.listener = listener;
    }

    @Override
    protected void chosen(PackageInfo app) {
        listener.onPlayerChosen(app, link);
    }
}

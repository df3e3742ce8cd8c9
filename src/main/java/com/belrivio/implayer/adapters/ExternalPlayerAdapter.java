package com.belrivio.implayer.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belrivio.implayer.ActivityCallbacks;

import java.util.List;

/** The movies screen's video apps for a movie link: a click hands the app and the link to the screen. */
public class ExternalPlayerAdapter extends AppListAdapter {

    final ActivityCallbacks callbacks;

    public ExternalPlayerAdapter(List<PackageInfo> apps, String link, Context context, ActivityCallbacks callbacks) {
        super(apps, link, context, null);
        this.callbacks = callbacks;
    }

    @Override
    protected void chosen(PackageInfo app) {
        callbacks.onExternalPlayerChosen(app, link);
    }
}

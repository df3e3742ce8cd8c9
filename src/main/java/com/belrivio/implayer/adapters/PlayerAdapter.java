package com.belrivio.implayer.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belrivio.implayer.ActivityCallbacks;

import java.util.List;

/** The same rows as ExternalPlayerAdapter, for picking the default player: a click hands on the app only. */
public class PlayerAdapter extends ExternalPlayerAdapter {

    public PlayerAdapter(List<PackageInfo> apps, Context context, ActivityCallbacks callbacks) {
        super(apps, null, context, callbacks);
    }

    @Override
    protected void chosen(PackageInfo app) {
        callbacks.onDefaultPlayerChosen(app);
    }
}

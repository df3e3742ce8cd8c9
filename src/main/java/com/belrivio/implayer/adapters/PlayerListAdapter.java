package com.belrivio.implayer.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belrivio.implayer.listener.CatchupListener;

import java.util.List;

/** The catch-up screen's installed video players; choosing one hands it to the listener. */
public class PlayerListAdapter extends AppListAdapter {

    private final CatchupListener listener;

    public PlayerListAdapter(List<PackageInfo> apps, Context context, CatchupListener listener) {
        super(apps, null, context, null);
        this.listener = listener;
    }

    @Override
    protected void chosen(PackageInfo app) {
        listener.onPlayerChosen(app);
    }
}

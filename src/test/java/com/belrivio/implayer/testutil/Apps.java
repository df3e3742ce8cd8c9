package com.belrivio.implayer.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

/** An installed video app, "Video", whose activity opens ACTION_VIEW video/* links. */
public final class Apps {
    public static final String PLAYER = "org.example.video";

    private Apps() {
    }

    public static void installVideoPlayer() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo app = new PackageInfo();
        app.packageName = PLAYER;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = PLAYER;
        app.applicationInfo.nonLocalizedLabel = "Video";
        shadowOf(pm).installPackage(app);
        ComponentName player = new ComponentName(PLAYER, PLAYER + ".Play");
        shadowOf(pm).addActivityIfNotPresent(player);
        IntentFilter filter = IntentFilter.create(Intent.ACTION_VIEW, "video/*");
        filter.addDataScheme("http");
        // An empty scheme lets an intent that carries only the video type, with no data URI, match
        // the filter as well as http links.
        filter.addDataScheme("");
        shadowOf(pm).addIntentFilterForActivity(player, filter);
    }
}

package com.belrivio.implayer;

import static com.belrivio.implayer.testutil.Stub.url;
import static com.belrivio.implayer.testutil.Stub.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lumberjacke.iMPlayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static final String MOVIE = "media/vod/the-long-road.mp4";

    private static Intent movie(String link) {
        return new Intent().putExtra("link", url(link)).putExtra("catchup", true).putExtra("name", "The Long Road");
    }

    private static ActivityController<PlayerActivity> start(Intent intent) {
        intent.setClassName("com.lumberjacke.iMPlayer", PlayerActivity.class.getName());
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void key(Activity activity, int keyCode) {
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void streamPlaysThenPausesOnTheRemote() {
        PlayerActivity activity = start(movie(MOVIE)).get();
        waitUntil(() -> !shown(activity, R.id.progressBar) && !shown(activity, R.id.pauseIcon));
        assertEquals("The Long Road", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        key(activity, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(shown(activity, R.id.pauseIcon));
        assertTrue(!shown(activity, R.id.errorLayout));
    }

    @Test
    public void badLinkShowsTheErrorPanel() {
        PlayerActivity activity = start(movie("media/vod/missing.mp4")).get();
        waitUntil(() -> shown(activity, R.id.errorLayout));
        assertEquals("Error: Source exception, 404 ",
                ((TextView) activity.findViewById(R.id.playerErrorTextView)).getText().toString());
    }
}

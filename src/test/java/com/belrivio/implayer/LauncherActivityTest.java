/*
 * Robolectric test of the launcher form. With the server URL empty, the movies button starts
 * nothing and shows a toast. Once a profile is filled in, the same button starts the Parsing
 * screen with extras taken from the form.
 */
package com.belrivio.implayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lumberjacke.iMPlayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Fills one EditText of the form by its view id.
     */
    private static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void opensTheMoviesScreenWithTheProfileAndRefusesAnEmptyUrl() {
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        activity.findViewById(R.id.moviesButton).performClick();
        // With an empty URL the click is refused before any activity is started, so there is no
        // next started intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Enter the server URL first", ShadowToast.getTextOfLatestToast());

        set(activity, R.id.profileName, "Home");
        set(activity, R.id.serverUrl, "http://127.0.0.1:8080/xtream/");
        set(activity, R.id.username, "alice");
        set(activity, R.id.password, "alice123");
        set(activity, R.id.plexToken, "plex-token-123");
        activity.findViewById(R.id.moviesButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Parsing.class.getName(), intent.getComponent().getClassName());
        assertEquals("Home", intent.getStringExtra("nickname"));
        assertEquals("http://127.0.0.1:8080/xtream/player_api.php", intent.getStringExtra("vod_link"));
        assertTrue(intent.getBooleanExtra("plex", false));
        assertEquals("8080", intent.getStringExtra("port"));
        assertEquals("127.0.0.1", intent.getStringExtra("ip"));
    }
}

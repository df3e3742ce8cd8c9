/*
 * Drives the app end to end inside Robolectric: it fills the launcher's fields for the chosen
 * mode, clicks the button for the chosen screen, takes the intent that click started and builds
 * that activity from it. After letting the main looper run, it lays the window out at a fixed 1920
 * by 1080 pixels, saves a PNG of it and walks the view tree printing every visible non-empty text.
 * Portal mode adds a MAC and the stalker_portal/c/ path, plex mode a token and the bare server
 * root, and any other mode falls to the xtream/ path with neither.
 */
package com.belrivio.implayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrivio.implayer.testutil.Samba;
import com.belrivio.implayer.testutil.Stub;
import com.lumberjacke.iMPlayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start, not a test (the test command leaves it out): the stand-in server and Samba
 * up, the launcher filled from -Dprofile, -Dmode (xtream, portal or plex) and -Dscreen (catchup,
 * movies, series or recordings), the screen opened from it, drawn to target/&lt;screen&gt;.png and
 * its visible texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Returns at once when port 445 already answers, so Samba runs for every mode even though
        // only NAS features use it.
        Samba.ensureStarted();
        String mode = System.getProperty("mode", "xtream");
        String screen = System.getProperty("screen", "movies");
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        set(launcher, R.id.profileName, System.getProperty("profile", "Home"));
        set(launcher, R.id.serverUrl, mode.equals("portal") ? Stub.url("stalker_portal/c/")
                : mode.equals("plex") ? Stub.url("") : Stub.url("xtream/"));
        set(launcher, R.id.username, "alice");
        set(launcher, R.id.password, "alice123");
        set(launcher, R.id.portalMac, mode.equals("portal") ? "00:1A:79:00:00:01" : "");
        set(launcher, R.id.plexToken, mode.equals("plex") ? "plex-token-123" : "");
        // The button is found by resource name, so -Dscreen=series looks up the id seriesButton,
        // and getIdentifier gives 0 when no id has that name.
        launcher.findViewById(launcher.getResources().getIdentifier(screen + "Button", "id", launcher.getPackageName()))
                .performClick();
        // Robolectric records started activities instead of launching them; this takes the one the
        // click asked for, and it is null if the click started nothing.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // asSubclass throws ClassCastException if the started component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Building with the same intent hands the launcher's extras to the opened screen.
        Activity opened = Robolectric.buildActivity(type, intent).setup().get();
        // About three seconds in all (100 rounds of idling plus 30 ms) so results posted back to
        // the main looper by background work are handled before drawing.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        View root = opened.getWindow().getDecorView();
        // The w960dp-h540dp configuration at xhdpi, 2 px per dp, is exactly 1920 by 1080 px, so
        // these EXACTLY specs match the configured screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1920, 1080);
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value of 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + type.getSimpleName() + " drawn to " + png.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Throws ClassCastException if the id names a view that is not an EditText.
     */
    private static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void printTexts(View view) {
        // A hidden or gone view ends the walk for its whole subtree, so texts inside an invisible
        // container are skipped even if the children themselves are visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print alongside plain texts, in depth-first
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

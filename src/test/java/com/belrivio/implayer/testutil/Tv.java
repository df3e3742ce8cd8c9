package com.belrivio.implayer.testutil;

import static com.belrivio.implayer.testutil.Stub.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.lumberjacke.iMPlayer.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Opens the movies or series screen as a TV does: out of touch mode, its catalogue arriving once it is shown. */
public final class Tv {
    private Tv() {
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return open(screen, intent, loading -> {
        });
    }

    /** As open, with what the user does on the screen before its catalogue arrives. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent, Consumer<T> whileLoading) {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        intent.setClassName("com.lumberjacke.iMPlayer", screen.getName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        whileLoading.accept(activity);
        loads.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        waitUntil(() -> activity.findViewById(R.id.vodProgressBar).getVisibility() != View.VISIBLE);
        return activity;
    }
}

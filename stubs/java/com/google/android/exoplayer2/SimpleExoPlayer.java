// Stand-in for ExoPlayer's SimpleExoPlayer (minified names as the app calls them); draws and plays nothing.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the player's state and opens the prepared media on a background thread, reporting the outcome on the main looper.
 */
public class SimpleExoPlayer implements Player {

    private final DefaultTrackSelector trackSelector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endAction = () -> setState(STATE_ENDED);
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private float volume = 1f;
    private long positionMs;
    private long positionSetAt;
    private long durationMs = C.TIME_UNSET;
    // Bumped by each prepare and by release, so a late answer from an earlier open is dropped.
    private int generation;

    private SimpleExoPlayer(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public static final class Builder {

        private DefaultTrackSelector trackSelector;

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            trackSelector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory());
        }

        /** setTrackSelector. */
        public Builder c(DefaultTrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        /** build. */
        public SimpleExoPlayer a() {
            return new SimpleExoPlayer(trackSelector);
        }
    }

    /** addListener. */
    public void p(Player.EventListener listener) {
        listeners.add(listener);
    }

    /** prepare(MediaSource). */
    public void I0(MediaSource mediaSource) {
        J0(mediaSource, true, true);
    }

    /**
     * prepare(MediaSource, resetPosition, resetState). Posts BUFFERING, opens the source on a background thread, then
     * posts READY with the sources' duration and tracks, or the error followed by IDLE. resetState needs no work here:
     * the new tracks replace the old ones at READY.
     */
    public void J0(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        setPosition(resetPosition ? 0 : T());
        int token = ++generation;
        handler.post(() -> {
            if (token == generation) {
                setState(STATE_BUFFERING);
            }
        });
        new Thread(() -> {
            List<Format> formats = new ArrayList<>();
            try {
                long duration = mediaSource.open(formats);
                handler.post(() -> {
                    if (token == generation) {
                        durationMs = duration;
                        trackSelector.onPrepared(formats);
                        setState(STATE_READY);
                    }
                });
            } catch (Exception e) {
                ExoPlaybackException error = new ExoPlaybackException(e);
                handler.post(() -> {
                    if (token == generation) {
                        for (Player.EventListener listener : listeners) {
                            listener.n(error);
                        }
                        setState(STATE_IDLE);
                    }
                });
            }
        }, "SimpleExoPlayer").start();
    }

    /** setPlayWhenReady. */
    public void y(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        setPosition(T());
        this.playWhenReady = playWhenReady;
        for (Player.EventListener listener : listeners) {
            listener.L(playWhenReady, state);
        }
        scheduleEnd();
    }

    /** getPlayWhenReady. */
    public boolean h() {
        return playWhenReady;
    }

    /** release. */
    public void K0() {
        generation++;
        handler.removeCallbacks(endAction);
        setPosition(T());
        state = STATE_IDLE;
        listeners.clear();
    }

    /** setVolume. */
    public void S0(float volume) {
        this.volume = volume;
    }

    /** seekTo(positionMs). */
    public void Y(long positionMs) {
        long position = Math.max(0, positionMs);
        setPosition(durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs));
        if (state == STATE_ENDED) {
            setState(STATE_READY);
        } else {
            scheduleEnd();
        }
    }

    /** getCurrentPosition: advances with the clock while READY and playing. */
    public long T() {
        if (state != STATE_READY || !playWhenReady) {
            return positionMs;
        }
        long position = positionMs + SystemClock.elapsedRealtime() - positionSetAt;
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    /** getDuration: C.TIME_UNSET until a source with a known duration is READY. */
    public long K() {
        return durationMs;
    }

    /** For tests: the playback state (Player.STATE_*). */
    public int getPlaybackState() {
        return state;
    }

    /** For tests: the volume last set. */
    public float getVolume() {
        return volume;
    }

    private void setPosition(long positionMs) {
        this.positionMs = positionMs;
        positionSetAt = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        setPosition(T());
        this.state = state;
        for (Player.EventListener listener : listeners) {
            listener.L(playWhenReady, state);
        }
        scheduleEnd();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endAction);
        if (state == STATE_READY && playWhenReady && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endAction, durationMs - T());
        }
    }
}

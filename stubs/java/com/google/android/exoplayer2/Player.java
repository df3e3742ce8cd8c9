// Stand-in for ExoPlayer's Player interface: the playback states (2.11 values) and EventListener (minified names).
package com.google.android.exoplayer2;

public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {

        /** onPlayerStateChanged. */
        default void L(boolean playWhenReady, int playbackState) {
        }

        /** onPlayerError. */
        default void n(ExoPlaybackException error) {
        }
    }
}

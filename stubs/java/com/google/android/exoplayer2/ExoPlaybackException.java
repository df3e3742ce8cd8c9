// Stand-in for ExoPlayer's ExoPlaybackException: wraps the failure that stopped the stand-in player.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}

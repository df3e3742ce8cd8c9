// Stand-in for ExoPlayer's AdaptiveTrackSelection; only its Factory is named by the app.
package com.google.android.exoplayer2.trackselection;

public final class AdaptiveTrackSelection {

    public static final class Factory {
    }
}

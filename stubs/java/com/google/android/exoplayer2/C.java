// Stand-in for ExoPlayer's C (constants, ExoPlayer 2.11 values).
package com.google.android.exoplayer2;

/**
 * Keeps five of the library's constants, each at the library's value.
 */
public final class C {

    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int SELECTION_FLAG_DEFAULT = 1;
}

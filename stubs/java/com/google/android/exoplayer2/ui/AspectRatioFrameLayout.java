// Stand-in for ExoPlayer's AspectRatioFrameLayout; the app uses only its resize-mode constants (2.11 values).
package com.google.android.exoplayer2.ui;

public final class AspectRatioFrameLayout {

    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FILL = 3;
    public static final int RESIZE_MODE_ZOOM = 4;
}

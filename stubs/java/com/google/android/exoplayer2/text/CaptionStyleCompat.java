// Stand-in for ExoPlayer's CaptionStyleCompat: holds the caption's background colour (nothing is drawn, so the rest is not kept).
package com.google.android.exoplayer2.text;

import android.graphics.Typeface;

public final class CaptionStyleCompat {

    public static final int EDGE_TYPE_DROP_SHADOW = 2;

    public final int backgroundColor;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType, int edgeColor,
            Typeface typeface) {
        this.backgroundColor = backgroundColor;
    }
}

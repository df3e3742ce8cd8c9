// Stand-in for ExoPlayer's SubtitleView: keeps the caption style; there are no cues to draw.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.text.CaptionStyleCompat;

public class SubtitleView extends View {

    private CaptionStyleCompat style;

    public SubtitleView(Context context) {
        super(context);
    }

    /** No cues are decoded, so there are no embedded styles to apply or ignore. */
    public void setApplyEmbeddedStyles(boolean applyEmbeddedStyles) {
    }

    public void setStyle(CaptionStyleCompat style) {
        this.style = style;
    }

    /** For tests: the style last set, or null. */
    public CaptionStyleCompat getStyle() {
        return style;
    }
}

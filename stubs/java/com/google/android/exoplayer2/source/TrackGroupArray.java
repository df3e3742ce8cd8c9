// Stand-in for ExoPlayer's TrackGroupArray (minified names); each group here holds a single track, kept as its Format.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class TrackGroupArray {

    /** length. */
    public final int c;
    private final Format[] formats;

    public TrackGroupArray(Format... formats) {
        this.formats = formats;
        c = formats.length;
    }

    /** The Format of the one track in group index. */
    public Format get(int index) {
        return formats[index];
    }
}

// Stand-in for ExoPlayer's MediaSource; open is the stand-in's own hook, called by SimpleExoPlayer off the main thread.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

import java.io.IOException;
import java.util.List;

public interface MediaSource {

    /** Opens the media, adds the Format of each of its tracks, and returns its duration in ms or C.TIME_UNSET. */
    long open(List<Format> formats) throws IOException;
}

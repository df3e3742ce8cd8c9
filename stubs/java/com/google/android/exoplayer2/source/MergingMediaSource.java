// Stand-in for ExoPlayer's MergingMediaSource: opens every child; the tracks are theirs, the duration the first one's.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

import java.io.IOException;
import java.util.List;

public class MergingMediaSource implements MediaSource {

    private final MediaSource[] mediaSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }

    @Override
    public long open(List<Format> formats) throws IOException {
        long duration = mediaSources[0].open(formats);
        for (int i = 1; i < mediaSources.length; i++) {
            mediaSources[i].open(formats);
        }
        return duration;
    }
}

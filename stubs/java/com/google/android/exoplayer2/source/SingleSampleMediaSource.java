// Stand-in for ExoPlayer's SingleSampleMediaSource (minified names as the app calls them).
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.List;

/**
 * Reads the start of a side-loaded sample (e.g. a subtitle file) and offers it as one track with the given Format.
 */
public class SingleSampleMediaSource implements MediaSource {

    private final DataSource.Factory dataSourceFactory;
    private final Uri uri;
    private final Format format;
    private final long durationUs;

    private SingleSampleMediaSource(DataSource.Factory dataSourceFactory, Uri uri, Format format, long durationUs) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
        this.format = format;
        this.durationUs = durationUs;
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** createMediaSource(Uri, Format, durationUs). */
        public SingleSampleMediaSource a(Uri uri, Format format, long durationUs) {
            return new SingleSampleMediaSource(dataSourceFactory, uri, format, durationUs);
        }
    }

    @Override
    public long open(List<Format> formats) throws IOException {
        dataSourceFactory.createDataSource().read(uri, 1 << 16);
        formats.add(format);
        return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
    }
}

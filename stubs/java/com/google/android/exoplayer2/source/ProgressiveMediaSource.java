// Stand-in for ExoPlayer's ProgressiveMediaSource (minified names as the app calls them).
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Reads the start of the file; the duration comes from an MP4 'mvhd' box when one is in those bytes.
 */
public class ProgressiveMediaSource implements MediaSource {

    private final DataSource.Factory dataSourceFactory;
    private final Uri uri;

    private ProgressiveMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** createMediaSource(Uri). */
        public ProgressiveMediaSource c(Uri uri) {
            return new ProgressiveMediaSource(dataSourceFactory, uri);
        }
    }

    /** An audio file gives one audio track; anything else a video and an audio track. */
    @Override
    public long open(List<Format> formats) throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        byte[] data = dataSource.read(uri, 1 << 16);
        String name = uri.getLastPathSegment();
        String mimeType = dataSource.mimeType(name);
        String subtype = mimeType.substring(mimeType.indexOf('/') + 1);
        if (!mimeType.startsWith("audio/")) {
            formats.add(Format.x(name, mimeType, 0, null));
        }
        formats.add(Format.x(name, "audio/" + subtype, 0, null));
        return mp4DurationMs(data);
    }

    private static long mp4DurationMs(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        for (int i = 4; i + 36 <= data.length; i++) {
            if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                // After the type: version and flags, then creation and modification times (4 or 8 bytes each),
                // the timescale and the duration (4 or 8 bytes).
                boolean version1 = data[i + 4] == 1;
                long timescale = buffer.getInt(version1 ? i + 24 : i + 16) & 0xFFFFFFFFL;
                long duration = version1 ? buffer.getLong(i + 28) : buffer.getInt(i + 20) & 0xFFFFFFFFL;
                boolean unknown = version1 ? duration == -1 : duration == 0xFFFFFFFFL;
                return timescale == 0 || unknown ? C.TIME_UNSET : duration * 1000 / timescale;
            }
        }
        return C.TIME_UNSET;
    }
}

// Stand-in for ExoPlayer's HlsMediaSource (minified names as the app calls them).
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Fetches the playlist (and a master playlist's first variant); the duration is the sum of #EXTINF, unknown for a live
 * playlist (no #EXT-X-ENDLIST).
 */
public class HlsMediaSource implements MediaSource {

    private final DataSource.Factory dataSourceFactory;
    private final Uri uri;

    private HlsMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** createMediaSource(Uri). */
        public HlsMediaSource c(Uri uri) {
            return new HlsMediaSource(dataSourceFactory, uri);
        }
    }

    /** Gives a video and an audio track named after the playlist and typed after its first segment's file name. */
    @Override
    public long open(List<Format> formats) throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        String playlist = new String(dataSource.read(uri, 1 << 20), StandardCharsets.UTF_8).trim();
        if (!playlist.startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + uri);
        }
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            // Only the first variant is fetched here, unlike ExoPlayer, which offers every variant
            // of a master playlist as a track for adaptive selection.
            String variant = firstUri(playlist.substring(playlist.indexOf("#EXT-X-STREAM-INF")));
            Uri variantUri = Uri.parse(new URL(new URL(uri.toString()), variant).toString());
            playlist = new String(dataSource.read(variantUri, 1 << 20), StandardCharsets.UTF_8);
        }
        double seconds = 0;
        for (String line : playlist.split("\n")) {
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                seconds += Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma).trim());
            }
        }
        String segment = firstUri(playlist);
        String mimeType = dataSource.mimeType(segment == null ? null : Uri.parse(segment).getLastPathSegment());
        String subtype = mimeType.substring(mimeType.indexOf('/') + 1);
        String name = uri.getLastPathSegment();
        // One video and one audio format are always added here, even for an audio-only playlist,
        // whereas ExoPlayer builds its formats from the playlist's codecs and its segments.
        formats.add(Format.x(name, "video/" + subtype, 0, null));
        formats.add(Format.x(name, "audio/" + subtype, 0, null));
        return playlist.contains("#EXT-X-ENDLIST") ? (long) (seconds * 1000) : C.TIME_UNSET;
    }

    private static String firstUri(String playlist) {
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                return line;
            }
        }
        return null;
    }
}

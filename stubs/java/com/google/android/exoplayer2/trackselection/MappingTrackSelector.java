// Stand-in for ExoPlayer's MappingTrackSelector (minified names as the app calls them).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The mapped track info of the last prepared sources: three renderers as the app expects (0 video, 1 audio, 2 text), one
 * track group per track.
 */
public abstract class MappingTrackSelector {

    private MappedTrackInfo currentMappedTrackInfo;

    /** getCurrentMappedTrackInfo: null until a source was prepared. */
    public final MappedTrackInfo g() {
        return currentMappedTrackInfo;
    }

    /** The stand-in's own hook: SimpleExoPlayer hands over the formats of the sources it prepared. */
    public final void onPrepared(List<Format> formats) {
        currentMappedTrackInfo = new MappedTrackInfo(formats);
    }

    public static final class MappedTrackInfo {

        public static final int RENDERER_SUPPORT_NO_TRACKS = 0;
        private static final int RENDERER_SUPPORT_PLAYABLE_TRACKS = 3;
        private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

        private final TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[RENDERER_TYPES.length];

        MappedTrackInfo(List<Format> formats) {
            for (int renderer = 0; renderer < RENDERER_TYPES.length; renderer++) {
                List<Format> groups = new ArrayList<>();
                for (Format format : formats) {
                    if (rendererOf(format) == renderer) {
                        groups.add(format);
                    }
                }
                rendererTrackGroups[renderer] = new TrackGroupArray(groups.toArray(new Format[0]));
            }
        }

        private static int rendererOf(Format format) {
            String mimeType = String.valueOf(format.sampleMimeType);
            return mimeType.startsWith("video/") ? 0 : mimeType.startsWith("audio/") ? 1 : 2;
        }

        /** getRendererCount. */
        public int c() {
            return RENDERER_TYPES.length;
        }

        /** getRendererType. */
        public int e(int rendererIndex) {
            return RENDERER_TYPES[rendererIndex];
        }

        /** getTrackGroups. */
        public TrackGroupArray f(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }

        /** getTypeSupport: whether any renderer of that type has tracks. */
        public int h(int trackType) {
            for (int renderer = 0; renderer < RENDERER_TYPES.length; renderer++) {
                if (RENDERER_TYPES[renderer] == trackType && rendererTrackGroups[renderer].c > 0) {
                    return RENDERER_SUPPORT_PLAYABLE_TRACKS;
                }
            }
            return RENDERER_SUPPORT_NO_TRACKS;
        }
    }
}

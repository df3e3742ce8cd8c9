// Stand-in for ExoPlayer's Format: the id and sample MIME type of one track (selection flags and language are not kept).
package com.google.android.exoplayer2;

public final class Format {

    public final String id;
    public final String sampleMimeType;

    private Format(String id, String sampleMimeType) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
    }

    /** createTextSampleFormat; the stand-in's sources also use it for their video and audio tracks. */
    public static Format x(String id, String sampleMimeType, int selectionFlags, String language) {
        return new Format(id, sampleMimeType);
    }
}

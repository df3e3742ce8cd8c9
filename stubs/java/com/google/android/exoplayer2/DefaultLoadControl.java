// Stand-in for ExoPlayer's DefaultLoadControl; the app configures its Builder but never builds it.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

public class DefaultLoadControl {

    public static final class Builder {

        /** setAllocator; the stand-in buffers nothing, so the allocator is not kept. */
        public Builder b(DefaultAllocator allocator) {
            return this;
        }
    }
}

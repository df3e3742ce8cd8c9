// Stand-in for ExoPlayer's DefaultRenderersFactory (minified names as the app calls them).
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    public static final int EXTENSION_RENDERER_MODE_ON = 1;

    public DefaultRenderersFactory(Context context) {
    }

    /** setExtensionRendererMode; the stand-in has no decoders to choose between, so it changes nothing. */
    public DefaultRenderersFactory i(int extensionRendererMode) {
        return this;
    }
}

// Stand-in for ExoPlayer's TransferListener; the app only ever passes null.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}

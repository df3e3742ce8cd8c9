// Stand-in for ExoPlayer's DefaultHttpDataSourceFactory: user agent, timeouts and redirect rule for its data sources.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this(userAgent, null, 8000, 8000, false);
    }

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis,
            int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public DataSource createDataSource() {
        synchronized (c()) {
            // Properties are copied now, so later c().b(...) calls miss this source; ExoPlayer
            // reads them at each open.
            return new DataSource(userAgent, c().properties, connectTimeoutMillis, readTimeoutMillis,
                    allowCrossProtocolRedirects);
        }
    }
}

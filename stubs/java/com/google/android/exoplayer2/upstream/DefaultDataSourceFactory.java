// Stand-in for ExoPlayer's DefaultDataSourceFactory: http(s) through its HTTP factory, file and content URIs locally.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this(context, null, new DefaultHttpDataSourceFactory(userAgent));
    }

    /**
     * The listener is ignored here, unlike ExoPlayer, which reports transfers to it.
     */
    public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        this.context = context.getApplicationContext();
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        DataSource dataSource = baseDataSourceFactory.createDataSource();
        dataSource.context = context;
        return dataSource;
    }
}

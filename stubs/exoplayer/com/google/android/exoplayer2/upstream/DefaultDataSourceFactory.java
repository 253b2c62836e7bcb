package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer (2.10-era API), which no registry reached here serves. Its players read no media, so it
 * makes no data source.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent) {
    }

    @Override
    public DataSource createDataSource() {
        throw new UnsupportedOperationException("this stand-in reads no media");
    }
}

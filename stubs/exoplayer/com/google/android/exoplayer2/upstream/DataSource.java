package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer (2.10-era API), which no registry reached here serves: where a player reads media from.
 */
public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }
}

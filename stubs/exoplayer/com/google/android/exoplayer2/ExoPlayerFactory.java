package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Stand-in for ExoPlayer (2.10-era API), which no registry reached here serves.
 */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer();
    }
}

package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/**
 * Stand-in for ExoPlayer (2.10-era API), which no registry reached here serves: the uri to open.
 */
public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}

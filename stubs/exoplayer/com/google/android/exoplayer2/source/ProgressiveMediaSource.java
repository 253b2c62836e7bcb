/*
 * Factory ignores its arguments, which ExoPlayer loads media through; only the uri is kept.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer (2.10-era API), which no registry reached here serves: the media at one uri.
 */
public final class ProgressiveMediaSource implements MediaSource {

    private final Uri uri;

    private ProgressiveMediaSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return String.valueOf(uri);
    }

    public static final class Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public Factory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(uri);
        }
    }
}

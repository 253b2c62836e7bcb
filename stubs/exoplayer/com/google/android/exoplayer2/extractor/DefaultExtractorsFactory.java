package com.google.android.exoplayer2.extractor;

/**
 * Stand-in for ExoPlayer (2.10-era API), which no registry reached here serves.
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {
}

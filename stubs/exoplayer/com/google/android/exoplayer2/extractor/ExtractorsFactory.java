package com.google.android.exoplayer2.extractor;

/**
 * Stand-in for ExoPlayer (2.10-era API), which no registry reached here serves: what reads a media container.
 */
public interface ExtractorsFactory {
}

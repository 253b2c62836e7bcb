package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer (2.10-era API), which no registry reached here serves: a source of media for a player.
 */
public interface MediaSource {
}

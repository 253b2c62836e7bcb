package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer (2.10-era API), which no registry reached here serves: the player states and listener
 * that the app uses.
 */
public interface Player {

    int STATE_READY = 3;

    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }
    }
}

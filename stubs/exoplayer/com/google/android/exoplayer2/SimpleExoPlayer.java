package com.google.android.exoplayer2;

import android.util.Log;
import android.view.TextureView;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;

/**
 * Stand-in for ExoPlayer (2.10-era API), which no registry reached here serves. It plays no sound and shows no
 * picture: prepare with playWhenReady set logs the source and reports STATE_READY to the
 * listeners.
 */
public class SimpleExoPlayer implements Player {

    private final ArrayList<EventListener> listeners = new ArrayList<>();
    private boolean playWhenReady;

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoTextureView(TextureView textureView) {
    }

    public void setVolume(float volume) {
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        Log.d("SimpleExoPlayer", "prepare: " + mediaSource);
        if (playWhenReady) {
            for (EventListener listener : new ArrayList<>(listeners)) {
                listener.onPlayerStateChanged(true, STATE_READY);
            }
        }
    }

    public void stop() {
        playWhenReady = false;
    }

    public void release() {
        listeners.clear();
    }
}

/*
 * Runs the same image and MP4 slideshow loop, but plays videos through a VideoView. next() rotates
 * the playlist and dispatches to image() or video(). Their callbacks post the following next()
 * after the item's time, and stop() cancels those posts. clear() here also stops the VideoView and
 * hides the black mask, so each item starts from a blank screen.
 */
package net.lanbeno.waiting.client;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;

import net.lanbeno.waiting.lib.PlayItem;

public class PlayerLegacy {
    private MainActivity activity;
    private ImageView image;
    private VideoView video;
    private View mask;
    private ArrayList<PlayItem> play = new ArrayList<>();
    private Runnable imageRunnable;
    private Runnable videoRunnable;

    public PlayerLegacy(MainActivity activity, ImageView image, VideoView video) {
        this.activity = activity;
        this.image = image;
        this.video = video;

        // Black overlay placed over the VideoView in its FrameLayout parent; it stays visible from
        // the start of a video until the player is prepared.
        mask = new View(activity);
        mask.setBackgroundColor(Color.BLACK);
        mask.setVisibility(View.INVISIBLE);
        ((FrameLayout) video.getParent()).addView(mask, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void start() {
        Log.d("*****Player", "start");
        // Copies the shared playlist under the client lock, then starts the loop at its first
        // item.
        play.clear();
        synchronized (MainApplication.CLIENT.lock) {
            play.addAll(MainApplication.CLIENT.client.play.items);
        }
        next();
    }

    public void stop() {
        Log.d("*****Player", "stop");
        if (imageRunnable != null) {
            image.removeCallbacks(imageRunnable);
            imageRunnable = null;
        }
        if (videoRunnable != null) {
            video.removeCallbacks(videoRunnable);
            videoRunnable = null;
        }
        play.clear();
        clear();
    }

    private void clear() {
        image.setVisibility(View.INVISIBLE);
        image.setImageBitmap(null);
        video.setVisibility(View.INVISIBLE);
        video.stopPlayback();
        mask.setVisibility(View.INVISIBLE);
    }

    private void next() {
        Log.d("*****Player", "next: " + play.toString());
        clear();
        if (play.isEmpty()) return;
        // Round-robin: the played item moves to the end, so [a, b] plays a and becomes [b, a].
        PlayItem item = play.remove(0);
        play.add(item);
        if (item.name.toLowerCase().endsWith(".mp4")) {
            mask.setVisibility(View.VISIBLE);
            video.setVisibility(View.VISIBLE);
            video(item);
        } else {
            mask.setVisibility(View.INVISIBLE);
            image.setVisibility(View.VISIBLE);
            image(item);
        }
    }

    // image
    private void image(PlayItem item) {
        Log.d("*****Player", "image: " + item.name);
        File file = new File(MainApplication.FILE_DIR, item.name);
        ClientUtil.lazyLoad(image, file, () -> {
            image.postDelayed(imageRunnable = () -> next(), item.time);
        });
    }

    // video
    private void video(PlayItem item) {
        Log.d("*****Player", "video: " + item.name);
        File file = new File(MainApplication.FILE_DIR, item.name);
        // Stopping first resets the VideoView before the new listeners and path are set.
        video.stopPlayback();
        // Playback is started here, once the file is prepared, so item.time counts from the start
        // of playback.
        video.setOnPreparedListener(mp -> {
            mask.setVisibility(View.INVISIBLE);
            video.start();
            video.postDelayed(videoRunnable = () -> next(), item.time);
        });
        // Returning true marks the error as handled; the mask covers the view and the item is
        // skipped after 500 ms.
        video.setOnErrorListener((mp, what, extra) -> {
            mask.setVisibility(View.VISIBLE);
            video.postDelayed(videoRunnable = () -> next(), 500);
            return true;
        });
        video.setVideoPath(file.getAbsolutePath());
    }
}

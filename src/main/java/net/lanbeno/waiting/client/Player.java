/*
 * Plays a looping slideshow of images and MP4 videos on an ImageView and a TextureView. start()
 * copies the playlist under the client lock and calls next(). next() clears the screen, moves the
 * head item to the tail and hands it to image() or video(). Each of those posts a delayed next()
 * once the item is shown, so control keeps cycling through next() until stop() removes the pending
 * runnable and releases the ExoPlayer. A black mask view covers the video area from the start of
 * each video until it is ready.
 */
package net.lanbeno.waiting.client;

import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.ArrayList;

import net.lanbeno.waiting.lib.PlayItem;

public class Player {
    private MainActivity activity;
    private ImageView image;
    private TextureView video;
    private View mask;
    /**
     * Working copy of the playlist; next() rotates it, so the same items repeat in order.
     */
    private ArrayList<PlayItem> play = new ArrayList<>();
    /**
     * The last next() callback posted on each view, kept so stop() can cancel it.
     */
    private Runnable imageRunnable;
    private Runnable videoRunnable;
    /**
     * Current ExoPlayer, or null when no video is loaded; a new one is created for each video and
     * released in clear().
     */
    private SimpleExoPlayer exo;

    public Player(MainActivity activity, ImageView image, TextureView video) {
        this.activity = activity;
        this.image = image;
        this.video = video;

        // Full-size black view added to the video's parent; FrameLayout draws later children on
        // top, so it hides the TextureView while a video loads. The cast requires that parent to
        // be a FrameLayout.
        mask = new View(activity);
        mask.setBackgroundColor(Color.BLACK);
        mask.setVisibility(View.INVISIBLE);
        ((FrameLayout) video.getParent()).addView(mask, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void start() {
        Log.d("*****Player", "start");
        // Items are copied under the client lock, so the loop keeps its own list while the shared
        // client may be replaced.
        play.clear();
        synchronized (MainApplication.CLIENT.lock) {
            play.addAll(MainApplication.CLIENT.client.play.items);
        }
        next();
    }

    public void stop() {
        Log.d("*****Player", "stop");
        // Cancelling both callbacks keeps a delayed next() from restarting playback after stop.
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
        // Detaching the texture before release leaves the TextureView free for the next player
        // instance.
        if (exo != null) {
            exo.setVideoTextureView(null);
            exo.stop();
            exo.release();
            exo = null;
        }
    }

    private void next() {
        Log.d("*****Player", "next: " + play.toString());
        clear();
        if (play.isEmpty()) return;
        // The head goes to the tail: with [a, b, c], a is played and the list becomes [b, c, a].
        // An empty list ends the loop with nothing shown.
        PlayItem item = play.remove(0);
        play.add(item);
        // Only names ending in .mp4, in any letter case, are played as video; every other name is
        // shown as an image.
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
        // next() is scheduled only once the image has loaded, so item.time counts from display,
        // not from the request.
        ClientUtil.lazyLoad(image, file, () -> {
            image.postDelayed(imageRunnable = () -> next(), item.time);
        });
    }

    // video
    private void video(PlayItem item) {
        Log.d("*****Player", "video: " + item.name);
        File file = new File(MainApplication.FILE_DIR, item.name);
        if (exo != null) {
            exo.setVideoTextureView(null);
            exo.stop();
            exo.release();
            exo = null;
        }
        exo = ExoPlayerFactory.newSimpleInstance(activity);
        exo.setVideoTextureView(video);
        exo.addListener(new com.google.android.exoplayer2.Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == com.google.android.exoplayer2.Player.STATE_READY) {
                    mask.setVisibility(View.INVISIBLE);
                    // Ready again after buffering: only one next() stays scheduled.
                    video.removeCallbacks(videoRunnable);
                    video.postDelayed(videoRunnable = () -> next(), item.time);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException ex) {
                ex.printStackTrace();
                String type;
                switch (ex.type) {
                    case ExoPlaybackException.TYPE_RENDERER: type = "TYPE_RENDERER"; break;
                    case ExoPlaybackException.TYPE_SOURCE: type = "TYPE_SOURCE"; break;
                    case ExoPlaybackException.TYPE_UNEXPECTED: type = "TYPE_UNEXPECTED"; break;
                    default: type = "unknown"; break;
                }
                Log.d("*****Player", "video error: " + type + " / " + ex.getMessage());
                // On any playback error the item is skipped after 500 ms instead of after
                // item.time.
                video.postDelayed(videoRunnable = () -> next(), 500);
            }
        });
        exo.setPlayWhenReady(true);
        // With resetPosition and resetState both true, each new player starts the file from the
        // beginning.
        exo.prepare(makeMediaSource(Uri.fromFile(file)), true, true);
    }

    /**
     * Builds a progressive (non-adaptive) source for the local file URI from the default data
     * source and extractor factories.
     */
    private MediaSource makeMediaSource(Uri uri) {
        String ua = Util.getUserAgent(activity, MainApplication.NAME);
        DataSource.Factory df = new DefaultDataSourceFactory(activity, ua);
        ExtractorsFactory ef = new DefaultExtractorsFactory();
        return new ProgressiveMediaSource.Factory(df, ef).createMediaSource(uri);
    }
}

/*
 * Shows a waiting-room display: a header filled from the shared client record, a media player, the
 * current and next waiting names, a scrolling list of later names and a timed call banner with a
 * doorbell sound. The server connection pushes client and waits updates into onUpdateClient and
 * onUpdateWaits. Client updates run setup, which prunes and downloads files and then starts
 * playback. Waits updates refresh the texts, the adapter and the scroller, and may trigger the
 * banner. The shared records are read and written only inside their wrapper's lock.
 */
package net.lanbeno.waiting.client;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import net.lanbeno.waiting.lib.Client;
import net.lanbeno.waiting.lib.PlayItem;
import net.lanbeno.waiting.lib.Waits;

/**
 * メインActivity
 */
public class MainActivity extends ServerActivity {

    /**
     * The layout resource chosen in onCreate; the adapter compares it against the landscape layout
     * to pick its row layout.
     */
    private int layout;
    /**
     * Created in onStart and closed and set to null in onStop, so there is at most one connection
     * per started period.
     */
    private Server server;
    /**
     * Null whenever the activity is stopped; setup treats null as "ignore this late call".
     */
    private PlayerLegacy player;
    private WaitsAdapter adapter;
    private ListScroller scroller;
    private Callee callee;

    @BindView(R.id.root)
    protected FrameLayout root;
    @BindView(R.id.media)
    protected TextView media;
    @BindView(R.id.image)
    protected ImageView image;
    @BindView(R.id.video)
    protected VideoView video;
    @BindView(R.id.logo)
    protected ImageView logo;
    @BindView(R.id.name)
    protected TextView name;
    @BindView(R.id.info)
    protected TextView info;
    @BindView(R.id.host)
    protected TextView host;
    @BindView(R.id.notice)
    protected TextView notice;
    @BindView(R.id.now)
    protected TextView now;
    @BindView(R.id.next)
    protected TextView next;
    @BindView(R.id.list)
    protected RecyclerView list;
    @BindView(R.id.call)
    protected FrameLayout call;
    @BindView(R.id.call_name)
    protected TextView call_name;
    @BindView(R.id.call_message)
    protected TextView call_message;
    @BindView(R.id.connecting)
    protected TextView connecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 縦画面かどうか
        boolean port = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // パネルの向き
        int rotation;
        // The rotation is read under the client lock because other threads replace the client
        // record under that lock.
        synchronized (MainApplication.CLIENT.lock) {
            rotation = MainApplication.CLIENT.client.rotation;
        }
        // オリジナルパネルの縦横
        if (rotation == 90 || rotation == 270) {
            // A rotated panel swaps the sense of portrait. For example, a device in landscape with
            // rotation 90 gets the portrait layout, and the root view is then turned 90 degrees.
            port = !port;
        }
        layout = port ? R.layout.activity_main_port : R.layout.activity_main_land;
        setContentView(layout);
        // ButterKnife
        ButterKnife.bind(this);
        // オリジナルパネルの向き
        root.setRotation(rotation);
        // 表
        list.setLayoutManager(new ListManager(this));
        // Safe to fix the size because rows only change the list's content, never its bounds.
        list.setHasFixedSize(true);
        list.setAdapter(adapter = new WaitsAdapter());
        scroller = new ListScroller();
        callee = new Callee();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null checks keep a second onStart from creating another server or player when no
        // onStop came between them.
        if (server == null) {
            server = new Server(this);
            server.start();
        }
        if (player == null) {
            player = new PlayerLegacy(this, image, video);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (server != null) {
            server.close();
            server = null;
        }
        if (player != null) {
            player.stop();
            player = null;
        }
        // Both runnables are stopped so that no scroll or banner callback is left posted while the
        // activity is stopped.
        scroller.stop();
        callee.stop();
    }

    /**
     * Rebuilds the screen from the shared client record and makes sure every file it needs exists
     * in FILE_DIR. A missing logo downloads first and re-enters setup when done, so playback waits
     * for the logo. Missing media downloads and also re-enters setup. Only a pass that finds
     * nothing missing starts the player, and the early logo return skips server.send.
     */
    private void setup() {
        // A download's callback or an update may still arrive after onStop, which nulls the
        // player.
        if (player == null) {
            return;
        }
        synchronized (MainApplication.CLIENT.lock) {
            Log.d(TAG, "setup");
            name.setText(MainApplication.CLIENT.client.name);
            info.setText(MainApplication.CLIENT.client.info);
            host.setText(MainApplication.CLIENT.client.host);
            notice.setText(MainApplication.CLIENT.client.notice);
            notice.setVisibility(MainApplication.CLIENT.client.notice.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            // Playback is stopped before any files are deleted, so the player is never holding a
            // file that is removed.
            player.stop();
            // ファイル削除
            File[] f = MainApplication.FILE_DIR.listFiles();
            if (f != null) {
                for (File file : f) {
                    if (file.isDirectory()) {
                        continue;
                    }
                    // This local shadows the name TextView field, which is why the logo branch
                    // writes this.name.
                    String name = file.getName();
                    // ロゴ
                    if (MainApplication.CLIENT.client.logo.name.equals(name)
                            && MainApplication.CLIENT.client.logo.size == file.length()) {
                        continue;
                    }
                    // 再生リスト
                    boolean delete = true;
                    for (PlayItem item : MainApplication.CLIENT.client.play.items) {
                        if (item.name.equals(name)
                                && item.size == file.length()) {
                            delete = false;
                            break;
                        }
                    }
                    // 削除
                    if (delete) {
                        delete = file.delete();
                        Log.d(TAG, "file delete: " + delete + " / " + name);
                    }
                }
            }
            // ロゴダウンロード
            ArrayList<String> files = new ArrayList<>();
            if (MainApplication.CLIENT.client.logo.name.isEmpty()) {
                this.logo.setImageBitmap(null);
            } else {
                File file = new File(MainApplication.FILE_DIR, MainApplication.CLIENT.client.logo.name);
                // A logo name that resolves outside FILE_DIR is neither shown nor downloaded.
                if (!isInFileDir(file)) {
                    this.logo.setImageBitmap(null);
                } else if (!file.isFile()) {
                    files.add(MainApplication.CLIENT.client.logo.name);
                    Log.d(TAG, "download logo " + files.toString());
                    new Server2(this, MainApplication.CLIENT, files, this::setup).start();
                    return;
                } else {
                    ClientUtil.lazyLoad(this.logo, ((View) this.logo.getParent()).getWidth(), this.logo.getHeight(), file, null);
                    // Once the logo image is shown, the text name is cleared.
                    this.name.setText("");
                }
            }
            // メディアダウンロード
            files.clear();
            for (PlayItem item : MainApplication.CLIENT.client.play.items) {
                File file = new File(MainApplication.FILE_DIR, item.name);
                // A play item outside FILE_DIR is never downloaded. It also never stops the player
                // from starting.
                if (isInFileDir(file) && !file.isFile()) {
                    files.add(item.name);
                }
            }
            if (files.isEmpty()) {
                media.setText("");
                player.start();
            } else {
                player.stop();
                media.setText(R.string.download);
                Log.d(TAG, "download play " + files.toString());
                new Server2(this, MainApplication.CLIENT, files, this::setup).start();
            }
            server.send();
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the check. A
     * name like "../x" resolves beside FILE_DIR and fails. FILE_DIR itself fails too, because the
     * prefix needs a trailing separator. An IOException counts as outside.
     */
    private static boolean isInFileDir(File file) {
        try {
            String base = MainApplication.FILE_DIR.getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onConnected() {
        connecting.setVisibility(View.GONE);
    }

    @Override
    public void onUpdateClient(final Client client) {
        synchronized (MainApplication.CLIENT.lock) {
            // An update addressed to this client goes through replaceClient: a true result ends
            // the activity, otherwise the screen is rebuilt.
            if (Objects.equals(MainApplication.CLIENT.client.id, client.id)) {
                // 自分宛
                if (replaceClient(client)) {
                    finish();
                } else {
                    setup();
                }
            } else if (!MainApplication.CLIENT.client.follow.isEmpty()) {
                // [0]が親
                if (Objects.equals(MainApplication.CLIENT.client.follow.get(0), client.id)) {
                    MainApplication.CLIENT.client.name = client.name;
                    MainApplication.CLIENT.client.logo = client.logo;
                    MainApplication.CLIENT.client.info = client.info;
                    MainApplication.CLIENT.client.host = client.host;
                    MainApplication.CLIENT.client.notice = client.notice;
                    MainApplication.CLIENT.client.play = client.play;
                    setup();
                }
            }
        }
    }

    @Override
    public void onUpdateWaits(Waits waits, boolean called) {
        synchronized (MainApplication.WAITS.lock) {
            // The new waits object is stored under the same lock that the adapter reads it under.
            MainApplication.WAITS.waits = waits;
            now.setText(ClientUtil.maskName(waits.now));
            if (waits.list.isEmpty()) {
                next.setText("");
            } else {
                // The first list entry is shown as "next"; the adapter shows the entries after it.
                next.setText(ClientUtil.maskName(waits.list.get(0)));
            }
            if (called) {
                // The banner is only raised when the update marks a call, not on every list
                // change.
                callee.start(MainApplication.WAITS.waits.now);
            }
            adapter.notifyDataSetChanged();
            // Restarting resets the scroll index to 0 so the cycle begins again with the new list.
            scroller.start();
        }
    }

    private class WaitsHolder extends RecyclerView.ViewHolder {
        private TextView num;
        private TextView name;

        private WaitsHolder(View view) {
            super(view);
            num = view.findViewById(R.id.num);
            name = view.findViewById(R.id.name);
        }
    }

    private class WaitsAdapter extends RecyclerView.Adapter<WaitsHolder> {
        private LayoutInflater layoutInflater;

        private WaitsAdapter() {
            layoutInflater = LayoutInflater.from(MainActivity.this);
        }

        @Override
        @NonNull
        public WaitsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int id;
            if (layout == R.layout.activity_main_land) {
                id = R.layout.item_land;
            } else {
                id = R.layout.item_port;
            }
            View view = layoutInflater.inflate(id, parent, false);
            return new WaitsHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull WaitsHolder holder, int position) {
            synchronized (MainApplication.WAITS.lock) {
                // Position p shows list entry p+1 with wait number p+2, because entry 0 is already
                // shown in the "next" field.
                holder.num.setText(getString(R.string.wait, position + 2));
                holder.name.setText(ClientUtil.maskName(MainApplication.WAITS.waits.list.get(position + 1)));
            }
        }

        @Override
        public int getItemCount() {
            synchronized (MainApplication.WAITS.lock) {
                if (MainApplication.WAITS.waits == null) {
                    return 0;
                } else if (MainApplication.WAITS.waits.list.isEmpty()) {
                    return 0;
                } else {
                    // One fewer than the list size because entry 0 is not a row. For example, a
                    // list of 4 gives 3 rows showing entries 1 to 3.
                    return MainApplication.WAITS.waits.list.size() - 1;
                }
            }
        }
    }

    private class ListManager extends LinearLayoutManager {
        private ListManager(Context cxt) {
            super(cxt);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(MainActivity.this) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return super.computeScrollVectorForPosition(targetPosition);
                }

                // ここの値が小さいほどスクロールが速くなる
                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // LinearSmoothScroller treats this value as milliseconds per pixel, so each
                    // step moves at 1 ms per pixel.
                    return 1f;
                }
            };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        @Override
        public void scrollToPosition(int position) {
            // Even a plain jump animates, because this override replaces it with a smooth scroll.
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(MainActivity.this) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return super.computeScrollVectorForPosition(targetPosition);
                }

                // 全項目を同じぐらいの時間でスクロールするために%で計算
                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // The speed is divided by the row count so the total time stays about the same
                    // for long lists. With 8 rows it scrolls at 0.125 ms per pixel.
                    return 1f / adapter.getItemCount();
                }
            };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }

    /**
     * Auto-scrolls lists longer than 6 rows, one step every 3 seconds, on the list's message
     * queue.
     */
    private class ListScroller implements Runnable {

        private static final long INTERVAL = 3000L;
        private int index;

        private void start() {
            stop();
            if (adapter.getItemCount() <= 6) {
                return;
            }
            list.post(this);
        }

        private void stop() {
            index = 0;
            list.removeCallbacks(this);
        }

        @Override
        public void run() {
            // From index 0 it rewinds to the top and then skips ahead, so the first smooth step
            // targets row 6. With 8 rows the targets are 0, 6, 7, then back to 0.
            if (index == 0) {
                list.scrollToPosition(index);
                index += 5;
            } else {
                list.smoothScrollToPosition(index);
            }
            if (++index >= adapter.getItemCount()) {
                index = 0;
            }
            list.postDelayed(this, INTERVAL);
        }
    }

    /**
     * Shows the call banner for 3 seconds and then fades it out over 2 seconds, playing the
     * doorbell each time it is shown.
     */
    private class Callee implements Runnable {

        private SimpleExoPlayer exo;
        private ViewPropertyAnimator anim;
        /**
         * Names that were called while a banner was still fully shown wait here in arrival order,
         * without duplicates.
         */
        private ArrayList<String> keep = new ArrayList<>();

        private void start(String now) {
            Log.d(TAG, "called: " + now);
            // A visible banner with no fade running is inside its 3-second display, so the new
            // name is queued instead of cutting it short. Once the fade has started, a new call
            // replaces the banner at once.
            if (call.getVisibility() == View.VISIBLE) {
                if (anim == null) {
                    if (!keep.contains(now)) {
                        keep.add(now);
                        Log.d(TAG, "called: keep");
                    } else {
                        Log.d(TAG, "called: skip");
                    }
                    return;
                }
            }
            stop();
            sound();
            call_name.setText(ClientUtil.maskName2(now));
            call_message.setText(getString(R.string.call, MainApplication.CLIENT.client.info));
            call.setVisibility(View.VISIBLE);
            // After 3000 ms, run starts the fade.
            call.postDelayed(this, 3000L);
        }

        private void stop() {
            if (anim != null) {
                anim.cancel();
                anim = null;
            }
            call.clearAnimation();
            call.removeCallbacks(this);
            call.setVisibility(View.INVISIBLE);
            // Alpha is reset because a cancelled fade may leave the banner partly transparent.
            call.setAlpha(1F);
            if (exo != null) {
                exo.stop();
                // The player is released on every stop, so each sound() call creates its own
                // instance.
                exo.release();
                exo = null;
            }
        }

        private void sound() {
            RawResourceDataSource dataSource = new RawResourceDataSource(MainActivity.this);
            Uri uri = null;
            try {
                // Opened here because getUri() only returns the uri after open; it is closed again
                // because the factory below hands this same source to the player, which opens it.
                dataSource.open(new DataSpec(RawResourceDataSource.buildRawResourceUri(R.raw.doorbell)));
                uri = dataSource.getUri();
                dataSource.close();
            } catch (RawResourceDataSource.RawResourceDataSourceException e) {
                e.printStackTrace();
            }
            exo = ExoPlayerFactory.newSimpleInstance(MainActivity.this);
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(() -> dataSource).createMediaSource(uri);
            exo.setVolume(1F);
            exo.setPlayWhenReady(true);
            exo.prepare(mediaSource);
        }

        @Override
        public void run() {
            anim = call.animate()
                    .alpha(0F)
                    .setDuration(2000L)
                    .withStartAction(() -> {
                        if (!keep.isEmpty()) {
                            // Posted rather than called directly, so start runs later on the UI
                            // thread. By then anim is set, so start replaces the fading banner
                            // with the next queued name.
                            call.post(() -> start(keep.remove(0)));
                        }
                    })
                    .withEndAction(this::stop);
        }
    }
}

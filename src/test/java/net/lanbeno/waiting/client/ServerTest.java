/*
 * End-to-end Robolectric tests of the app against a WaitServer on a temporary folder. There, a
 * file named after a client id plus .json holds that client's settings, and other files are served
 * as media or an apk. The calls waits(id, now, list, call) and apk(id, file) push events to the
 * connected device. Each test passes the splash with device id a1, opens the activity it started,
 * and steps the looper until the views or files show the expected state.
 */
package net.lanbeno.waiting.client;

import static net.lanbeno.waiting.client.AppTest.idleUntil;
import static net.lanbeno.waiting.client.AppTest.nextStarted;
import static net.lanbeno.waiting.client.AppTest.read;
import static net.lanbeno.waiting.client.AppTest.splash;
import static net.lanbeno.waiting.client.AppTest.suLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.lanbeno.waiting.stub.WaitServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * What the app does through the waiting-list server, here its stand-in on a folder of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /**
     * The device id a1, as the app forms it: uppercased and zero-padded to 16 characters.
     */
    private static final String ID = "00000000000000A1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WaitServer server;

    @Before
    public void setUp() throws IOException {
        // A new server per test on a fresh folder; tearDown closes it unless a test has already
        // done so and set it to null.
        server = new WaitServer(folder.getRoot());
    }

    @After
    public void tearDown() throws IOException {
        if (server != null) server.close();
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void png(String name) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(folder.getRoot(), name))) {
            // A real 4×4 PNG, so the app can decode it and hasImage holds.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Splash, then the MainActivity that it opens. */
    private static MainActivity main() {
        splash("a1");
        // The intent from the splash is passed on, so MainActivity is built as the splash started
        // it.
        return Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
    }

    private static MainActivity connected() {
        MainActivity main = main();
        // The connecting view is hidden once the server connection is up.
        idleUntil(() -> main.connecting.getVisibility() == View.GONE);
        return main;
    }

    private static boolean hasImage(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void connectShowsClientAndSavesIt() throws IOException {
        write(ID + ".json", "{\"name\":\"Clinic\",\"info\":\"Room 1\",\"host\":\"Dr. Kim\",\"notice\":\"Quiet\"}");
        MainActivity main = connected();
        assertEquals("Clinic", text(main.name));
        assertEquals("Room 1", text(main.info));
        assertEquals("Dr. Kim", text(main.host));
        assertEquals("Quiet", text(main.notice));
        assertEquals(View.VISIBLE, main.notice.getVisibility());
        // Settings received from the server are saved to client.txt in the data folder.
        assertTrue(read(new File(MainApplication.DATA_DIR, "client.txt")).contains("\"name\":\"Clinic\""));
    }

    @Test
    public void mediaDownloadsThenPlaysImageThenVideo() throws IOException {
        png("logo.png");
        png("a.png");
        write("b.mp4", "video");
        write(ID + ".json", "{\"name\":\"Clinic\",\"logo\":{\"name\":\"logo.png\"},"
                + "\"play\":{\"items\":[{\"name\":\"a.png\",\"time\":1000},{\"name\":\"b.mp4\",\"time\":1000}]}}");
        splash("a1");
        // Put in the media folder after the splash and before MainActivity; a file not in the play
        // list is expected to be deleted.
        File stale = new File(MainApplication.FILE_DIR, "old.png");
        Files.write(stale.toPath(), new byte[1]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        idleUntil(() -> hasImage(main.image));
        assertFalse(stale.exists());
        assertTrue(new File(MainApplication.FILE_DIR, "b.mp4").isFile());
        assertTrue(hasImage(main.logo));
        // With a logo in the settings the name text is expected to be empty, though the settings
        // give a name.
        assertEquals("", text(main.name));
        ShadowVideoView video = shadowOf(main.video);
        idleUntil(() -> new File(MainApplication.FILE_DIR, "b.mp4").getPath().equals(video.getVideoPath()));
        assertEquals(View.VISIBLE, main.video.getVisibility());
        // The shadow video view never prepares by itself, so preparation is fired by hand; the
        // play list then returns to the image.
        video.getOnPreparedListener().onPrepared(null);
        idleUntil(() -> main.image.getVisibility() == View.VISIBLE && hasImage(main.image));
    }

    @Test
    public void waitsShowsNowNextAndNumberedRows() {
        MainActivity main = connected();
        // The list is comma-separated; call false shows the names without the call banner.
        server.waits(ID, "김철수", "이영희,박민수,최지우", false);
        idleUntil(() -> !text(main.now).isEmpty());
        assertEquals("김철○", text(main.now));
        assertEquals("이영○", text(main.next));
        RecyclerView.Adapter adapter = main.list.getAdapter();
        // Of three listed names the first goes to next, so the adapter holds two rows; row 1 shows
        // wait number 3 and the third name.
        assertEquals(2, adapter.getItemCount());
        RecyclerView.ViewHolder row = adapter.createViewHolder(main.list, 0);
        adapter.bindViewHolder(row, 1);
        assertEquals(main.getString(R.string.wait, 3), text(row.itemView.findViewById(R.id.num)));
        assertEquals("최지○", text(row.itemView.findViewById(R.id.name)));
    }

    @Test
    public void callShowsBannerRingsAndQueuesTheNext() throws IOException {
        write(ID + ".json", "{\"info\":\"Room 1\"}");
        MainActivity main = connected();
        server.waits(ID, "이영희", "", true);
        idleUntil(() -> main.call.getVisibility() == View.VISIBLE);
        // The called name uses maskName2 and the message carries the settings' info; the doorbell
        // sound is checked through the player's log.
        assertEquals("이영○ 님", text(main.call_name));
        assertEquals(main.getString(R.string.call, "Room 1"), text(main.call_message));
        assertTrue(ShadowLog.getLogsForTag("SimpleExoPlayer").stream()
                .anyMatch(log -> log.msg.equals("prepare: rawresource:///" + R.raw.doorbell)));
        server.waits(ID, "박민수", "", true);
        // A second call while the first banner is up updates now at once, keeps the first name on
        // the banner, switches to the second later, and finally hides the banner.
        idleUntil(() -> text(main.now).equals("박민○"));
        assertEquals("이영○ 님", text(main.call_name));
        idleUntil(() -> text(main.call_name).equals("박민○ 님"));
        idleUntil(() -> main.call.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void followerShowsTheFollowedClient() throws IOException {
        png("p.png");
        png("q.png");
        write("P.json", "{\"name\":\"Parent\",\"info\":\"Room 2\",\"host\":\"Dr. Lee\",\"notice\":\"Hi\","
                + "\"logo\":{\"name\":\"p.png\"},\"play\":{\"items\":[{\"name\":\"q.png\",\"time\":1000}]}}");
        // The device's own settings follow one client, P.
        write(ID + ".json", "{\"follow\":[\"P\"]}");
        splash("a1");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
        // The follow changed: the app finishes it, P's update has started a download on it, and
        // Android stops it before the download ends; the splash opens it again.
        idleUntil(() -> first.get().isFinishing() && text(first.get().info).equals("Room 2"));
        // The finished activity is taken through pause, stop and destroy, as Android would do.
        first.pause().stop().destroy();
        MainActivity main = main();
        idleUntil(() -> hasImage(main.logo) && hasImage(main.image));
        assertEquals("Room 2", text(main.info));
        assertEquals("Dr. Lee", text(main.host));
        assertEquals("Hi", text(main.notice));
        // After following, the shared client carries P's name but keeps this device's id.
        assertEquals("Parent", MainApplication.CLIENT.client.name);
        assertEquals(ID, MainApplication.CLIENT.client.id);
    }

    @Test
    public void severalFollowsOpenFollowActivity() throws IOException {
        write("P.json", "{\"name\":\"Parent\"}");
        write("Q.json", "{\"name\":\"Queen\"}");
        // Two follows: MainActivity finishes and the next splash opens FollowActivity.
        write(ID + ".json", "{\"follow\":[\"P\",\"Q\"]}");
        MainActivity main = main();
        idleUntil(main::isFinishing);
        splash("a1");
        Intent intent = nextStarted();
        assertEquals(FollowActivity.class.getName(), intent.getComponent().getClassName());
        FollowActivity follow = Robolectric.buildActivity(FollowActivity.class, intent).setup().get();
        LinearLayout rows = follow.list;
        // Rows keep the follow order: P at index 0, Q at index 1.
        idleUntil(() -> text(rows.getChildAt(1).findViewById(R.id.name)).equals("Queen"));
        assertEquals(View.GONE, follow.connecting.getVisibility());
        assertEquals("Parent", text(rows.getChildAt(0).findViewById(R.id.name)));
        server.waits("P", "홍길동", "", false);
        server.waits("Q", "김유신", "", false);
        // Each row's number shows that client's masked now name.
        idleUntil(() -> text(rows.getChildAt(1).findViewById(R.id.num)).equals("김유○"));
        assertEquals("홍길○", text(rows.getChildAt(0).findViewById(R.id.num)));
    }

    @Test
    public void apkOpensUpdateWhichInstallsThroughSu() throws Exception {
        write("app.apk", "apk");
        connected();
        server.apk(ID, new File(folder.getRoot(), "app.apk"));
        Intent intent = nextStarted();
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        File apk = new File(MainApplication.DATA_DIR, "app.apk");
        // The apk is copied to app.apk in the data folder, and its path is handed to
        // UpdateActivity in the file extra.
        assertEquals(apk.getAbsolutePath(), intent.getStringExtra("file"));
        assertEquals("apk", read(apk));
        Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        idleUntil(() -> {
            try {
                // UpdateActivity writes its commands to temp in the data folder and feeds that
                // file to su -l; the install removes the apk only if pm install succeeds.
                return suLog().contains("su -l < '" + MainApplication.DATA_DIR.getAbsolutePath() + "/temp'");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(suLog().contains("pm install -r '" + apk.getAbsolutePath() + "' && rm -f '" + apk.getAbsolutePath() + "'"));
    }

    @Test
    public void lostOrFailedConnectionFinishesMain() throws IOException {
        MainActivity main = connected();
        // Closing the server finishes MainActivity; a new one with no server to reach also
        // finishes, with the connecting view still shown.
        server.close();
        server = null;
        idleUntil(main::isFinishing);
        MainActivity again = main();
        idleUntil(again::isFinishing);
        assertEquals(View.VISIBLE, again.connecting.getVisibility());
    }
}

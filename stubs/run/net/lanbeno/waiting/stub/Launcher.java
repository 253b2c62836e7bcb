package net.lanbeno.waiting.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import net.lanbeno.waiting.client.MainApplication;
import net.lanbeno.waiting.lib.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The start of the app here, standing in for the Android device that hosts it; Robolectric runs
 * it: mvn test -Dtest=Launcher [-Ddevid=0123456789abcdef] [-Dseconds=60]
 *
 * It sets the device id, grants the storage permission and sends BOOT_COMPLETED, then for the
 * given seconds starts each activity that the app starts, returns to the previous one when the
 * top one finishes, runs the main looper in step with real time, stands in for the media
 * framework by calling a VideoView's prepared listener once a path is set, and prints each
 * screen that is shown, on a portrait panel of 1080x1920 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi", shadows = Launcher.RealSleep.class)
public class Launcher {

    /** On the device SystemClock.sleep takes real time; the loop below moves the clock. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            Util.sleep(ms);
        }
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private MediaPlayer.OnPreparedListener prepared;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("devid", "0123456789abcdef"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        String shown = "";
        boolean dataShown = false;
        long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
        for (long last = System.currentTimeMillis(), now; (now = System.currentTimeMillis()) < end; last = now) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                if (!stack.isEmpty()) stack.peek().pause().stop();
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(cls, intent).setup());
            }
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
            }
            if (!dataShown && MainApplication.DATA_DIR != null) {
                System.out.println("data folder: " + MainApplication.DATA_DIR);
                dataShown = true;
            }
            if (!stack.isEmpty()) {
                StringBuilder sb = new StringBuilder("== " + stack.peek().get().getClass().getSimpleName());
                describe(stack.peek().get().getWindow().getDecorView(), sb);
                if (!sb.toString().equals(shown)) System.out.println(shown = sb.toString());
            }
            Thread.sleep(20);
        }
    }

    /**
     * Adds each shown view that has an id of the app's, and prepares a VideoView with a new path.
     */
    private void describe(View view, StringBuilder sb) {
        if (!view.isShown()) return;
        if (view.getId() >>> 24 == 0x7f) {
            sb.append("\n  ").append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                sb.append(": ").append(((TextView) view).getText());
            } else if (view instanceof ImageView) {
                Drawable d = ((ImageView) view).getDrawable();
                sb.append(d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null ? ": image set" : ": no image");
            }
        }
        if (view instanceof VideoView) {
            MediaPlayer.OnPreparedListener listener = shadowOf((VideoView) view).getOnPreparedListener();
            if (listener != null && listener != prepared && shadowOf((VideoView) view).getVideoPath() != null) {
                sb.append(": ").append(shadowOf((VideoView) view).getVideoPath());
                prepared = listener;
                listener.onPrepared(null);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}

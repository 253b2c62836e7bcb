/*
 * Robolectric tests of the app's start-up and failure paths: the boot broadcast, the splash
 * screen, a denied storage permission and an uncaught exception. Static helpers, reused by the
 * other tests in this package, set the device id, grant the permission, step the main looper until
 * a condition holds, and read files the app writes. Checks on su commands read the file named by
 * the SU_LOG environment variable.
 */
package net.lanbeno.waiting.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.lanbeno.waiting.lib.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Runs the main looper, with its clock, until the condition holds; fails after 20 s. */
    static void idleUntil(BooleanSupplier condition) {
        // Wall-clock deadline of 20 seconds; each round also advances the looper's clock by 100
        // ms, so delayed messages become due.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Util.sleep(20);
        }
    }

    static Intent nextStarted() {
        // A one-element array lets the lambda keep the intent it polled; each poll takes that
        // intent off the queue, so successive calls return successive starts.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    static void setDeviceId(String id) {
        // ANDROID_ID is where the app reads the device id; for example 0123456789abcdef is shown
        // as 0123-4567-89AB-CDEF.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** The splash screen with the storage permission granted. */
    static ActivityController<SplashActivity> splash(String devId) {
        setDeviceId(devId);
        // Granted before setup, so the splash goes on without asking for it; the denied-permission
        // test skips this step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    static File dataDir() {
        File dir = Environment.getExternalStoragePublicDirectory(MainApplication.NAME);
        // Created here so tests can write client.txt before the app has made the folder.
        dir.mkdirs();
        return dir;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String suLog() throws IOException {
        File log = new File(System.getenv("SU_LOG"));
        // An absent log reads as empty, so a contains check fails instead of throwing.
        return log.isFile() ? read(log) : "";
    }

    @Test
    public void bootOpensSplashInNewTask() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = nextStarted();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // The flag is needed because the activity is started from a receiver context, not from an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void splashShowsIdAndVersionThenOpensMain() throws Exception {
        SplashActivity splash = splash("0123456789abcdef").get();
        assertEquals("0123-4567-89AB-CDEF", ((TextView) splash.findViewById(R.id.devid)).getText().toString());
        assertEquals("ver_1.0.1", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The su log must show that adbd was stopped.
        assertTrue(suLog().contains("-c stop adbd\n"));
    }

    @Test
    public void splashOpensFollowForSeveralClients() throws Exception {
        Files.write(new File(dataDir(), "client.txt").toPath(), "{\"follow\":[\"A\",\"B\"]}".getBytes(StandardCharsets.UTF_8));
        splash("1");
        // Two followed ids make the splash open FollowActivity instead of MainActivity.
        assertEquals(FollowActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionToastsAndFinishes() {
        setDeviceId("1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] permissions = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions[0]);
        // checkPermission is left empty so that restoring the old manager is itself allowed;
        // checkExit throws, turning the app's exit into an exception caught below.
        SecurityManager old = System.getSecurityManager();
        // The app exits its process after finishing; here that exit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The denial must reach an exit, otherwise fail runs; the finally restores the old
            // manager in every case.
            splash.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
            fail("no exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(old);
        }
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void uncaughtExceptionWritesLogAndReboots() throws Exception {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passed = new Throwable[1];
        // Installed before MainApplication.onCreate, whose handler is expected to pass the
        // throwable on to this one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
        new MainApplication().onCreate();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom", new IOException("disk"));
        });
        thread.start();
        // join waits until the handler has run, so the log file and the su log are complete.
        thread.join();
        Thread.setDefaultUncaughtExceptionHandler(old);
        assertEquals("boom", passed[0].getMessage());
        List<String> log = Files.readAllLines(new File(dataDir(), "log.txt").toPath());
        // The first line is a timestamp in Date.toString form, then comes the exception line, then
        // a trace that includes its cause.
        assertTrue(log.get(0).matches("\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} .* \\d{4}"));
        assertEquals("java.lang.IllegalStateException: boom", log.get(1));
        assertTrue(String.join("\n", log).contains("java.io.IOException: disk"));
        // reboot must be the last su command.
        assertTrue(suLog().endsWith("-c reboot\n"));
    }
}

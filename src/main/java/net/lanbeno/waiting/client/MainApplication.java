/*
 * Holds the app-wide static state: the data and file directories plus the shared client and waits
 * wrappers that the activities lock and read. It also installs a crash handler that writes the
 * stack trace to a log file, tries a root reboot, and then passes the crash on to the previous
 * handler.
 */
package net.lanbeno.waiting.client;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

import net.lanbeno.waiting.lib.Util;

public class MainApplication extends Application {

    public static String NAME = "y-waiting";
    /**
     * Stays null until init runs; init must be called before anything uses DATA_DIR or FILE_DIR.
     */
    static public File DATA_DIR;
    static public File FILE_DIR;
    public static ClientWrapper CLIENT;
    public static WaitsWrapper WAITS;
    /**
     * The handler that was in place before ours, kept so crashes can still be passed on to it.
     */
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

    private class MyUncaughtExceptionHandlerApplication implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            String message = Util.getStackTrace(ex);
            Log.d("*****MainApplication", "error: " + message);
            writeErrorFile(message);
            reboot();
            // Without root the reboot fails; the original handler ends the process.
            if (mUncaughtExceptionHandler != null) {
                mUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        }
    }

    @Override
    public void onCreate() {
        Log.d("*****MainApplication", "create");
        // Get the original default uncaught exception handler.
        mUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Set our own uncaught exception handler for application.
        Thread.setDefaultUncaughtExceptionHandler(new MainApplication.MyUncaughtExceptionHandlerApplication());
        super.onCreate();
    }

    /**
     * Creates DATA_DIR and its file subdirectory under the public external storage, plus an empty
     * .nomedia marker, which Android's media scanner uses to skip the folder. Failures of mkdirs
     * and of the marker are ignored.
     */
    static public void init(Context context) {
        DATA_DIR = Environment.getExternalStoragePublicDirectory(NAME);
        DATA_DIR.mkdirs();
        try {
            new File(DATA_DIR, ".nomedia").createNewFile();
        } catch (IOException e) {
        }
        FILE_DIR = new File(DATA_DIR, "file");
        FILE_DIR.mkdirs();
        ClientUtil.MakeClient(context);
    }

    private void writeErrorFile(String message) {
        writeFile("log.txt", message);
    }

    /**
     * Overwrites the named file with a timestamp line followed by the text. It finds the directory
     * directly, so it works even before init has set DATA_DIR, and any error is only printed.
     */
    public static void writeFile(String name, String text) {
        File dir = Environment.getExternalStoragePublicDirectory(MainApplication.NAME);
        dir.mkdirs();
        File file = new File(dir, name);
        try {
            FileOutputStream os = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(os);
            pw.println(Calendar.getInstance().getTime().toString());
            pw.println(text);
            pw.flush();
            pw.close();
            os.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        Log.d("*****MainApplication", "terminate");
        super.onTerminate();
    }

    private void reboot() {
        try {
            // Runs "su -c reboot" and waits for it; any failure, such as su being absent, is
            // swallowed.
            Process proc = Runtime.getRuntime().exec(new String[] {"su","-c","reboot"});
            proc.waitFor();
        }catch (Exception e) {
        }
    }
}

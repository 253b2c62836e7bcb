/*
 * Installs the package file named by the launching intent's "file" extra, using root shell
 * commands, and then reboots the device. onStart reads the path and finishes at once if it is
 * absent. Otherwise it starts a background thread, so the sleep and the process waits stay off the
 * UI thread. That thread writes a one-line script named temp beside the package and then runs it
 * through su. The script installs the package, deletes both files and reboots. Each failure is
 * logged, and the missing-file and run failures also finish the activity.
 */
package net.lanbeno.waiting.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import butterknife.ButterKnife;

import java.io.File;

public class UpdateActivity extends HideSystemUIActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        ButterKnife.bind(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();

        // A missing extra yields null, which ends the activity before any thread is started.
        String path = intent.getStringExtra("file");
        Log.d(TAG, "update file: " + path);

        if(path == null) {
            finish();
            return;
        }

        File file = new File(path);
        File basedir = file.getParentFile();
        // The script sits in the same directory as the package, so it can be found again from
        // basedir alone.
        File scriptFile = new File(basedir, "temp");

        new Thread(() ->{
            boolean written = false;
            // Waits two seconds before checking that the package exists; on this worker thread the
            // sleep does not stall the UI.
            SystemClock.sleep(2000);

            if(!file.isFile()) {
                Log.e(TAG, "update ng 0");
                // finish is handed back to the UI thread from the worker thread.
                runOnUiThread(this::finish);  // error
                return;
            }

            // インストール・削除・再起動を行うスクリプトを書き出す
            try {
                // Paths are quoted twice: shellQuote protects them inside the script, and
                // inDoubleQuotes protects that text inside echo's double-quoted argument. For
                // example, /a/b.apk becomes '/a/b.apk', which inDoubleQuotes leaves alone. A
                // backslash added by shellQuote is doubled, so echo's double quotes pass a single
                // one into the script.
                String target = inDoubleQuotes(shellQuote(file.getAbsolutePath()));
                String script = inDoubleQuotes(shellQuote(scriptFile.getAbsolutePath()));
                // su -c runs echo as root and redirects its output into the script file. The
                // redirect target is only single-quoted because it lies outside the double quotes.
                String[] exec = {
                        "su", "-c",
                        "echo \"pm install -r " + target + " && " +
                                "rm -f " + target + " && " +
                                "rm -f " + script + " && " +
                                "reboot\" > " + shellQuote(scriptFile.getAbsolutePath()),
                };

                // waitFor blocks until su exits, and only an exit status of zero counts as the
                // script being written.
                int status = Runtime.getRuntime().exec(exec).waitFor();
                if(status == 0)
                    written = true;
            } catch(Exception e) {
                e.printStackTrace();
                Log.e(TAG, "update ng 2");
                return;
            }

            if(!written) {
                Log.e(TAG, "update ng 1");
                return;
            }

            // 書き出したスクリプトをrootで実行する
            try {
                // A login root shell reads the script from standard input. basedir plus /temp
                // names the same file as scriptFile.
                String[] exec = {
                        "su", "-l", "-c", "su -l < " + shellQuote(basedir.getAbsolutePath() + "/temp")
                };
                // On success the script reboots the device, so nothing further is done here.
                Runtime.getRuntime().exec(exec).waitFor();
            } catch(Exception e) {
                Log.e(TAG, "update ng 3");
                e.printStackTrace();
                runOnUiThread(this::finish);  // error
            }
        }).start();
    }

    // シェルの単一引用符で囲む
    private static String shellQuote(String s) {
        // Wraps the text in single quotes and turns each embedded quote into '\'' (close, escaped
        // quote, reopen); it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    // 二重引用符の中で特別な意味を持つ文字をエスケープする
    private static String inDoubleQuotes(String s) {
        // Backslashes are escaped first, so the backslashes added for the other three characters
        // are not doubled again.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("$", "\\$")
                .replace("`", "\\`");
    }
}

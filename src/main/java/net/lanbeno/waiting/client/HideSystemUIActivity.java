package net.lanbeno.waiting.client;

import android.app.Activity;
import android.view.View;

/**
 * Base of every activity here: a log tag, whether the activity is shown, and the system bars.
 */
public class HideSystemUIActivity extends Activity {
    protected final String TAG = "*****" + getClass().getSimpleName();
    // True from onResume to onPause.
    protected boolean isRunning;

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
    }

    @Override
    protected void onPause() {
        isRunning = false;
        super.onPause();
    }

    // ステータスバーとナビゲーションバーを隠す
    protected void killSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // ステータスバーとナビゲーションバーを戻す
    protected void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}

/*
 * Runs the splash screen: checks storage permission, shows the device id and version, and after a
 * delay opens the player or follow screen. onResume requests the permission and returns until it
 * is granted, and onRequestPermissionsResult exits the app on denial. Once the permission is
 * granted, it initializes the application, then sizes and rotates the root layout to match the
 * client's rotation. A thread then waits 5 s before moving on; pressing back sets cancel, which
 * the thread checks after its sleep.
 */
package net.lanbeno.waiting.client;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;

public class SplashActivity extends HideSystemUIActivity {
    @BindView(R.id.root) protected FrameLayout root;
    @BindView(R.id.devid) protected TextView devid;
    @BindView(R.id.version) protected TextView version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ButterKnife.bind(this);
    }

    /**
     * Only request code 1 is handled. If the storage permission is absent from the results, for
     * example an empty array from a cancelled dialog, granted stays true and nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                boolean granted = true;
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                        break;
                    }
                }
                if (!granted) {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
                    finish();
                    // The process is ended after finish(), so the whole app closes.
                    System.exit(0);
                }
                break;
        }
    }

    /**
     * Set by back and checked once, after the 5 s sleep.
     */
    private boolean cancel;
    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }

        killSystemUI();
        MainApplication.init(getApplicationContext());
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int rotate;
        String devId;
        // Rotation and device id are read together under one lock.
        synchronized (MainApplication.CLIENT.lock) {
            rotate = MainApplication.CLIENT.client.rotation;
            devId = ClientUtil.getDevIdHumanReadable(MainApplication.CLIENT.client);
        }
        // For 90 or 270 the root takes the opposite of the screen's shape before it is rotated: on
        // a portrait screen with rotation 90 it is 1920×1080, and after turning it covers the
        // 1080×1920 screen. For other rotations it matches the screen's shape.
        if (rotate == 90 || rotate == 270) {
            if (isPortrait) {
                root.setLayoutParams(new FrameLayout.LayoutParams(1920, 1080, Gravity.CENTER));
            } else {
                root.setLayoutParams(new FrameLayout.LayoutParams(1080, 1920, Gravity.CENTER));
            }
        } else {
            if (isPortrait) {
                root.setLayoutParams(new FrameLayout.LayoutParams(1080, 1920, Gravity.CENTER));
            } else {
                root.setLayoutParams(new FrameLayout.LayoutParams(1920, 1080, Gravity.CENTER));
            }
        }
        root.setRotation(rotate);
        devid.setText(devId);
        version.setText("ver_1.0.1");

        cancel = false;
        new Thread() {
            @Override
            public void run() {
                SystemClock.sleep(5000);
                if (cancel) return;
                // Without server.txt in DATA_DIR, the adb daemon is stopped through su; failures
                // are only logged.
                if (!new File(MainApplication.DATA_DIR, "server.txt").isFile()) {
                    try {
                        Runtime.getRuntime().exec(new String[]{"su", "-c", "stop adbd"});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                runOnUiThread(() -> {
                    // The next screen is opened only while isRunning is set.
                    if (isRunning) {
                        Intent intent;
                        // Two or more followed entries open FollowActivity; none or exactly one
                        // opens MainActivity.
                        if (!MainApplication.CLIENT.client.follow.isEmpty() &&
                                MainApplication.CLIENT.client.follow.size() != 1) {
                            intent = new Intent(SplashActivity.this, FollowActivity.class);
                        } else {
                            intent = new Intent(SplashActivity.this, MainActivity.class);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                });
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // Setting cancel stops the waiting thread from opening a screen if it is still sleeping.
        cancel = true;
        showSystemUI();
        super.onBackPressed();
    }
}

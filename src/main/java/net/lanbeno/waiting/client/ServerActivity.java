package net.lanbeno.waiting.client;

import android.content.Intent;

import java.io.File;

import net.lanbeno.waiting.lib.Client;
import net.lanbeno.waiting.lib.Waits;

public abstract class ServerActivity extends HideSystemUIActivity {
    public abstract void onConnected();
    public abstract void onUpdateClient(Client client);
    public abstract void onUpdateWaits(Waits waits, boolean call);

    public void onUpdateApk(File file) {
        Intent intent = new Intent(this, UpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("file", file.getAbsolutePath());
        startActivity(intent);
    }
}

package net.lanbeno.waiting.client;

import android.content.Intent;

import java.io.File;

import net.lanbeno.waiting.lib.Client;
import net.lanbeno.waiting.lib.Waits;

public abstract class ServerActivity extends HideSystemUIActivity {
    public abstract void onConnected();
    public abstract void onUpdateClient(Client client);
    public abstract void onUpdateWaits(Waits waits, boolean call);

    /**
     * Replaces the local client with an update for it, keeping version and verName, and saves it.
     * Returns whether rotation or follow changed; both are only applied in onCreate.
     */
    protected boolean replaceClient(Client client) {
        boolean restart = client.rotation != MainApplication.CLIENT.client.rotation
                || !client.follow.equals(MainApplication.CLIENT.client.follow);
        client.version = MainApplication.CLIENT.client.version;
        client.verName = MainApplication.CLIENT.client.verName;
        MainApplication.CLIENT.client = client;
        ClientUtil.saveClient();
        return restart;
    }

    public void onUpdateApk(File file) {
        Intent intent = new Intent(this, UpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("file", file.getAbsolutePath());
        startActivity(intent);
    }
}

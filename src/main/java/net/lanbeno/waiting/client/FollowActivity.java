/*
 * Shows one row per followed client and keeps each row's name and current number up to date from
 * server callbacks. onCreate builds the rows from the shared client's follow list and records each
 * id's row in a map. onStart and onStop start and close a Server, and the callbacks then look rows
 * up by client id. An update for this device's own client goes to replaceClient instead, and the
 * activity finishes when that call returns true.
 */
package net.lanbeno.waiting.client;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.HashMap;
import java.util.Objects;

import net.lanbeno.waiting.lib.Client;
import net.lanbeno.waiting.lib.Waits;

/**
 * 複数クライアントをフォローするActivity: one row per followed client, in follow order, with its
 * name and its current number.
 */
public class FollowActivity extends ServerActivity {

    /**
     * Exists only between onStart and onStop; it is set to null on stop so the next onStart builds
     * a fresh one.
     */
    private Server server;
    // フォロー先ID -> 行
    private final HashMap<String, View> rows = new HashMap<>();

    @BindView(R.id.root)
    protected FrameLayout root;
    @BindView(R.id.list)
    protected LinearLayout list;
    @BindView(R.id.connecting)
    protected TextView connecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);
        ButterKnife.bind(this);
        // Read under the same lock that onUpdateClient holds while calling replaceClient, so
        // rotation and follow list come from one client.
        synchronized (MainApplication.CLIENT.lock) {
            root.setRotation(MainApplication.CLIENT.client.rotation);
            for (String id : MainApplication.CLIENT.client.follow) {
                View row = getLayoutInflater().inflate(R.layout.item_port, list, false);
                // Rows are added in follow order; a repeated id adds a second row, but the map
                // keeps only the last one.
                list.addView(row);
                rows.put(id, row);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (server == null) {
            server = new Server(this);
            server.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (server != null) {
            server.close();
            server = null;
        }
    }

    @Override
    public void onConnected() {
        connecting.setVisibility(View.GONE);
    }

    @Override
    public void onUpdateClient(final Client client) {
        synchronized (MainApplication.CLIENT.lock) {
            if (Objects.equals(MainApplication.CLIENT.client.id, client.id)) {
                // 自分宛: a change in rotation or follow restarts.
                if (replaceClient(client)) {
                    finish();
                }
            } else if (rows.containsKey(client.id)) {
                ((TextView) rows.get(client.id).findViewById(R.id.name)).setText(client.name);
            }
        }
    }

    @Override
    public void onUpdateWaits(Waits waits, boolean call) {
        // Waits for clients without a row are ignored; the number shows the masked name, so a
        // three-character name becomes its first two characters plus ○.
        if (rows.containsKey(waits.client)) {
            ((TextView) rows.get(waits.client).findViewById(R.id.num)).setText(ClientUtil.maskName(waits.now));
        }
    }
}

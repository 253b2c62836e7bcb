/*
 * Keeps one long-lived TCP connection to the waiting server and turns its messages into calls on
 * the ServerActivity. run() resolves local network details, connects and starts a DataSocket,
 * whose constructor immediately sends the current client as JSON. Incoming commands are parsed off
 * the UI thread, and their results are posted to it. send() pushes the client again from a
 * short-lived thread. A failure while connecting backs out of the activity, and a closed socket
 * finishes it.
 */
package net.lanbeno.waiting.client;

import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.lanbeno.waiting.lib.Client;
import net.lanbeno.waiting.lib.LibSocket;
import net.lanbeno.waiting.lib.Waits;

public class Server extends Thread {
    private ServerActivity activity;

    public Server(ServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.d("*****Server", "start");
        // Any exception from setup or connect ends in onBackPressed on the UI thread, leaving the
        // screen.
        try {
            ClientUtil.getIp(activity);
            ClientUtil.getDf();
            connectData();
        } catch (Exception ex) {
            ex.printStackTrace();
            activity.runOnUiThread(() -> activity.onBackPressed());
        }
    }

    // private
    private DataSocket dSocket;
    private void connectData() throws Exception {
        InetSocketAddress address = new InetSocketAddress("wait.example", 20202);
        Log.d("*****Server", "connect: " + address);
        Socket s = new Socket();
        // A read that blocks longer than 90 s throws, so a silent server ends the connection; the
        // connect itself gives up after 5 s.
        s.setSoTimeout(90 * 1000);
        s.connect(address, 5 * 1000);
        // Both streams get 100 KiB buffers.
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 100 * 1024));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 100 * 1024));
        dSocket = new DataSocket(s, in, out);
        dSocket.start();
    }

    /**
     * Rejects null, empty, and any name with a ".." segment between / or \. For example "a/../b"
     * splits into a, .., b and is rejected, while "app.apk" passes.
     */
    private static boolean isRelativeName(String name) {
        if (name == null || name.isEmpty()) return false;
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) return false;
        }
        return true;
    }

    // public
    public void send() {
        // Runs on its own thread because it does network I/O. dSocket is read once, so a
        // concurrent close() cannot null it between the check and the use.
        new Thread(() -> {
            DataSocket socket = dSocket;
            if (socket != null) {
                // Holding the lock while serializing keeps the client from being replaced
                // mid-JSON.
                synchronized (MainApplication.CLIENT.lock) {
                    socket.send("client", new Gson().toJson(MainApplication.CLIENT.client));
                }
            }
        }).start();
    }

    public void close() {
        Log.d("*****Server", "close");
        DataSocket socket = dSocket;
        if (socket != null) {
            socket.close();
            dSocket = null;
        }
    }

    private class DataSocket extends LibSocket {
        public DataSocket(Socket s, DataInputStream i, DataOutputStream o) {
            super(s, i, o);
            synchronized (MainApplication.CLIENT.lock) {
                send("client", new Gson().toJson(MainApplication.CLIENT.client));
            }
        }

        @Override
        protected void onReceive(String command, int length) throws Exception {
            // Each command comes with a length that its handler passes to read(); unknown commands
            // throw out of onReceive.
            switch (command) {
                case "ok": onOk(length); break;
                case "client": onClient(length); break;
                case "waits": onWaits(length); break;
                case "call": onCall(length); break;
                case "apk": onApk(length); break;
                default:
                    Log.d("*****DataSocket", "unknown cmd: " + command);
                    throw new Exception("unknown cmd: " + command);
            }
        }

        private void onOk(int length) throws Exception {
            // An ok message carries a client; the activity is told it is connected and then
            // receives that client.
            Client client = new Gson().fromJson(read(length), Client.class);
            client.init();
            activity.runOnUiThread(() -> {
                activity.onConnected();
                activity.onUpdateClient(client);
            });
        }

        private void onClient(int length) throws Exception {
            Client client = new Gson().fromJson(read(length), Client.class);
            client.init();
            activity.runOnUiThread(() -> activity.onUpdateClient(client));
        }

        private void onWaits(int length) throws Exception {
            Waits waits = new Gson().fromJson(read(length), Waits.class);
            // waits and call share one payload; the boolean tells onUpdateWaits whether the update
            // is a call.
            waits.init();
            activity.runOnUiThread(() -> activity.onUpdateWaits(waits, false));
        }

        private void onCall(int length) throws Exception {
            Waits waits = new Gson().fromJson(read(length), Waits.class);
            waits.init();
            activity.runOnUiThread(() -> activity.onUpdateWaits(waits, true));
        }

        private void onApk(int length) throws Exception {
            String name = read(length);
            // The name comes from the server and becomes a path under DATA_DIR, so traversal
            // segments are refused before any file is created.
            if (!isRelativeName(name)) throw new Exception("invalid apk name: " + name);
            File file = new File(MainApplication.DATA_DIR, name);
            // try-with-resources closes the file even if reading the payload throws; the activity
            // only hears of the file after the write completes.
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                read(out, null);
            }
            activity.runOnUiThread(() -> activity.onUpdateApk(file));
        }

        @Override
        protected void onClose() throws Exception {
            // Finishing the activity and clearing the reference lets send() and close() see that
            // there is no socket.
            activity.runOnUiThread(() -> activity.finish());
            dSocket = null;
        }

        @Override
        public String toString() {
            return "DataSocket";
        }
    }
}

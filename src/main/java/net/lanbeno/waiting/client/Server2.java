/*
 * Makes a one-shot connection that downloads media files into FILE_DIR and then runs a callback.
 * run() connects and starts a FileSocket, whose constructor sends the client and the requested
 * file names. The server answers with file messages, each written to disk, and a final bye, which
 * posts the callback to the UI thread and closes. A connection failure backs out of the activity,
 * and closing goes through close(), which clears the socket reference.
 */
package net.lanbeno.waiting.client;

import android.app.Activity;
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
import java.util.ArrayList;

import net.lanbeno.waiting.lib.LibSocket;

public class Server2 extends Thread {
    private Activity activity;
    private ClientWrapper client;
    /**
     * Names of the files to request; the constructor may insert a followed entry at the front of
     * this list.
     */
    private ArrayList<String> files;
    private Runnable callback;

    public Server2(Activity activity, ClientWrapper client, ArrayList<String> files, Runnable callback) {
        this.activity = activity;
        this.client = client;
        this.files = files;
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.d("*****Server2", "start");
        try {
            ClientUtil.getIp(activity);
            ClientUtil.getDf();
            connect();
        } catch (Exception ex) {
            ex.printStackTrace();
            activity.runOnUiThread(() -> activity.onBackPressed());
        }
    }

    // private
    private FileSocket fSocket;
    private void connect() throws Exception {
        InetSocketAddress address = new InetSocketAddress("wait.example", 20202);
        Log.d("*****Server2", "connect: " + address);
        Socket s = new Socket();
        // Only a 5 s connect timeout is set; reads have no timeout here, unlike the long-lived
        // connection.
        s.connect(address, 5 * 1000);
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 100 * 1024));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 100 * 1024));
        fSocket = new FileSocket(s, in, out);
        fSocket.start();
    }

    /**
     * Refuses null, empty, and any name with a ".." segment between / or \, so "x/../y" fails and
     * "a.mp4" passes.
     */
    private static boolean isRelativeName(String name) {
        if (name == null || name.isEmpty()) return false;
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) return false;
        }
        return true;
    }

    // public
    public void close() {
        Log.d("*****Server2", "close");
        if (fSocket != null) {
            fSocket.close();
            fSocket = null;
        }
    }

    private class FileSocket extends LibSocket {
        public FileSocket(Socket s, DataInputStream i, DataOutputStream o) {
            super(s, i, o);
            // The client and the file list are sent under the wrapper's lock, so both describe the
            // same client state.
            synchronized (client.lock) {
                send("client2", new Gson().toJson(client.client));
                // With exactly one followed entry, e.g. follow = [d], the list becomes [d,
                // ...files] and is sent as file2; with zero or several entries the plain list goes
                // as file.
                if (client.client.follow.size() == 1) {
                    files.add(0, client.client.follow.get(0));
                    send("file2", new Gson().toJson(files));
                } else {
                    send("file", new Gson().toJson(files));
                }
            }
        }

        @Override
        protected void onReceive(String command, int length) throws Exception {
            switch (command) {
                case "file": onFile(length); break;
                // bye ends the transfer; the callback is posted before closing, after every
                // earlier file message has been written.
                case "bye":
                    activity.runOnUiThread(callback);
                    close();
                    break;
                // Unknown commands close the connection quietly instead of throwing.
                default:
                    Log.d("*****Server2", "unknown cmd: " + command);
                    close();
                    return;
            }
        }

        private void onFile(int length) throws Exception {
            String name = read(length);
            if (!isRelativeName(name)) throw new Exception("invalid file name: " + name);
            // The server-supplied name is checked before a file is created under FILE_DIR; an
            // existing file with that name is overwritten.
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(MainApplication.FILE_DIR, name)))) {
                read(out, null);
            }
        }

        @Override
        protected void onClose() throws Exception {
            Log.d("*****Server2", "onClose");
            // Routes closing through the outer close(), so fSocket is cleared.
            Server2.this.close();
        }

        @Override
        public String toString() {
            return "FileSocket";
        }
    }
}

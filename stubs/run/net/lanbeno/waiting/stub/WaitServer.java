/*
 * Serves clients on a local socket from one folder. The first "client" message on a connection
 * picks the client, loaded from ID.json when that file exists. The server answers it with "ok",
 * then the clients it follows, then their last kept waits. "file" and "file2" requests stream the
 * named files from the folder and end with "bye". Lines on standard input go through command,
 * which pushes waits, calls, client data or an apk to the matching open connections.
 */
package net.lanbeno.waiting.stub;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lanbeno.waiting.lib.Client;
import net.lanbeno.waiting.lib.LibSocket;
import net.lanbeno.waiting.lib.Log;
import net.lanbeno.waiting.lib.PlayItem;
import net.lanbeno.waiting.lib.Waits;

/**
 * Stand-in for the waiting-list server, which can't be had here: a small working replacement
 * written from the app's side of the protocol. It listens on 127.0.0.1:20202 and serves the
 * clients of one folder, each as ID.json (a Client) beside its logo and media files.
 *
 * Commands, one a line on standard input (each also a method):
 * waits ID NOW NAME,NAME,... / call ID NOW NAME,... / client ID / apk ID FILE
 */
public class WaitServer {

    public static final int PORT = 20202;

    private final File folder;
    private final Gson gson = new Gson();
    private final ServerSocket serverSocket = new ServerSocket();
    private final List<ClientSocket> sockets = new CopyOnWriteArrayList<>();
    // クライアントID -> 最後の待ち
    private final Map<String, Waits> lastWaits = new ConcurrentHashMap<>();

    public WaitServer(File folder) throws IOException {
        this.folder = folder;
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", PORT));
        new Thread(this::accept, "WaitServer").start();
    }

    public static void main(String[] args) throws Exception {
        WaitServer server = new WaitServer(new File(args[0]));
        Log.out("(WaitServer) serving " + args[0] + " on 127.0.0.1:" + PORT);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                server.command(line);
            } catch (Exception e) {
                Log.out(e);
            }
        }
        server.close();
    }

    public void command(String line) throws Exception {
        String[] a = line.trim().split(" +", 4);
        switch (a[0]) {
            case "waits": waits(a[1], a[2], a.length > 3 ? a[3] : "", false); break;
            case "call": waits(a[1], a[2], a.length > 3 ? a[3] : "", true); break;
            case "client": client(a[1]); break;
            case "apk": apk(a[1], new File(a[2])); break;
            default: Log.out("(WaitServer) unknown command: " + line);
        }
    }

    /**
     * Sends "waits", or "call", to client id and its followers, and keeps it for later connections.
     */
    public void waits(String id, String now, String names, boolean call) {
        Waits waits = new Waits();
        waits.client = id;
        waits.now = now;
        for (String name : names.split(",")) {
            if (!name.isEmpty()) waits.list.add(name);
        }
        lastWaits.put(id, waits);
        sendTo(id, call ? "call" : "waits", gson.toJson(waits));
    }

    /**
     * Reads ID.json again and sends it to client id and its followers.
     */
    public void client(String id) throws IOException {
        Client client = load(id);
        if (client == null) throw new IOException("no " + id + ".json");
        for (ClientSocket c : sockets) {
            if (c.client != null && c.client.id.equals(id)) c.client = client;
        }
        sendTo(id, "client", gson.toJson(client));
    }

    public void apk(String id, File file) throws Exception {
        for (ClientSocket c : sockets) {
            if (c.client != null && c.client.id.equals(id)) c.sendFile("apk", file);
        }
    }

    public void close() throws IOException {
        serverSocket.close();
        for (ClientSocket c : sockets) c.close();
    }

    private void accept() {
        try {
            while (true) {
                ClientSocket c = new ClientSocket(serverSocket.accept());
                sockets.add(c);
                c.start();
            }
        } catch (IOException e) {
            Log.out("(WaitServer) closed");
        }
    }

    private void sendTo(String id, String cmd, String message) {
        for (ClientSocket c : sockets) {
            if (c.client != null && (c.client.id.equals(id) || c.client.follow.contains(id))) c.send(cmd, message);
        }
    }

    /**
     * ID.json with the sizes of its files, or null if the folder has none.
     */
    private Client load(String id) throws IOException {
        File file = new File(folder, id + ".json");
        if (!file.isFile()) return null;
        Client client;
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            client = gson.fromJson(r, Client.class);
        }
        client.init();
        client.id = id;
        client.logo.size = new File(folder, client.logo.name).length();
        for (PlayItem item : client.play.items) {
            item.size = new File(folder, item.name).length();
        }
        return client;
    }

    private class ClientSocket extends LibSocket {
        // データ接続のクライアント (ファイル接続ではnull)
        private volatile Client client;

        private ClientSocket(Socket s) throws IOException {
            super(s, new DataInputStream(new BufferedInputStream(s.getInputStream())),
                    new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
        }

        @Override
        protected void onReceive(String cmd, int length) throws Exception {
            String message = read(length);
            switch (cmd) {
                case "client":
                    if (client != null) {
                        Log.out("(WaitServer) status: " + message);
                        break;
                    }
                    Client received = gson.fromJson(message, Client.class);
                    received.init();
                    Client loaded = load(received.id);
                    client = loaded != null ? loaded : received;
                    send("ok", gson.toJson(client));
                    for (String id : client.follow) {
                        Client followed = load(id);
                        if (followed != null) send("client", gson.toJson(followed));
                    }
                    sendWaits(client.id);
                    for (String id : client.follow) sendWaits(id);
                    break;
                case "client2":
                    break;
                case "file":
                case "file2":
                    List<String> names = gson.fromJson(message, new TypeToken<ArrayList<String>>() {}.getType());
                    // file2: [0] is the followed client's id
                    for (String name : cmd.equals("file2") ? names.subList(1, names.size()) : names) {
                        File file = new File(folder, name);
                        if (file.isFile()) sendFile("file", file);
                    }
                    send("bye", "");
                    break;
                default:
                    Log.out("(WaitServer) unknown cmd: " + cmd);
            }
        }

        private void sendWaits(String id) {
            Waits waits = lastWaits.get(id);
            if (waits != null) send("waits", gson.toJson(waits));
        }

        @Override
        protected void onClose() {
            sockets.remove(this);
        }
    }
}

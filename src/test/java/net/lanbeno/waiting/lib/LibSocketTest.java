/*
 * Tests LibSocket end to end over a loopback TCP pair: text messages in both directions, a
 * multi-megabyte file with progress, and closing. Peer records each command and message in a
 * queue, collects file bytes and progress values, and counts onClose calls.
 */
package net.lanbeno.waiting.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibSocketTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Keeps each command with its message, and the bytes of a "file". */
    private static class Peer extends LibSocket {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        final List<Float> progress = new CopyOnWriteArrayList<>();
        final AtomicInteger closes = new AtomicInteger();

        Peer(Socket s) throws IOException {
            super(s, new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
            // Started in the constructor body, after super returns, so the queue, file buffer and
            // counters are set before onReceive or onClose can run.
            start();
        }

        @Override
        protected void onReceive(String cmd, int length) throws Exception {
            // The message is read first because it comes before the file body on the stream.
            String message = read(length);
            if (cmd.equals("file")) read(file, progress::add);
            received.add(cmd + ":" + message);
        }

        @Override
        protected void onClose() {
            closes.incrementAndGet();
            received.add("closed");
        }

        String next() throws InterruptedException {
            // Returns null after 10 seconds, so a missing event fails an assertion instead of
            // hanging the test.
            return received.poll(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void exchangesMessagesAndFilesThenClosesOnce() throws Exception {
        // Port 0 takes a free port; a backlog of 1 is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Peer a = new Peer(new Socket(server.getInetAddress(), server.getLocalPort()));
            Peer b = new Peer(server.accept());

            a.send("hello", "こんにちは、世界");
            assertEquals("hello:こんにちは、世界", b.next());
            b.send("empty", "");
            assertEquals("empty:", a.next());

            // 3 MiB plus 7 bytes, from a seeded Random so the data repeats across runs.
            byte[] data = new byte[3 * 1024 * 1024 + 7];
            new Random(1).nextBytes(data);
            File file = tmp.newFile("data.bin");
            Files.write(file.toPath(), data);
            a.sendFile(file);
            assertEquals("file:data.bin", b.next());
            assertArrayEquals(data, b.file.toByteArray());
            // The last progress value reported is 100.
            assertEquals(100F, b.progress.get(b.progress.size() - 1), 0F);

            a.close();
            // Closing twice still calls onClose only once, and the other end sees the close too.
            a.close();
            assertEquals("closed", a.next());
            assertEquals("closed", b.next());
            assertEquals(1, a.closes.get());
        }
    }
}

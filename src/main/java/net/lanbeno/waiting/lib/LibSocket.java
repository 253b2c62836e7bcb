/*
 * Runs a framed command protocol over one socket on its own thread. run calls onLoop, which starts
 * a keep-alive thread and then reads headers of the form name:length written with writeUTF. A
 * touch header goes to onTouch; any other goes to onReceive, which reads the payload's bytes with
 * read. Sends are synchronized, so headers and payloads from different threads do not interleave.
 * However the loop ends, close shuts the streams and socket and calls onClose once. The volatile
 * closed flag stops both the read loop and the keep-alive thread.
 */
package net.lanbeno.waiting.lib;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public abstract class LibSocket extends Thread {
    protected Socket socket = null;
    protected DataInputStream in = null;
    protected DataOutputStream out = null;

    /**
     * Set once by close; volatile so the reader and keep-alive threads see the change without
     * locking.
     */
    private volatile boolean closed = false;


    public LibSocket(Socket socket, DataInputStream in, DataOutputStream out) {
        this.socket = socket;
        this.in = in;
        this.out = out;
    }


    @Override
    public void run() {
        try {
            Log.out("(LibSocket " + toString() + " start)");
            onLoop();
        } catch (Exception e) {
            Log.out("(LibSocket " + toString() + " error)");
            Log.out(e);

            // Subclasses get the cause before close and onClose run.
            onLoopError(e);
        } finally {
            Log.out("(LibSocket " + toString() + " close)");
            // Runs on every exit path, including a loop that ended because close was already
            // called elsewhere.
            close();
        }
    }


    @Override
    public String toString() {
        // Used in every log line; once close has nulled the socket, this falls back to the fixed
        // label.
        return socket != null ? socket.getRemoteSocketAddress().toString() : "LibSocket";
    }


    /**
     * ストリームとソケットを閉じ、初回のみonClose()を呼ぶ
     */
    public void close() {
        // Each resource is closed in its own try, so one failure does not skip the others. Each
        // field is nulled either way, so a second call finds nothing left to close.
        try {
            if(in != null) in.close();
        } catch(Exception e) {
            Log.out(e);
        } finally {
            in = null;
        }

        try {
            if(out != null) out.close();
        } catch(Exception e) {
            Log.out(e);
        } finally {
            out = null;
        }

        try {
            if(socket != null) socket.close();
        } catch(Exception e) {
            Log.out(e);
        } finally {
            socket = null;
        }

        // closed is checked and set under the lock, so onClose runs once even when the reader
        // thread and a failing send both call close.
        synchronized(this) {
            try {
                if(!closed) {
                    closed = true;
                    onClose();
                }
            } catch (Exception e) {
                Log.out(e);
            }
        }
    }


    //------------------------------------------------------------------------------------
    // protected - 継承して使う

    protected void onLoop() throws Exception {
        // The keep-alive thread starts only when the loop starts, not at construction.
        startTouch();   // onLoop中で起動

        while (!closed) {
            // readUTF blocks for the next header; a failing or closed stream throws, and run
            // catches it.
            String cmd = in.readUTF();
            Log.out("(LibSocket " + toString() + " RX cmd) " + cmd);

            if(cmd.length() == 0) continue;

            // A header such as file:9 becomes onReceive("file", 9); the number is the UTF-8 byte
            // count of the payload that follows.
            String[] data = cmd.split(":");

            if(data[0].equals("touch")) {
                onTouch();
            } else {
                onReceive(data[0], Integer.parseInt(data[1]));
            }
        }
    }


    // onLoop中で起動
    private void startTouch() {
        // Sleeps in one-second steps and checks closed after each, so it stops within about a
        // second of close instead of waiting out the minute.
        new Thread(() -> {
            while (!closed) {
                // 60秒ごとにtouch送信
                for (int i = 0; i < 60; ++i) {
                    try {
                        Thread.sleep(1000);
                    } catch(Exception e) {
                    }

                    // ソケット接続が切れている場合は終了
                    if (closed) return;
                }

                // The peer receives touch:0 with no payload.
                send("touch", "");
            }
        }).start();
    }


    /**
     * onLoop()内で使う
     *
     * @param length 読み込みサイズ(UTF8のバイト数)
     */
    protected String read(int length) throws Exception {
        // A zero-length payload returns at once without touching the stream.
        if(length == 0) return "";

        int pos = 0;
        byte[] dat = new byte[length];

        while(pos < length) {
            // in.read may return fewer bytes than requested, so reading continues into the rest of
            // the buffer until length bytes are in.
            pos += in.read(dat, pos, length - pos);
            // Progress is an integer percent; 300 of 1200 bytes logs 25%.
            Log.out("(LibSocket " + toString() + " RX dat) " + (pos * 100) / length + "%");
        }

        // Decoding happens only after all bytes arrive, so a multibyte character split across
        // reads stays whole.
        String msg = new String(dat, StandardCharsets.UTF_8);
        Log.out("(LibSocket " + toString() + " RX dat) " + msg);

        return msg;
    }


    /**
     * Counterpart of send(long, InputStream, Progress): reads an 8-byte length, then copies
     * exactly that many bytes to stream in chunks of up to 1 MiB. Progress is reported after each
     * chunk.
     */
    protected void read(OutputStream stream, Progress progress) throws Exception {
        long length = in.readLong();

        if(length == 0) return;

        long pos = 0;
        byte[] data = new byte[1024 * 1024];
        int read;

        while (pos < length) {
            // Never asks for more than remains, so bytes after this payload stay in the stream for
            // the next header.
            read = in.read(data, 0, (int)Math.min(data.length, length - pos));
            stream.write(data, 0, read);

            pos += read;

            // For example, 512 KiB of a 2 MiB transfer gives 25.0.
            float prog = pos * 100.0F / length;

            if(progress != null) progress.onProgress(prog);
            Log.out("(LibSocket " + toString() + " RX dat) " + read + " / " + prog + " %");
        }
    }


    /**
     * コマンド送信
     *
     * @param cmd 送信コマンド
     * @param message コマンドに対するメッセージ
     */
    public synchronized void send(String cmd, String message) {
        try {
            // The header carries the UTF-8 byte count, not the character count: a message of é
            // gives cmd:2.
            byte[] dat = message.getBytes(StandardCharsets.UTF_8);
            cmd += ":" + dat.length;

            out.writeUTF(cmd);
            Log.out("(LibSocket " + toString() + " TX cmd) " + cmd);
            out.flush();

            // An empty message sends only the header with length 0, matching read's early return.
            if(message.isEmpty()) return;

            out.write(dat);
            Log.out("(LibSocket " + toString() + " TX dat) " + message);
            out.flush();

        } catch(IOException e) {
            // IO failures close the connection instead of propagating, so callers see them through
            // onClose.
            close();
            Log.out(e);
        }
    }


    /**
     * 送信
     *
     * @param length データ長
     * @param inputStream 送信データ
     */
    public synchronized void send(
            long length, InputStream inputStream, Progress progress) {
        try {
            // The 8-byte length goes before the data, where read(OutputStream, Progress) reads it
            // with readLong.
            out.writeLong(length);
            out.flush();

            if(length == 0) return;

            long pos = 0;
            byte[] data = new byte[1024 * 1024];
            int read;

            while(pos < length) {
                // Writes whatever the source yields per pass, up to 1 MiB, until length bytes have
                // gone out.
                read = inputStream.read(data);
                out.write(data, 0, read);

                pos += read;

                float prog = pos * 100.0F / length;

                if(progress != null) progress.onProgress(prog);
                Log.out("(LibSocket " + toString() + " TX dat) " + read + " / " + prog + " %");
            }

            out.flush();
        } catch(IOException e) {
            close();
            Log.out(e);
        }
    }


    /**
     * ファイル送信
     *
     * @param cmd 送信コマンド
     * @param file 送信データ
     * @throws Exception 送信エラー
     */
    public synchronized void sendFile(String cmd, File file) throws Exception {
        int length = (int)file.length();

        try(InputStream in = new BufferedInputStream(new FileInputStream(file), 1024 * 1024)) {
            // The file name travels as the header's payload, then the content as a length-prefixed
            // stream. The receiver reads them with read(int) and read(OutputStream, Progress).
            // These nested calls take the same monitor again, which Java's reentrant locks allow.
            send(cmd, file.getName());
            send(length, in, null);
        } catch(Exception e) {
            Log.out(e);
            // IO errors inside the two send calls are caught there, so this mostly sees failures
            // in opening the file.
            throw e;
        }
    }


    /**
     * ファイル送信
     * ※ コマンドは"file"固定
     * 
     * @param file 送信データ
     * @throws Exception 送信エラー
     */
    public synchronized void sendFile(File file) throws Exception {
        // Same as the two-argument form, with the header fixed to file.
        int length = (int)file.length();

        try(InputStream in = new BufferedInputStream(new FileInputStream(file), 1024*1024);) {
            send("file", file.getName());
            send(length, in, null);
        } catch(Exception e) {
            Log.out(e);
            throw e;
        }
    }


    //------------------------------------------------------------------------------------
    // protected - 必須override

    protected abstract void onReceive(String cmd, int length) throws Exception;


    /**
     * Called once from close, under the object's lock, after the streams and socket are closed.
     */
    protected abstract void onClose() throws Exception;


    //------------------------------------------------------------------------------------
    // protected - Optionoverride

    protected void onTouch() throws Exception {
    }


    /**
     * Receives the exception that ended onLoop; the default does nothing.
     */
    protected void onLoopError(Throwable throwable) {
    }


    //------------------------------------------------------------------------------------
    // public

    public interface Progress {
        /**
         * Called after each chunk with the percent transferred so far.
         */
        void onProgress(float progress);
    }
}

/*
 * Static helpers for date text, durations, byte sizes, increasing ids, the local IPv4 address,
 * stack traces, id formatting and SHA-256 hex digests. The formatters are shared, so the methods
 * using them are synchronized, and id creation has its own lock. Some failures are logged and
 * turned into empty or null results rather than thrown.
 */
package net.lanbeno.waiting.lib;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class Util {

    //------------------------------------------------------------------------------------
    // フィールド
    
    private static final SimpleDateFormat SDF1 = new SimpleDateFormat("yyyy-MM-dd");

    private static final SimpleDateFormat SDF2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");



    //------------------------------------------------------------------------------------
    // アプリ用パブリックメソッド

    public static synchronized String epoch2date(long epoch) {
        // All three formatting methods synchronize on the Util class because SimpleDateFormat
        // keeps internal state and is not thread-safe. Dates use the JVM's default time zone.
        return SDF1.format(new Date(epoch));
    }


    public static synchronized String epoch2datetime(long epoch) {
        return SDF2.format(new Date(epoch));
    }


    public static synchronized String datetime() {
        return SDF2.format(new Date());
    }


    // mm:ss.cc 形式 (10ミリ秒単位)
    public static String millis2String(long milliSec) {
        final long cs;
        final long s;
        final long m;

        // For 125430 ms: cs = 12543 % 100 = 43, s = 125 % 60 = 5 and m = 2, giving 02:05.43.
        // Minutes do not wrap, so an hour shows as 60:00.00.
        cs = (milliSec / 10) % 100;
        s = (milliSec / 1000) % 60;
        m = milliSec / 1000 / 60;

        return String.format("%02d:%02d.%02d", m, s, cs);
    }
    
    
    public static String humanReadableBytes(long bytes) {
        // Zero and negative sizes give an empty string.
        if(bytes <= 0) return "";
        if(bytes < 1024) return bytes + " B";

        final int unit = 1024;

        // exp is the whole power of 1024 at or below bytes: 1536 gives exp 1 and 1.50 KB, and 3
        // MiB gives exp 2 and 3.00 MB.
        int exp = (int)(Math.log(bytes) / Math.log(unit));
        char pre = ("KMGTPE").charAt(exp-1);

        return String.format("%.2f %cB", bytes / Math.pow(unit, exp), pre);
    }
    

    /**
     * Returns the current millisecond time, or one more than the last id when the clock has not
     * moved past it. Ids therefore rise strictly within this process, so two calls at time 1000
     * give 1000 and 1001.
     */
    public static long createId() {
        synchronized(idLock) {
            long r = System.currentTimeMillis();
            if(r <= id) r = id + 1;
            id = r;
            return r;
        }
    }
    /**
     * The last id handed out; read and written only under idLock.
     */
    private static long id = 0;
    private static Object idLock = new Object();



    //------------------------------------------------------------------------------------
    // Utilパブリックメソッド

    public static String getLocalIP() {
        // Stays empty when no interface qualifies or enumeration throws.
        String ip = "";

        try {
            Enumeration<NetworkInterface> interfaceEnumeration =
                    NetworkInterface.getNetworkInterfaces();

            // A non-empty ip ends the outer loop, so the first interface yielding an IPv4 address
            // wins.
            while(ip.isEmpty() && interfaceEnumeration.hasMoreElements()) {
                NetworkInterface netInterface = interfaceEnumeration.nextElement();
                // Each inspected interface's display name is printed to standard error.
                System.err.println(netInterface.getDisplayName());

                // ローカルループバック、リンクダウン、仮想、ポイントツーポイントではない
                if(!netInterface.isLoopback() && netInterface.isUp() && !netInterface.isVirtual() && !netInterface.isPointToPoint()) {
                    // 仮想インターフェースは除外
                    if(netInterface.getDisplayName().toLowerCase().contains("virtual")) {
                        continue;
                    }

                    Enumeration<InetAddress> enumIpAddr = netInterface.getInetAddresses();

                    // 最初のIPv4アドレスに限定
                    while(enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // IPv6 addresses are skipped; the inner break keeps only the first IPv4
                        // one.
                        if(inetAddress instanceof Inet4Address) {
                            ip = inetAddress.getHostAddress();
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.out(e);
        }

        return ip;
    }


    public static String getStackTrace(Throwable throwable) {
        StringWriter writer;
        PrintWriter printWriter;
        String stackTrace;

        writer = new StringWriter();
        printWriter = new PrintWriter(writer);

        // スタックトレース出力 (printStackTraceが大元の原因まで辿る)
        if(throwable != null) {
            // A null throwable gives an empty string.
            throwable.printStackTrace(printWriter);
        }

        stackTrace = writer.toString();
        printWriter.close();

        return stackTrace;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // staticメソッド

    public static void sleep(long millis) {
        try {
            // An interrupt ends the sleep early and is ignored.
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }


    /**
     * Normalises the id, then joins groups of four with hyphens: abcd-ef01-2 becomes ABCDEF012 and
     * then ABCD-EF01-2. An empty id gives an empty string.
     */
    public static String formId(String id) {
        StringBuilder sb = new StringBuilder();
        id = regularId(id);

        int start = 0;
        int end;

        while(true) {
            end = start + 4;

            // Using >= keeps a full last group from getting a trailing hyphen: 12345678 gives
            // 1234-5678.
            if(end >= id.length()) {
                sb.append(id.substring(start));
                break;
            }

            sb.append(id.substring(start, end));
            sb.append("-");
            start = end;
        }

        return sb.toString();
    }


    public static String regularId(String id) {
        // idに含まれる可能性のある記号は排除
        id = id.toUpperCase();
        // Keeps only digits, A to F and X after upper-casing: ab-cd 12 becomes ABCD12, and any
        // other letter is dropped.
        return id.replaceAll("[^0-9A-FX]", "");
    }


    public static String getSha256(String msg) {
        return getDigest(msg, "SHA-256");
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // プライベートメソッド

    private static String getDigest(String msg, String type) {
        MessageDigest md = null;
        StringBuilder buf = null;

        try {
            md = MessageDigest.getInstance(type);
            // The text is hashed as UTF-8 bytes.
            byte[] digest = md.digest(msg.getBytes("UTF-8"));
            buf = new StringBuilder();

            for (byte aDigest : digest) {
                // & 0xFF maps a negative byte into 0 to 255, and a single digit gets a leading 0,
                // so each byte becomes two lowercase hex characters: -1 gives ff and 10 gives 0a.
                String tmp = Integer.toHexString(aDigest & 0xFF);

                if (tmp.length() == 1) {
                    buf.append("0");
                }

                buf.append(tmp);
            }
        } catch (Exception e) {
            Log.out(e);
        }

        // null when the digest could not be computed.
        return buf != null ? buf.toString() : null;
    }

}

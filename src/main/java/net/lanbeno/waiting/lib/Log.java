/*
 * Writes timestamped lines to standard output, each prefixed with the calling thread's name. Both
 * methods hold one shared lock. The lock keeps each entry's parts together and also serialises use
 * of the SimpleDateFormat, which is not thread-safe.
 */
package net.lanbeno.waiting.lib;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {

    //------------------------------------------------------------------------------------
    // フィールド

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");

    // 出力が混ざらないように同期する
    private static final Object lock = new Object();


    //------------------------------------------------------------------------------------
    // パブリックメソッド

    public static void out(String message) {
        synchronized (lock) {
            System.out.print(sdf.format(new Date()));
            // %-12s left-aligns the thread name in 12 columns, so messages line up when names are
            // short.
            System.out.println(String.format("%-12s %s", Thread.currentThread().getName(), message));
            System.out.flush();
        }
    }


    public static void out(Throwable throwable) {
        synchronized (lock) {
            System.out.print(sdf.format(new Date()));
            System.out.print(String.format("%-12s", Thread.currentThread().getName()));
            throwable.printStackTrace(System.out);
            System.out.flush();
        }
    }
}

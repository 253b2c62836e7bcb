/*
 * Tests the formatting, id and hashing helpers of Util.
 */
package net.lanbeno.waiting.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class UtilTest {

    @Test
    public void formatsDatesAndTimes() {
        // The epoch is built from local calendar fields; the expected text has single-digit fields
        // zero-padded.
        long epoch = new GregorianCalendar(2026, Calendar.DECEMBER, 8, 9, 5, 7).getTimeInMillis();
        assertEquals("2026-12-08", Util.epoch2date(epoch));
        assertEquals("2026-12-08 09:05:07", Util.epoch2datetime(epoch));
        assertEquals("00:00.00", Util.millis2String(0));
        // 61 minutes and 1234 ms: minutes are not folded into hours, and 1.234 s shows as 01.23.
        assertEquals("61:01.23", Util.millis2String(61 * 60000 + 1234));
    }

    @Test
    public void formatsBytes() {
        // Zero bytes give empty text; below 1024 the count is shown in whole bytes, above that
        // with two decimals, so 1536 / 1024 gives 1.50 KB.
        assertEquals("", Util.humanReadableBytes(0));
        assertEquals("1023 B", Util.humanReadableBytes(1023));
        assertEquals("1.50 KB", Util.humanReadableBytes(1536));
        assertEquals("2.00 MB", Util.humanReadableBytes(2 * 1024 * 1024));
    }

    @Test
    public void makesAndFormsIds() {
        assertEquals("ABCD12EF", Util.regularId("ab-cd 12:ef"));
        assertEquals("ABCD-1234-EF", Util.formId("abcd-1234-ef"));
        // regularId drops everything but letters and digits; formId uppercases, keeps the dashes
        // it is given, and without any dashes splits into groups of four.
        assertEquals("ABCD-1234", Util.formId("abcd1234"));
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < 1000; ++i) {
            // Set.add returns false on a repeat, so all 1000 calls must give distinct ids.
            assertTrue(ids.add(Util.createId()));
        }
    }

    @Test
    public void hashesAndTraces() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Util.getSha256("abc"));
        // The trace text starts with the outer exception and includes its cause.
        String trace = Util.getStackTrace(new IllegalStateException("outer", new IOException("inner")));
        assertTrue(trace.startsWith("java.lang.IllegalStateException: outer"));
        assertTrue(trace.contains("java.io.IOException: inner"));
    }
}

package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welmetix.welmetix.push.timer.AsyncHelper;
import com.welmetix.welmetix.utilities.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Pure rules the jobs rest on: the dates that push, in-app, geofence and periodic events store and compare, and AsyncHelper. No Android class runs here. */
public class CoreRulesTest {
    /**
     * Every parse here uses Locale.ENGLISH, so results do not follow the machine's locale.
     */
    private static final String STORED = "yyyy-MM-dd HH:mm:ss";

    private static long parse(String pattern, String date) throws Exception {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(date).getTime();
    }

    private static void assertNear(long expected, long actual) {
        // The 5000 ms margin covers the gap between reading now and the call, and the stored
        // format dropping milliseconds.
        assertTrue("expected ~" + new Date(expected) + " got " + new Date(actual), Math.abs(expected - actual) < 5000);
    }

    // The receive time of a push (null), the in-app resume date (days*24 as text), and bad text.
    @Test
    public void dateWithAdditionalHoursIsStoredFormatFromNow() throws Exception {
        long now = System.currentTimeMillis();
        assertNear(now, parse(STORED, DateUtils.getDateWithAdditionalHrs(null)));
        String resume = DateUtils.getDateWithAdditionalHrs(String.valueOf(2L * 24));
        assertEquals(STORED, DateUtils.checkDateFormat(resume));
        // "48" is 2 days * 24 hours, so the resume date is about now + 172,800,000 ms.
        assertNear(now + TimeUnit.HOURS.toMillis(48), parse(STORED, resume));
        // Text that is not a number falls back to now instead of throwing.
        assertNear(now, parse(STORED, DateUtils.getDateWithAdditionalHrs("soon")));
    }

    // The geofence block date is the app's text; the caller parses it with the pattern returned and catches only ParseException.
    @Test
    public void checkDateFormatFitsTheWholeDateAndIsNeverNull() throws Exception {
        String[][] cases = {
                {"2024-05-01 10:20:30", "yyyy-MM-dd HH:mm:ss", "2024-05-01 10:20:30"},
                {"2024-05-01 10:20", "yyyy-MM-dd HH:mm", "2024-05-01 10:20:00"},
                {"2024-05-01", "yyyy-MM-dd", "2024-05-01 00:00:00"},
                {"01-05-2024 10:20:30", "dd-MM-yyyy HH:mm:ss", "2024-05-01 10:20:30"},
                {"01/05/2024 10:20", "dd/MM/yyyy HH:mm", "2024-05-01 10:20:00"},
                {"2024/05/01 10:20:30", "yyyy/MM/dd HH:mm:ss", "2024-05-01 10:20:30"},
        };
        for (String[] c : cases) {
            String pattern = DateUtils.checkDateFormat(c[0]);
            assertEquals(c[0], c[1], pattern);
            // The third column is the same instant in the stored format. A pattern that parsed
            // only the leading date would lose the hours and fail here.
            assertEquals(c[0], parse(STORED, c[2]), parse(pattern, c[0]));
        }
        // Text no pattern fits, blank and null all give the stored format.
        for (String bad : new String[]{"yesterday", "", null, "2024-13-45 10:20:30"}) {
            assertEquals(String.valueOf(bad), STORED, DateUtils.checkDateFormat(bad));
        }
    }

    // The geofence block and the periodic-event scope both count time as now minus the stored date.
    @Test
    public void compareToAndTimestampsMeasureElapsedTime() throws Exception {
        // Truncated to whole seconds because the stored format has none. For example, ...123 ms
        // becomes ...000, so the round trip at 176 is exact.
        long now = (System.currentTimeMillis() / 1000) * 1000;
        // Eight days plus one minute is 691,260,000 ms. toDays truncates this to 8 without
        // depending on rounding.
        String lastSent = new SimpleDateFormat(STORED, Locale.ENGLISH).format(new Date(now - TimeUnit.DAYS.toMillis(8) - 60000));
        long elapsed = DateUtils.compareTo(new Date(now), new SimpleDateFormat(STORED, Locale.ENGLISH).parse(lastSent));
        assertEquals(8, TimeUnit.MILLISECONDS.toDays(elapsed));
        // The result is the first date minus the second, so it is negative when the first is
        // earlier.
        assertTrue(DateUtils.compareTo(new Date(now - 1), new Date(now)) < 0);
        assertEquals(0, DateUtils.compareTo(new Date(now), new Date(now)));

        String installed = DateUtils.convertTimeStampToDate(String.valueOf(now));
        assertEquals(now, parse(STORED, installed));
        // An unparsable timestamp gives null, which callers must check.
        assertNull(DateUtils.convertTimeStampToDate("not-a-time"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()), DateUtils.getCurrentDateTime("yyyy-MM-dd"));
    }

    // The timer template posts its redraws here: off the caller's thread, in order, a failing task stops none after it.
    @Test
    public void asyncHelperRunsTasksInOrderPastFailures() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        Thread caller = Thread.currentThread();
        AsyncHelper helper = AsyncHelper.getInstance();
        // "caller" is recorded if the task ran on the test thread, so the list check also proves
        // it ran off-thread.
        helper.postAsyncSafely("first", () -> ran.add(Thread.currentThread() == caller ? "caller" : "first"));
        helper.postAsyncSafely("boom", () -> {
            throw new IllegalStateException("boom");
        });
        helper.postAsyncSafely("last", () -> {
            ran.add("last");
            done.countDown();
        });
        // Bounded wait, so a stalled helper fails the test instead of hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // "boom" adds nothing, but its exception must not stop "last" from running.
        assertEquals(List.of("first", "last"), ran);
    }
}

package com.welmetix.welmetix.utilities;

import android.content.Context;

import com.welmetix.welmetix.internal.logs.NVLogger;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates are stored as "yyyy-MM-dd HH:mm:ss" (English locale, device time zone).
 */
public class DateUtils {
    private static final String TAG = "NV-DU";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    // Patterns tried by checkDateFormat, in this order.
    private static final String[] DATE_FORMATS = {DATE_FORMAT, "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm", "dd-MM-yyyy", "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm", "dd/MM/yyyy", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd"};
    private Context context;

    public DateUtils(Context context) {
        this.context = context;
    }

    // The first install time of the app in epoch ms, 0 if unknown.
    public long getInstallTime() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            return 0;
        }
    }

    // The referral link click time in epoch ms. The SDK stores no install referrer click time,
    // so it is always unknown (0) and not sent.
    public long getClickTime() {
        return 0;
    }

    public static String convertTimeStampToDate(String epochMillis) {
        try {
            // The input is epoch milliseconds. For example, "0" gives "1970-01-01 00:00:00" on a
            // UTC device. A null or non-numeric value gives null.
            return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new Date(Long.parseLong(epochMillis.trim())));
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            return null;
        }
    }

    // Now plus the given number of hours; now when hours is null or not a number.
    public static String getDateWithAdditionalHrs(String hours) {
        Calendar calendar = Calendar.getInstance();
        try {
            if (hours != null && !hours.isEmpty()) {
                // Hours are turned into whole minutes: "1.5" adds 90 and "0.01" adds 1 (0.6 rounds
                // up). A negative value goes back in time.
                calendar.add(Calendar.MINUTE, (int) Math.round(Double.parseDouble(hours.trim()) * 60));
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(calendar.getTime());
    }

    /**
     * The pattern that parses the whole date, so the caller can format and parse with it. Never
     * null: a date no pattern fits gives "yyyy-MM-dd HH:mm:ss".
     */
    public static String checkDateFormat(String date) {
        try {
            if (date != null) {
                String trimmed = date.trim();
                for (String format : DATE_FORMATS) {
                    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
                    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them into the next year.
                    sdf.setLenient(false);
                    ParsePosition position = new ParsePosition(0);
                    // The parse has to use up the whole text, so trailing text fails. "2024-05-01
                    // 10" matches no pattern and gets the default.
                    if (sdf.parse(trimmed, position) != null && position.getIndex() == trimmed.length()) {
                        return format;
                    }
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
        }
        return DATE_FORMAT;
    }

    // a minus b in ms.
    public static long compareTo(Date a, Date b) {
        return a.getTime() - b.getTime();
    }

    /**
     * An invalid pattern throws IllegalArgumentException from SimpleDateFormat.
     */
    public static String getCurrentDateTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }
}

/*
 * Formats timestamps for display. The Context versions build DateUtils flags from how the time
 * compares with today, and the other formats a fixed pattern with SimpleDateFormat.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    /**
     * Time for lists: the time of day for today, else the date (without the year in this year).
     */
    public static String formatTimeString(Context context, long time) {
        return formatTimeString(context, time, false, false);
    }

    /**
     * Like formatTimeString(context, time), with the year always shown when isFullDate and the
     * time of day added to a date when isDetailTime.
     */
    public static String formatTimeString(Context context, long time, boolean isFullDate, boolean isDetailTime) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        boolean sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR);
        // Day of year repeats every year, so being the same day also requires the same year.
        boolean sameDay = sameYear && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        int flags;
        // Example with default flags: earlier today shows a time, yesterday a numeric date without
        // the year, and last year a numeric date with the year. isFullDate forces the year even
        // for today.
        if (sameDay && !isFullDate) {
            flags = DateUtils.FORMAT_SHOW_TIME;
        } else {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
            flags |= (sameYear && !isFullDate) ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR;
            if (isDetailTime) {
                flags |= DateUtils.FORMAT_SHOW_TIME;
            }
        }
        return DateUtils.formatDateTime(context, time, flags);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" with the date, "HH:mm:ss" without.
     */
    public static String formatTimeString(long time, boolean withDate) {
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII, and the default time zone applies.
        SimpleDateFormat format = new SimpleDateFormat(withDate ? "yyyy-MM-dd HH:mm:ss" : "HH:mm:ss", Locale.US);
        return format.format(new Date(time));
    }
}

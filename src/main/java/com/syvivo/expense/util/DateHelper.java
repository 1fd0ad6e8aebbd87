package com.syvivo.expense.util;

import android.widget.DatePicker;

import com.syvivo.expense.model.ClockDisplayType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date arithmetic on epoch millis in the device's current default time zone. Months are 0-based,
 * as in Calendar and DatePicker. Day bounds are found with Calendar, so days of 23 or 25 hours
 * (daylight saving changes) are handled.
 */
public class DateHelper {

    private static final String FULL_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final String TIME_12 = " hh:mm a";

    private static final String TIME_24 = " HH:mm";

    /**
     * Readable local timestamp for logs and toString(), e.g. "2024-03-31 14:30:15.123".
     */
    public static String format(long millis) {
        return new SimpleDateFormat(FULL_FORMAT, Locale.US).format(new Date(millis));
    }

    /**
     * Time of day for logs, e.g. 52215123 gives "14:30:15.123".
     */
    public static String formatMillisSinceDayStart(int millis) {
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60,
                millis / 1000 % 60, millis % 1000);
    }

    /**
     * Short local date in the device's locale.
     */
    public static String formatShortly(long millis) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(millis));
    }

    /**
     * Milliseconds since the local start of the day of the given moment.
     */
    public static int getMillisSinceDayStart(long millis) {
        return (int) (millis - getStartOfTheDay(millis));
    }

    /**
     * Local 00:00:00.000 of the given moment's day.
     */
    public static long getStartOfTheDay(long millis) {
        return startOfDay(calendar(millis)).getTimeInMillis();
    }

    /**
     * Local 23:59:59.999 of the given moment's day (1 ms before the next day starts).
     */
    public static long getEndOfTheDay(long millis) {
        Calendar c = startOfDay(calendar(millis));
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis() - 1;
    }

    /**
     * Local start of the given day; month is 0-based.
     */
    public static long getDate(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, dayOfMonth);
        return c.getTimeInMillis();
    }

    public static long getDate(DatePicker picker) {
        return getDate(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
    }

    public static void initDatePicker(DatePicker picker, long millis) {
        picker.updateDate(getYear(millis), getMonthOfYear(millis), getDayOfMonth(millis));
    }

    public static int getYear(long millis) {
        return calendar(millis).get(Calendar.YEAR);
    }

    /**
     * 0-based: January is 0.
     */
    public static int getMonthOfYear(long millis) {
        return calendar(millis).get(Calendar.MONTH);
    }

    public static int getDayOfMonth(long millis) {
        return calendar(millis).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Start of the day six days back, so that with today the range spans seven days.
     */
    public static long get6DaysBefore(long now) {
        return daysBefore(now, 6);
    }

    /**
     * Start of the day 30 days back.
     */
    public static long get30DayBefore(long now) {
        return daysBefore(now, 30);
    }

    /**
     * Local 00:00 on the 1st of the given moment's month.
     */
    public static long getStartOfTheMonth(long now) {
        return startOfMonth(now).getTimeInMillis();
    }

    /**
     * Local 00:00 on January 1st of the given moment's year.
     */
    public static long getStartOfTheYear(long now) {
        Calendar c = startOfMonth(now);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        return c.getTimeInMillis();
    }

    /**
     * Local 00:00 on the 1st of the month before the given moment's month.
     */
    public static long getStartOfLastMonth(long now) {
        Calendar c = startOfMonth(now);
        c.add(Calendar.MONTH, -1);
        return c.getTimeInMillis();
    }

    /**
     * Local 23:59:59.999 on the last day of the month before the given moment's month.
     */
    public static long getEndOfLastMonth(long now) {
        return getStartOfTheMonth(now) - 1;
    }

    /**
     * New formatter per call, e.g. "Mar 31, 2024 02:30 PM" (12-hour clock) or "Mar 31, 2024 14:30".
     */
    public static SimpleDateFormat getFull_MMM_DD_YYYY_DateFormatter(int clockDisplayType) {
        return new SimpleDateFormat("MMM dd, yyyy" + time(clockDisplayType));
    }

    /**
     * New formatter per call, e.g. "31 Mar 2024 02:30 PM" (12-hour clock) or "31 Mar 2024 14:30".
     */
    public static SimpleDateFormat getFull_DD_MMM_YYYY_DateFormatter(int clockDisplayType) {
        return new SimpleDateFormat("dd MMM yyyy" + time(clockDisplayType));
    }

    private static String time(int clockDisplayType) {
        return ClockDisplayType.is12(clockDisplayType) ? TIME_12 : TIME_24;
    }

    private static long daysBefore(long now, int days) {
        Calendar c = startOfDay(calendar(now));
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c.getTimeInMillis();
    }

    private static Calendar startOfMonth(long millis) {
        Calendar c = startOfDay(calendar(millis));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c;
    }

    private static Calendar startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Calendar calendar(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }
}

/*
 * Converts dates between epoch milliseconds, a "yyyy-MM-dd" storage string, a list string ordered
 * month/day/year or day/month/year, and a month/day/year server string. The storage string is the
 * hub: toStorageFormat validates user input and normalises it into that form, toListFormat,
 * toServerFormat and localStrToUtcDatetime read from it, and fromListToStorageFormat reverses
 * toListFormat. Format id 1 means month first, and any other id means day first.
 */
package com.syvivo.expense.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helps to store data in internal storage.
 */
public class DateStorageHelper {

    /**
     * Only digits and the slash survive filtering; every other character is dropped from user
     * input.
     */
    private static final char[] ALLOWED_DATE_STR_CHARS = {'0', '1', '2', '3', '4', '5' , '6', '7', '8', '9', '/',};

    private static final String LIST_DATE_DELIMITER = "/";
    private static final String DEVICE_DATE_DELIMITER = "-";
    private static final String SERVER_DATE_DELIMITER = LIST_DATE_DELIMITER;

    private static final String ZERO_STR = "0";

    private static final String PATTERN = "yyyy-MM-dd";
    
    /**
     * This shared SimpleDateFormat uses the device's default time zone. SimpleDateFormat is not
     * thread-safe, which is why its only user is synchronized.
     */
    private static final SimpleDateFormat STORAGE_FORMAT = new SimpleDateFormat(PATTERN);
    
    private static final String GMT = "GMT";

    public static synchronized String utcDatetimeToLocalStr(long datetime) {
        return STORAGE_FORMAT.format(new Date(datetime));
    }

    /**
     * Unlike utcDatetimeToLocalStr, this formats in GMT with a fresh formatter on each call, so
     * near midnight the day can differ from the device's local day.
     */
    public static String datetimeToLocalStr(long datetime) {
        SimpleDateFormat f = new SimpleDateFormat(PATTERN);
        f.setTimeZone(TimeZone.getTimeZone(GMT));
        return f.format(new Date(datetime));
    }

    /**
     * @param localStr date in storage format
     * @return UTC datetime
     */
    public static long localStrToUtcDatetime(String localStr) {
        // Expects exactly "year-month-day". Fewer parts throw ArrayIndexOutOfBoundsException, and
        // non-numeric parts throw NumberFormatException.
        String[] dateParts = TextUtils.split(localStr, DEVICE_DATE_DELIMITER);
        int year = Integer.parseInt(dateParts[0]);
        // Calendar months are zero-based, so a stored "03" becomes index 2.
        int month = Integer.parseInt(dateParts[1]) - 1;
        int day = Integer.parseInt(dateParts[2]);

        // The result is midnight of that day in the device's default time zone.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.YEAR, year);
        return c.getTime().getTime();
    }

    public static String getNowAsLocalStr() {
        return utcDatetimeToLocalStr(System.currentTimeMillis());
    }

    /**
     * Converts string in form of "MM/DD/YYYY" to file name format "YEAR-MONTH-DAY".
     * 
     * @throws IllegalArgumentException if date string has forbidden chars or invalid format
     */
    public static String toStorageFormat(final String dateString) throws IllegalArgumentException {
        // "-" and "\" are accepted as delimiters as well
        String dateStr = dateString.replace('\\', '/').replace('-', '/');
        // Letters, spaces and other disallowed characters are removed before splitting, so they
        // never end up inside a part.
        String[] dateParts = TextUtils.split(StringHelper.leaveAllowedChars(dateStr, ALLOWED_DATE_STR_CHARS), LIST_DATE_DELIMITER);
        // run() always throws, so each later call to it ends the method and no invalid parts reach
        // the code after it.
        Runnable invalidator = new Runnable() {
            @Override
            public void run() {
                throw new IllegalArgumentException(new StringBuilder().append("\"").append(
                        dateString).append("\"").append(
                        " has invalid date format, ").append("\"MM").append(LIST_DATE_DELIMITER)
                        .append("DD").append(LIST_DATE_DELIMITER).append("YYYY\"").append(
                        " is expected.").toString());
            }
        };

        // TextUtils.split keeps empty parts, so "1//2" yields three parts with an empty middle
        // one, which the next check catches.
        if (dateParts.length != 3) {
            invalidator.run();
        }
        String month = dateParts[0];
        String day = dateParts[1];
        String year = dateParts[2];

        if (TextUtils.isEmpty(month) || TextUtils.isEmpty(day) || TextUtils.isEmpty(year)) {
            invalidator.run();
        }
        if (!(month.equals(StringHelper.leaveAllowedChars(month, ALLOWED_DATE_STR_CHARS))
                && day.equals(StringHelper.leaveAllowedChars(day, ALLOWED_DATE_STR_CHARS)) && year
                .equals(StringHelper.leaveAllowedChars(year, ALLOWED_DATE_STR_CHARS)))) {
            invalidator.run();
        }

        // Only lengths are checked here, not value ranges. A one-digit month or day is padded
        // below, so "7" becomes "07".
        if (month.length() > 2 || day.length() > 2 || year.length() != 4) {
            invalidator.run();
        }

        if (month.length() == 1) {
            month = ZERO_STR + month;
        }
        if (day.length() == 1) {
            day = ZERO_STR + day;
        }
        // The output is year-month-day. For example, month "7", day "4" and year "YYYY" give
        // "YYYY-07-04".
        return new StringBuffer().append(year).append(DEVICE_DATE_DELIMITER).append(month)
                .append(DEVICE_DATE_DELIMITER).append(day).toString();
    }

    /**
     * Converts string in form of file name format "YEAR-MONTH-DAY" to the "MM/DD/YYYY" /
     * "DD/MM/YYYY"
     * 
     * @param dateFormatId 1 - MM/DD/YYYY, 2 - DD/MM/YYYY
     */
    public static String toListFormat(int dateFormatId, String deviceFormattedDate) {
        String[] dateParts = TextUtils.split(deviceFormattedDate, DEVICE_DATE_DELIMITER);
        String year = dateParts[0];
        String month = dateParts[1];
        String day = dateParts[2];
        StringBuilder result = new StringBuilder();
        // Id 1 puts the month first; every other id puts the day first, and the year always comes
        // last.
        if (dateFormatId == 1) {
            result.append(month).append(LIST_DATE_DELIMITER).append(day);
        } else {
            result.append(day).append(LIST_DATE_DELIMITER).append(month);
        }
        result.append(LIST_DATE_DELIMITER).append(year);
        return result.toString();
    }
    
    public static String fromListToStorageFormat(int dateFormatId, String listFormattedDate) {
        String[] dateParts = TextUtils.split(listFormattedDate, LIST_DATE_DELIMITER);
        String part1 = dateParts[0];
        String part2 = dateParts[1];
        String part3 = dateParts[2];
        
        StringBuilder result = new StringBuilder();
        // The inverse of toListFormat: the third part is the year, and the id decides which of the
        // first two parts is the month. Parts are neither padded nor validated.
        result.append(part3).append(DEVICE_DATE_DELIMITER);
        if (dateFormatId == 1) {
            result.append(part1).append(DEVICE_DATE_DELIMITER).append(part2);
        } else {
            result.append(part2).append(DEVICE_DATE_DELIMITER).append(part1);
        }
        return result.toString();
    }

    /**
     * Converts string in form of "YEAR-MONTH-DAY" to "MM/DD/YYYY"
     */
    public static String toServerFormat(String deviceFormattedDate) {
        String[] dateParts = TextUtils.split(deviceFormattedDate, DEVICE_DATE_DELIMITER);
        String year = dateParts[0];
        String month = dateParts[1];
        String day = dateParts[2];
        // Always puts the month first, whatever list format the user has chosen.
        return month + SERVER_DATE_DELIMITER + day + SERVER_DATE_DELIMITER + year;
    }

}

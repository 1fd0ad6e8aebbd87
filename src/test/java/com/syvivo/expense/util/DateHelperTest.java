package com.syvivo.expense.util;

import static org.junit.Assert.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DateHelper's bounds are local midnights. Checked in Europe/Berlin, where summer time starts on
 * 2024-03-31 at 02:00, so that day has 23 hours.
 */
public class DateHelperTest {

    private static final ZoneId ZONE = ZoneId.of("Europe/Berlin");

    private TimeZone savedZone;

    @Before
    public void useZoneWithDaylightSaving() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    private static long at(int year, int month, int day, int hour, int minute, int second, int millis) {
        return LocalDateTime.of(year, month, day, hour, minute, second, millis * 1000000).atZone(ZONE)
                .toInstant().toEpochMilli();
    }

    @Test
    public void dayBoundsAreLocalMidnightsEvenOnA23HourDay() {
        long t = at(2024, 3, 31, 14, 30, 15, 123);
        long start = at(2024, 3, 31, 0, 0, 0, 0);
        assertEquals(start, DateHelper.getStartOfTheDay(t));
        assertEquals(at(2024, 3, 31, 23, 59, 59, 999), DateHelper.getEndOfTheDay(t));
        assertEquals(t - start, DateHelper.getMillisSinceDayStart(t));
        // Date pickers use 0-based months both ways.
        assertEquals(start, DateHelper.getDate(2024, 2, 31));
        assertEquals(2024, DateHelper.getYear(t));
        assertEquals(2, DateHelper.getMonthOfYear(t));
        assertEquals(31, DateHelper.getDayOfMonth(t));
    }

    @Test
    public void filterRangeBoundsCountCalendarDaysAcrossDaylightSaving() {
        // Half an hour after midnight in summer time: steps of 24 hours back into winter time
        // would end on the day before.
        long now = at(2024, 4, 3, 0, 30, 0, 0);
        assertEquals(at(2024, 3, 28, 0, 0, 0, 0), DateHelper.get6DaysBefore(now));
        assertEquals(at(2024, 3, 4, 0, 0, 0, 0), DateHelper.get30DayBefore(now));
        assertEquals(at(2024, 4, 1, 0, 0, 0, 0), DateHelper.getStartOfTheMonth(now));
        assertEquals(at(2024, 1, 1, 0, 0, 0, 0), DateHelper.getStartOfTheYear(now));
        assertEquals(at(2024, 3, 1, 0, 0, 0, 0), DateHelper.getStartOfLastMonth(now));
        assertEquals(at(2024, 3, 31, 23, 59, 59, 999), DateHelper.getEndOfLastMonth(now));
    }
}

package com.syvivo.expense.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The total time of a time expense in each unit the time-tracking settings offer (0 hour, 1 day,
 * 2 minute); the editor multiplies it by the rate.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeMeasureTest {

    @Test
    public void totalIsTheSpanInTheChosenUnitWithPartSecondsDropped() {
        final long start = 1709629200000L;
        assertEquals(1.5, TimeMeasure.millisecondsToTimeMeasure(start, start + 90 * 60000L, 0), 0);
        assertEquals(1.5, TimeMeasure.millisecondsToTimeMeasure(start, start + 36 * 3600000L, 1), 0);
        assertEquals(1.5, TimeMeasure.millisecondsToTimeMeasure(start, start + 90500L, 2), 0);
        // a finish before the start gives a negative total
        assertEquals(-1, TimeMeasure.millisecondsToTimeMeasure(start, start - 3600000L, 0), 0);
    }
}

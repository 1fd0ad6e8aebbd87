/*
 * Checks the expense list's filter through FilterUtils.getDateRangedValues and
 * DBHelper.getListCursor. It covers the start and end days each named time range returns, how the
 * secondary filter keeps rows by expense type or by one custom field value, and which workflow
 * states the state checkboxes let through. Rows are inserted with AppTestCase's insert, and
 * Settings setters are called by reflection from built names. listed() then reads back the ids the
 * list query returns under the current settings.
 */
package com.syvivo.expense.filtering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.Settings;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.DateStorageHelper;
import com.syvivo.expense.util.db.DBHelper;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The rules of the list's filter: the days each time range spans, the secondary filter by type and
 * by custom field value, and the workflow state checkboxes, as the list's query applies them.
 */
public class FilterUtilsTest extends AppTestCase {

    /**
     * Range names as passed to getDateRangedValues; the last two return null instead of a pair.
     */
    private static final String[] RANGES = {"Today", "7 days", "30 days", "This month", "Last Month", "This year",
            "All Dates", "Custom dates"};

    /** Setter names by workflow state (0 new ... 6 submitted). */
    private static final String[] STATES = {"New", "Deleted", "Approved", "Reimbursed", "Denied", "Archived",
            "Submitted"};

    @Test
    public void eachTimeRangeSpansWholeLocalDays() throws Exception {
        // Tokyo's midnights fall on the day before in GMT; the phone has been in Tokyo since the app started.
        final ZoneId tokyo = ZoneId.of("Asia/Tokyo");
        // The default zone and the zone of the static storage format are saved so finally can
        // restore both. A DateFormat keeps its own zone, so changing the default alone would not
        // reach it.
        final TimeZone zone = TimeZone.getDefault();
        final Field f = DateStorageHelper.class.getDeclaredField("STORAGE_FORMAT");
        f.setAccessible(true);
        final DateFormat stored = (DateFormat) f.get(null);
        final TimeZone storedZone = stored.getTimeZone();
        TimeZone.setDefault(TimeZone.getTimeZone(tokyo));
        stored.setTimeZone(TimeZone.getTimeZone(tokyo));
        final Map<String, String[]> got = new HashMap<>();
        LocalDate d;
        try {
            // The batch repeats until the date is the same before and after it, so a midnight
            // passing during the calls cannot leave the ranges out of step with d.
            do {
                d = LocalDate.now(tokyo);
                for (String range : RANGES) {
                    got.put(range, FilterUtils.getDateRangedValues(range));
                }
            } while (!d.equals(LocalDate.now(tokyo)));
        } finally {
            TimeZone.setDefault(zone);
            stored.setTimeZone(storedZone);
        }

        // With d on the 15th of March in a leap year, Last Month runs from 1 to 29 February, 7
        // days starts on the 9th because today counts, and 30 days goes back to 14 February
        // because it subtracts a full 30.
        final LocalDate month = d.withDayOfMonth(1);
        assertRange(got, "Today", d, d);
        assertRange(got, "7 days", d.minusDays(6), d);
        assertRange(got, "30 days", d.minusDays(30), d);
        assertRange(got, "This month", month, d);
        assertRange(got, "Last Month", month.minusMonths(1), month.minusDays(1));
        assertRange(got, "This year", d.withDayOfYear(1), d);
        assertArrayEquals(null, got.get("All Dates"));
        assertArrayEquals(null, got.get("Custom dates"));
    }

    @Test
    public void secondaryFilterKeepsOneTypeOrOneCustomFieldValue() throws Exception {
        // row i holds "V<i>" in custom field i alone; the types go round regular, mileage, time, income
        final Settings settings = Settings.getInstance(app);
        // Rows 1 and 5 are regular (0), 2 and 6 mileage (1), 3 and 7 time tracking (2), and 4 is
        // income (4); ids is indexed from 1, so ids[0] stays unused.
        final int[] types = {0, 1, 2, 4, 0, 1, 2};
        final long[] ids = new long[8];
        for (int i = 1; i <= 7; i++) {
            final Expense e = row(types[i - 1], 0);
            // setCustomField<i>Value writes "V<i>" into field i of row i only.
            Expense.class.getMethod("setCustomField" + i + "Value", String.class).invoke(e, "V" + i);
            ids[i] = insert(e);
            // The filter value for field i is set to the same "V<i>", so selecting CustomField i
            // can match only row i.
            Settings.class.getMethod("setCustomField" + i + "FilterType", String.class).invoke(settings, "V" + i);
        }

        // None applies no secondary filter, so all seven rows are listed.
        settings.setSecondaryFilterType("None");
        assertEquals(ids(ids[1], ids[2], ids[3], ids[4], ids[5], ids[6], ids[7]), listed());
        settings.setSecondaryFilterType("Regular");
        assertEquals(ids(ids[1], ids[5]), listed());
        settings.setSecondaryFilterType("Mileage");
        assertEquals(ids(ids[2], ids[6]), listed());
        settings.setSecondaryFilterType("Time Tracking");
        assertEquals(ids(ids[3], ids[7]), listed());
        settings.setSecondaryFilterType("Income");
        assertEquals(ids(ids[4]), listed());
        for (int i = 1; i <= 7; i++) {
            settings.setSecondaryFilterType("CustomField" + i);
            assertEquals("custom field " + i, ids(ids[i]), listed());
        }
    }

    @Test
    public void stateCheckboxesCombineAndNoneMeansAll() throws Exception {
        // The row at index s has workflow state s, matching the names in STATES.
        final long[] ids = new long[STATES.length];
        for (int state = 0; state < STATES.length; state++) {
            ids[state] = insert(row(0, state));
        }

        // by default every state but deleted
        assertEquals(ids(ids[0], ids[2], ids[3], ids[4], ids[5], ids[6]), listed());
        // Each state alone lists only its own row, including Deleted, which the default hides.
        for (int state = 0; state < STATES.length; state++) {
            enableStates(state);
            assertEquals(STATES[state], ids(ids[state]), listed());
        }
        enableStates(6, 4, 1);
        assertEquals(ids(ids[6], ids[4], ids[1]), listed());
        // With no arguments every checkbox is cleared, and the query then lists all seven states,
        // Deleted included.
        enableStates();
        assertEquals(ids(ids[0], ids[1], ids[2], ids[3], ids[4], ids[5], ids[6]), listed());
    }

    private static void assertRange(Map<String, String[]> got, String range, LocalDate from, LocalDate to) {
        assertArrayEquals(range, new String[] {from.toString(), to.toString()}, got.get(range));
    }

    /**
     * Every call sets all seven flags, true only for the states passed, so no choice from an
     * earlier call is left on.
     */
    private void enableStates(int... states) throws Exception {
        final Settings settings = Settings.getInstance(app);
        for (int state = 0; state < STATES.length; state++) {
            final int s = state;
            Settings.class.getMethod("setBusinessForkflowFilter" + STATES[state] + "StateEnabled", boolean.class)
                    .invoke(settings, Arrays.stream(states).anyMatch(on -> on == s));
        }
    }

    private static Expense row(int type, int state) {
        final Expense e = new Expense();
        e.setExpenseType(type);
        e.setBusinessWorkflowState(state);
        e.setDate("2024-03-05");
        return e;
    }

    /** The ids of the rows the list's query gives for the current settings. */
    private Set<Long> listed() throws Exception {
        final DBHelper db = new DBHelper(app);
        db.establishDb(false);
        // The id is read from column 0 of the list cursor and collected into a set, so the
        // comparison ignores row order.
        final Cursor c = db.getListCursor(this);
        try {
            final Set<Long> ids = new HashSet<>();
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
            return ids;
        } finally {
            // The cursor is closed before the helper is cleaned up, even when reading fails.
            c.close();
            db.cleanup();
        }
    }

    /**
     * A set makes the expected ids compare with listed() regardless of order.
     */
    private static Set<Long> ids(long... ids) {
        final Set<Long> set = new HashSet<>();
        for (long id : ids) {
            set.add(id);
        }
        return set;
    }
}

/*
 * Tests the time-tracking settings screen opened from the settings list. The chosen time unit and
 * clock format are saved when the toolbar's home button is pressed, and a fresh Settings read and
 * the time editor's labels, total, amount and clock format then show them.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.Singletons;

import org.junit.Test;

/**
 * Time-tracking settings as the settings list opens them: the unit and the clock are kept and
 * used by the time expense editor.
 */
public class TimeExpenseSettingsActivityTest extends EditorTestCase {

    @Test
    public void unitAndClockAreSavedByTheToolbarAndUsedByTheEditor() throws Exception {
        signedIn().setTimeRate(12).save();
        final TimeExpenseSettingsActivity screen = openFromSettingsList(TimeExpenseSettingsActivity.class, 3).get();
        ((Spinner) screen.findViewById(R.id.time_measure_spinner)).setSelection(2); // minute
        ((Spinner) screen.findViewById(R.id.clock_display_type_spinner)).setSelection(1); // 12 h
        // Home saves the choices and starts the expense list.
        screen.findViewById(R.id.home).performClick();
        final Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExpenseListActivity.class.getName(), home.getComponent().getClassName());

        final Settings restarted = Singletons.freshSettings();
        assertEquals(2, restarted.getTimeMeasure());
        assertEquals(1, restarted.getClockDisplayType());
        final TimeExpenseEditorActivity editor = follow(openList(2), TimeExpenseEditorActivity.class, 5);
        assertEquals("Rate per minute", text(editor, R.id.rate_label));
        assertEquals("Total time (minutes)", text(editor, R.id.total_time_label));
        // A new item spans one hour, which is 60 minutes, and 60 × 12 = 720.00.
        assertEquals("60", text(editor, R.id.total_time));
        assertEquals("720.00", text(editor, R.id.amount));
        // With the 12-hour clock the start time ends with AM or PM.
        assertTrue(text(editor, R.id.date_started).matches(".* \\d\\d:\\d\\d (AM|PM)"));
    }
}

/*
 * Checks that the general settings screen saves its checkboxes and date format choice when it is
 * left by Back, by the toolbar home button or by a pause. It also checks that the saved format
 * changes how the expense editor prints a stored date.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.Singletons;
import com.syvivo.expense.model.Expense;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GeneralSettingsActivityTest extends AppTestCase {

    /**
     * Inserts a Cafe expense with the given date string, which these tests write as
     * year-month-day.
     */
    private long addExpense(String date) throws Exception {
        final Expense e = new Expense();
        e.setDate(date);
        e.setMerchant("Cafe");
        return insert(e);
    }

    /** The choices made on the screen are saved on Back and the editor shows dates in the chosen format. */
    @Test
    public void choicesAreSavedOnBackAndTheDateFormatReachesTheEditor() throws Exception {
        final long id = addExpense("2024-03-05");
        final GeneralSettingsActivity a = openFromSettingsList(GeneralSettingsActivity.class, 9).get();
        final CheckBox ask = a.findViewById(R.id.ask_to_email_expense_report_checkbox);
        final CheckBox https = a.findViewById(R.id.internet_use_https_checkbox);
        final Spinner format = a.findViewById(R.id.date_format_spinner);
        assertFalse(ask.isChecked());
        // By default the report email checkbox is off and the spinner shows the format_mm_dd_yyyy
        // entry.
        assertEquals(a.getString(R.string.format_mm_dd_yyyy), format.getSelectedItem());

        ask.performClick();
        https.performClick();
        // Spinner position 1 is saved as date format id 2.
        format.setSelection(1);
        a.onBackPressed();
        assertTrue(a.isFinishing());

        final Settings saved = Singletons.freshSettings();
        assertTrue(saved.askToEmailExpenseReport());
        assertTrue(saved.isUseHttps());
        assertEquals(2, saved.getDateFormatId());

        final ExpenseEditorActivity editor = Robolectric.buildActivity(ExpenseEditorActivity.class,
                new Intent(app, ExpenseEditorActivity.class).putExtra("_id", id)).setup().get();
        // With that format the stored 2024-03-05 is shown as 05/03/2024, day before month.
        assertEquals("05/03/2024", ((Button) editor.findViewById(R.id.date_button)).getText().toString());
    }

    /** Leaving through the toolbar or by pausing saves as well. */
    @Test
    public void toolbarAndPauseSaveToo() throws Exception {
        ActivityController<GeneralSettingsActivity> c = openFromSettingsList(GeneralSettingsActivity.class, 9);
        ((CheckBox) c.get().findViewById(R.id.internet_use_https_checkbox)).performClick();
        // The toolbar home button starts the list screen, and the HTTPS change is saved without
        // pressing Back.
        c.get().findViewById(R.id.home).performClick();
        assertEquals(ExpenseListActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Singletons.freshSettings().isUseHttps());

        c = openFromSettingsList(GeneralSettingsActivity.class, 9);
        ((Spinner) c.get().findViewById(R.id.date_format_spinner)).setSelection(1);
        // A pause alone, with no Back or toolbar tap, stores spinner position 1 as id 2.
        c.pause();
        assertEquals(2, Singletons.freshSettings().getDateFormatId());
    }
}

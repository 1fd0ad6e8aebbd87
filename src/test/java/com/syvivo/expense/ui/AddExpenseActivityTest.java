/*
 * Opens the expense list as a fresh launch, which starts the add chooser. For each of the
 * chooser's five rows, the test checks the label, clicks the row and follows the intent back to
 * the list. The chooser returns to the list with FLAG_ACTIVITY_CLEAR_TOP. A list built from that
 * intent then starts the matching editor, or shows an instructions dialog for the calendar row,
 * and in no case starts a second chooser.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The add chooser as the list opens it on a fresh launch: each pick goes back to the list, which
 * opens the matching editor (or, for the calendar, only its instructions).
 */
public class AddExpenseActivityTest extends AppTestCase {

    @Test
    public void eachPickOpensItsEditorThroughTheList() throws Exception {
        final ExpenseListActivity home = Robolectric.buildActivity(ExpenseListActivity.class,
                new Intent(app, ExpenseListActivity.class)).setup().get();
        // The first activity a freshly launched list starts is the chooser.
        final Intent chooserIntent = shadowOf(home).getNextStartedActivity();
        final AddExpenseActivity chooser = Robolectric.buildActivity(AddExpenseActivity.class, chooserIntent)
                .setup().get();
        final ListView choices = chooser.getListView();
        assertEquals(5, choices.getCount());

        final String[] labels = {"Expense", "Mileage", "Time", "Time from calendar", "Income"};
        // Index-aligned with labels; null marks the calendar row, which opens no editor.
        final Class<?>[] editors = {ExpenseEditorActivity.class, MileageEditorActivity.class,
                TimeExpenseEditorActivity.class, null, IncomeEditorActivity.class};
        for (int i = 0; i < labels.length; i++) {
            final View row = choices.getAdapter().getView(i, null, choices);
            assertEquals(labels[i], ((TextView) row.findViewById(R.id.choice_label)).getText());
            choices.performItemClick(row, i, choices.getItemIdAtPosition(i));

            final Intent back = shadowOf(chooser).getNextStartedActivity();
            assertEquals(ExpenseListActivity.class.getName(), back.getComponent().getClassName());
            // Masking tests only that bit, so other flags on the intent do not affect the check.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Building a new list from the returned intent plays the part of the list receiving
            // the pick.
            final ExpenseListActivity list = Robolectric.buildActivity(ExpenseListActivity.class, back).setup().get();
            final Intent editor = shadowOf(list).getNextStartedActivity();
            if (editors[i] == null) {
                assertNull(editor);
                assertEquals(list.getString(R.string.add_new_time_expense_from_calendar_msg),
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            } else {
                assertEquals(editors[i].getName(), editor.getComponent().getClassName());
                // A result of -1 means the editor intent carried no _id extra, or carried -1
                // itself.
                assertEquals(-1, editor.getLongExtra("_id", -1));
            }
            // the list returned to, not a fresh launch, opens no second chooser
            assertNull(shadowOf(list).getNextStartedActivity());
        }
    }
}

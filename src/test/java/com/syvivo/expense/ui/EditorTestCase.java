package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.model.Expense;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The expense list as a pick in the add chooser brings it back, the editors it starts, the
 * results they hand back, and the rows they store.
 */
public abstract class EditorTestCase extends AppTestCase {

    protected ActivityController<ExpenseListActivity> list;

    /** The list with CLEAR_TOP, as AddExpenseActivity starts it; newType is the type picked there, or null. */
    protected ExpenseListActivity openList(Integer newType) {
        ((ExpenseApplication) app).setNewExpenseType(newType);
        list = Robolectric.buildActivity(ExpenseListActivity.class,
                new Intent(app, ExpenseListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup();
        return list.get();
    }

    /** Opens the screen that caller has just started for a result, with the intent it built. */
    protected static <T extends Activity> T follow(Activity caller, Class<T> screen, int requestCode) {
        final ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return Robolectric.buildActivity(screen, next.intent).setup().get();
    }

    /** Hands the result that screen finished with back to the activity that started it. */
    protected static void finishInto(Activity screen, Activity caller) {
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** Back on the list: the result arrives, then the list resumes and filters again. */
    protected void returnToList(Activity editor) {
        list.pause();
        finishInto(editor, list.get());
        list.resume();
    }

    /** The id of the list's row at position. */
    protected long rowId(int position) {
        return ((Cursor) list.get().getListAdapter().getItem(position)).getLong(0);
    }

    /** A text of the list's row at position as the list draws it. */
    protected String rowText(int position, int id) {
        return text(list.get().getListAdapter().getView(position, null, list.get().getListView()), id);
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** A custom field's text box: the combo box included under containerId. */
    protected static TextView cf(Activity editor, int containerId) {
        return (TextView) editor.findViewById(containerId).findViewById(com.syvivo.expense.R.id.text);
    }

    /** An item in that workflow state, filed by that user. */
    protected static Expense item(String merchant, int state, String filedBy) {
        final Expense e = new Expense();
        e.setMerchant(merchant);
        e.setAmountInCents(1000);
        e.setDate("2024-03-05");
        e.setBusinessWorkflowState(state);
        e.setFiledby(filedBy);
        return e;
    }
}

/*
 * Drives the income editor end to end through the expense list. A new income is typed and saved,
 * and its list row and stored record are checked. The row is then reopened, its amount changed,
 * and the stored value checked again. The EditorTestCase helpers open the list, follow the editor
 * it starts, and bring the editor's result back to the list.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.syvivo.expense.R;
import com.syvivo.expense.model.Expense;

import org.junit.Test;

/**
 * The income editor, opened from the list for a new and for an existing income.
 */
public class IncomeEditorActivityTest extends EditorTestCase {

    @Test
    public void incomeIsStoredNegativeShownOnTheListAndEditedAsAPositiveAmount() throws Exception {
        signedIn();
        // the list starts a new income with the time editor's request code (harmless: same branch)
        final IncomeEditorActivity editor = follow(openList(4), IncomeEditorActivity.class, 5);
        type(editor, R.id.merchant, "Acme Corp");
        type(editor, R.id.amount, "250");
        cf(editor, R.id.cf6_combo_box).setText("Consulting");
        type(editor, R.id.description, "Invoice 7");
        editor.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        returnToList(editor);
        waitFor("the row", () -> list.get().getListAdapter().getCount() == 1);
        assertEquals("Acme Corp", rowText(0, R.id.expense_list_item_merchant));
        assertTrue(rowText(0, R.id.expense_list_item_amount).startsWith("-250.00"));
        // The typed 250 is stored as -25000 cents: the sign is flipped and the value scaled by
        // 100, matching the row's "-250.00".
        final Expense saved = stored(rowId(0));
        assertEquals(4, saved.getExpenseType());
        assertEquals(-25000, saved.getAmountInCents());
        assertEquals("Consulting", saved.getCustomField6Value());
        assertEquals("Invoice 7", saved.getDescription());

        shadowOf(list.get().getListView()).performItemClick(0);
        // Opening an existing row uses request code 6. The editor shows the amount as positive
        // again, so typing 300 here stores -30000.
        final IncomeEditorActivity again = follow(list.get(), IncomeEditorActivity.class, 6);
        assertEquals("250.00", text(again, R.id.amount));
        assertEquals("Acme Corp", text(again, R.id.merchant));
        assertEquals("Consulting", cf(again, R.id.cf6_combo_box).getText().toString());
        type(again, R.id.amount, "300");
        again.onBackPressed();
        returnToList(again);
        waitFor("the new amount", () -> rowText(0, R.id.expense_list_item_amount).startsWith("-300.00"));
        assertEquals(-30000, stored(saved.getId()).getAmountInCents());
    }
}

/*
 * Tests for splitting an expense into items, driven through the expense editor and the split
 * editor it starts, with each split's result handed back so the remaining amount updates. The
 * first test saves two splits and then checks the saved children in the database. The second test
 * uses currency conversion to check the split editor's range check and its check against the
 * remaining amount.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvivo.expense.R;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.db.DBHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Split items, each edited in the split editor that the expense editor starts.
 */
public class SplitExpenseEditorActivityTest extends EditorTestCase {

    /**
     * Request code passed to follow so that it takes the split editor started from the expense
     * editor.
     */
    private static final int SPLIT_EXPENSE_EDITOR_REQUEST = 3;

    /**
     * Opens a new expense from list position 0 and answers the receipt prompt with the no-receipt
     * button. It then fills in the merchant and the amount, and ticks the split checkbox so the
     * add-split button can be used. amountField picks whether the home amount or the converted
     * remote amount is typed.
     */
    private ExpenseEditorActivity newExpense(int amountField, String amount) throws Exception {
        final ExpenseEditorActivity editor = follow(openList(0), ExpenseEditorActivity.class, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.no_receipt_for_now_btn).performClick();
        type(editor, R.id.merchant, "Team dinner");
        type(editor, amountField, amount);
        ((CheckBox) editor.findViewById(R.id.split_expense_checkbox)).setChecked(true);
        return editor;
    }

    private SplitExpenseEditorActivity addSplit(ExpenseEditorActivity editor) {
        editor.findViewById(R.id.split_expense_add_btn).performClick();
        return follow(editor, SplitExpenseEditorActivity.class, SPLIT_EXPENSE_EDITOR_REQUEST);
    }

    /**
     * Adds one split and leaves it with back, which must report RESULT_OK. finishInto then hands
     * the result back to the expense editor so it can list the row and recompute the remainder.
     */
    private void split(ExpenseEditorActivity editor, String merchant, String amount) {
        final SplitExpenseEditorActivity split = addSplit(editor);
        type(split, R.id.merchant, merchant);
        type(split, R.id.amount, amount);
        split.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(split).getResultCode());
        finishInto(split, editor);
    }

    @Test
    public void eachSplitIsAChildRowOfTheSavedExpenseAndTheListShowsOnlyTheParent() throws Exception {
        final ExpenseEditorActivity editor = newExpense(R.id.amount, "100");
        split(editor, "Food", "60");
        // 100 minus the 60 split leaves 40.00.
        assertEquals(app.getString(R.string.remaining_amt_label, "40.00", "USD"), text(editor, R.id.remaining_amt_textView));
        split(editor, "Drinks", "40");
        final LinearLayout rows = (LinearLayout) editor.findViewById(R.id.split_expense_list);
        assertEquals(2, rows.getChildCount());
        assertEquals("Item 2", ((TextView) rows.getChildAt(1).findViewById(R.id.item_number)).getText().toString());
        assertEquals("Drinks", ((TextView) rows.getChildAt(1).findViewById(R.id.item_name)).getText().toString());
        // The 60 and 40 splits add up to the 100 total, so the label changes to the zero-remaining
        // text.
        assertEquals(app.getString(R.string.zero_remaining_amt_label), text(editor, R.id.remaining_amt_textView));
        editor.onBackPressed();

        returnToList(editor);
        // Only the parent row is counted, even though three rows were saved.
        waitFor("the row", () -> list.get().getListAdapter().getCount() == 1);
        assertEquals("Team dinner", rowText(0, R.id.expense_list_item_merchant));
        final long parentId = rowId(0);
        final DBHelper db = new DBHelper(app);
        db.establishDb(false);
        // Children are looked up by the parent's local id; null is passed for the server id.
        final Cursor children = db.getAllExpensesByParentIdOrParentIdOnServer(this, parentId, null);
        long total = 0;
        while (children.moveToNext()) {
            final Expense child = DBHelper.buildExpenseFromCursor(children);
            assertEquals(parentId, child.getParentId());
            total += child.getAmountInCents();
        }
        assertEquals(2, children.getCount());
        // 6000 + 4000 cents adds up to the parent's 100.00.
        assertEquals(10000, total);
        children.close();
        db.cleanup();
    }

    @Test
    public void splitAmountMustStayWithinTheRemainderAndConvertToASupportedAmount() throws Exception {
        signedIn().setCurrencyConversionEnabled(true).setRemoteCurrency("EUR").setExchangeRate(0.5).save();
        final ExpenseEditorActivity editor = newExpense(R.id.remote_currency_amount, "100");
        // The remote amount is divided by the 0.5 rate: 100 / 0.5 = 200.00 in the home currency.
        assertEquals("200.00", text(editor, R.id.amount));
        final SplitExpenseEditorActivity split = addSplit(editor);

        type(split, R.id.remote_currency_amount, "50");
        assertEquals("100.00", text(split, R.id.amount));
        // Too large to convert, so the range dialog appears and both fields keep their last valid
        // values.
        type(split, R.id.remote_currency_amount, "99999999999");
        final AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(invalid.isShowing());
        assertEquals(app.getString(R.string.amount_out_of_range_dialog_msg), shadowOf(invalid).getMessage().toString());
        assertEquals("50", text(split, R.id.remote_currency_amount));
        assertEquals("100.00", text(split, R.id.amount));

        type(split, R.id.remote_currency_amount, "150");
        // 150 / 0.5 = 300 is more than the 200 remaining, so back is refused with a toast and the
        // remote field is reset to 0.00.
        split.onBackPressed();
        assertFalse(split.isFinishing());
        assertEquals(app.getString(R.string.split_amount_exceeds_remaining_amount_label, 200.0, "USD"),
                ShadowToast.getTextOfLatestToast());
        assertEquals("0.00", text(split, R.id.remote_currency_amount));

        type(split, R.id.remote_currency_amount, "40");
        split.onBackPressed();
        finishInto(split, editor);
        // The split returns its stored row id under "_id".
        final Expense child = stored(shadowOf(split).getResultIntent().getLongExtra("_id", -1));
        assertEquals(8000, child.getAmountInCents());
        assertEquals(4000, child.getRemoteCurrencyAmountInCents());
        // 40 / 0.5 = 80 is saved as 8000 cents, and 200 − 80 leaves 120.00.
        assertEquals(app.getString(R.string.remaining_amt_label, "120.00", "USD"), text(editor, R.id.remaining_amt_textView));
    }
}

/*
 * Tests that open the plain expense editor the way the list does. openList records the type picked
 * in the chooser and builds the list. follow checks that the list started ExpenseEditorActivity
 * with request code 1 and builds the editor from that intent. Back saves. returnToList pauses the
 * list, passes the editor's result and resumes, so the list filters again. The tests then wait for
 * rows and read stored expenses back. Cases covered: saving and re-editing a new expense, nearby
 * places in the merchant picker, an approved expense that cannot be changed, and the rule that the
 * total must cover split items.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.gps.GPSCoordinates;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.DateStorageHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * The plain expense editor, opened from the list for a new and for an existing expense.
 */
public class ExpenseEditorActivityTest extends EditorTestCase {

    /**
     * The request code the list uses to start the editor. follow asserts it for both new and
     * existing rows.
     */
    private static final int NORMAL_EXPENSE_EDITOR_REQUEST = 1;

    @Test
    public void newExpenseIsStoredWithItsFieldsShownOnTheListAndEditedAgain() throws Exception {
        // Kept to convert the shown date with the user's date format and to check the home
        // currency.
        final Settings settings = signedIn();
        // Type 0 is the type picked in the add chooser, and it is later stored as the expense
        // type.
        final ExpenseEditorActivity editor = follow(openList(0), ExpenseEditorActivity.class, NORMAL_EXPENSE_EDITOR_REQUEST);
        // a new expense starts with the receipt options
        ShadowDialog.getLatestDialog().findViewById(R.id.no_receipt_for_now_btn).performClick();
        // "?" beside the receipt buttons opens the receipt reading explanation
        editor.findViewById(R.id.rr_explanation_btn).performClick();
        // The explanation screen is built from the intent the editor just started.
        final Activity explanation = Robolectric.buildActivity(RRExplanationActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        // The message is the first child of the first view inside the content frame.
        final ViewGroup shown = (ViewGroup) ((ViewGroup) explanation.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.submitted_to_rr_info_dialog_msg), ((TextView) shown.getChildAt(0)).getText().toString());
        type(editor, R.id.merchant, "Hotel Astoria");
        type(editor, R.id.amount, "110.00");
        ((CheckBox) editor.findViewById(R.id.compute_tax_checkbox)).setChecked(true);
        // The tax is taken as included in the amount: 110.00 at 10% gives 110 − 110 / 1.1 = 10.00.
        // The test checks this value below.
        type(editor, R.id.tax_1_percent, "10");
        cf(editor, R.id.cf1_combo_box).setText("Lodging");
        cf(editor, R.id.cf7_combo_box).setText("trip-42");
        type(editor, R.id.description, "Two nights");
        // Read in display format before Back. Below, it is converted to storage format to compare
        // with the saved date.
        final String date = text(editor, R.id.date_button);
        editor.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // "No receipt for now" was chosen, so the result reports STATUS_IMAGE_MISSING.
        assertEquals(Expense.STATUS_IMAGE_MISSING, shadowOf(editor).getResultIntent().getIntExtra("ExpenseStatus", -1));
        returnToList(editor);
        // The list fills in the background after resuming, so the test waits for the row.
        waitFor("the row", () -> list.get().getListAdapter().getCount() == 1);
        assertEquals("Hotel Astoria", rowText(0, R.id.expense_list_item_merchant));
        assertTrue(rowText(0, R.id.expense_list_item_amount).startsWith("110.00"));
        final Expense saved = stored(rowId(0));
        assertEquals(0, saved.getExpenseType());
        // "110.00" is stored as 11000 cents.
        assertEquals(11000, saved.getAmountInCents());
        assertEquals(10.0, saved.getTax1Percent(), 0);
        assertEquals(10.0, saved.getTax1Amount(), 0.001);
        assertEquals("Lodging", saved.getCustomField1Value());
        assertEquals("trip-42", saved.getCustomField7Value());
        assertEquals("Two nights", saved.getDescription());
        assertEquals(DateStorageHelper.fromListToStorageFormat(settings.getDateFormatId(), date), saved.getDate());
        assertEquals(settings.getHomeCurrency(), saved.getHomeCurrency());
        // The expense is stamped with the signed-in login.
        assertEquals(LOGIN, saved.getFiledBy());

        // Clicking the stored row opens the same editor with the same request code, now for an
        // existing expense.
        shadowOf(list.get().getListView()).performItemClick(0);
        final ExpenseEditorActivity again = follow(list.get(), ExpenseEditorActivity.class, NORMAL_EXPENSE_EDITOR_REQUEST);
        assertEquals("Hotel Astoria", text(again, R.id.merchant));
        assertEquals("110.00", text(again, R.id.amount));
        assertEquals("10", text(again, R.id.tax_1_percent));
        assertEquals("Lodging", cf(again, R.id.cf1_combo_box).getText().toString());
        assertEquals("trip-42", cf(again, R.id.cf7_combo_box).getText().toString());
        assertEquals("Two nights", text(again, R.id.description));
        assertEquals(date, text(again, R.id.date_button));
        type(again, R.id.amount, "99.50");
        again.onBackPressed();
        returnToList(again);
        // Changing the amount to "99.50" should both redraw the row and store 9950 cents.
        waitFor("the new amount", () -> rowText(0, R.id.expense_list_item_amount).startsWith("99.50"));
        assertEquals(9950, stored(saved.getId()).getAmountInCents());
    }

    /** With a position and the flag the splash screen sets online, the places near it join the picker. */
    @Test
    @Config(shadows = FrameworkShowDialog.class)
    public void placesNearThePositionAreOfferedInTheNewExpensesMerchantPicker() throws Exception {
        // The first place sits at the editor's position. The distances of the other two are noted
        // beside them.
        StubServer.state().addPlace(52.5163, 13.3777, "Cafe am Tor");
        StubServer.state().addPlace(52.5155, 13.3799, "Hotel Adlon"); // 170 m away
        StubServer.state().addPlace(52.5300, 13.3777, "Zoo Bar"); // 1.5 km away
        final ExpenseApplication application = (ExpenseApplication) app;
        // The flag that the splash screen sets when online. Without it the test expects no place
        // lookup.
        application.setFetchFoursquareVendors(true);
        // The position is set under the app's coordinate lock, the same lock the app uses for
        // these coordinates.
        synchronized (application.getMainCoordinatesLock()) {
            application.setMainCoordinates(new GPSCoordinates(52.5163, 13.3777, System.currentTimeMillis()));
        }
        final ExpenseEditorActivity editor = follow(openList(0), ExpenseEditorActivity.class, NORMAL_EXPENSE_EDITOR_REQUEST);
        ShadowDialog.getLatestDialog().findViewById(R.id.no_receipt_for_now_btn).performClick();

        // Places arrive in the background. The picker is reopened until more than the empty entry
        // is offered.
        waitFor("the nearby places", () -> merchantPicks(editor).size() > 1);
        // An empty entry, a header, then the two places within 170 m in the order they were added.
        // "Zoo Bar", 1.5 km away, is left out.
        assertEquals(Arrays.asList("", "foursquare locations:", "Cafe am Tor", "Hotel Adlon"), merchantPicks(editor));
    }

    /** The items of the merchant combo box's pick list, opened by its button and closed again. */
    private static List<String> merchantPicks(ExpenseEditorActivity editor) {
        // The picker is dismissed before its adapter is read. The adapter's items can still be
        // read after dismissing.
        editor.findViewById(R.id.merchant_combo_box_btn).performClick();
        final AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        picker.dismiss();
        return items(picker.getListView().getAdapter());
    }

    @Test
    public void approvedExpenseOpensAfterTheWarningButNothingIsSaved() throws Exception {
        final Expense approved = new Expense();
        approved.setMerchant("Approved Inn");
        approved.setAmount(50);
        approved.setDate("2024-03-01");
        // Workflow state 2 is the state this test treats as approved. Opening it shows the warning
        // that edits are blocked.
        approved.setBusinessWorkflowState(2);
        final long id = insert(approved);
        openList(null);

        shadowOf(list.get().getListView()).performItemClick(0);
        final AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.edits_blocked_for_approved_items_warning),
                shadowOf(warning).getMessage().toString());
        // The neutral button closes the warning and goes on to open the editor. idle lets that
        // start run.
        warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        final ExpenseEditorActivity editor = follow(list.get(), ExpenseEditorActivity.class, NORMAL_EXPENSE_EDITOR_REQUEST);
        type(editor, R.id.merchant, "Changed");
        editor.onBackPressed();

        assertTrue(editor.isFinishing());
        // The change is thrown away: the result is canceled, a toast repeats the warning, and the
        // stored merchant is still "Approved Inn".
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(app.getString(R.string.edits_blocked_for_approved_items_warning), ShadowToast.getTextOfLatestToast());
        assertEquals("Approved Inn", stored(id).getMerchant());
    }

    @Test
    public void amountBelowItsSplitItemsKeepsTheEditorOpenUntilRaised() throws Exception {
        final ExpenseEditorActivity editor = follow(openList(0), ExpenseEditorActivity.class, NORMAL_EXPENSE_EDITOR_REQUEST);
        // The expense total is set to 40 before the split item is added.
        type(editor, R.id.amount, "40");
        editor.findViewById(R.id.split_expense_add_btn).performClick();
        // The split editor is started with request code 3. Its amount of 30 is handed back into
        // this editor.
        final SplitExpenseEditorActivity split = follow(editor, SplitExpenseEditorActivity.class, 3);
        type(split, R.id.amount, "30");
        split.onBackPressed();
        finishInto(split, editor);

        // A total of 20 is below the split items' 30, so Back is refused with a toast and the
        // editor stays open.
        type(editor, R.id.amount, "20");
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        assertEquals(app.getString(R.string.update_total_amount_message), ShadowToast.getTextOfLatestToast());

        // A total of 30 equals the split sum and is accepted. The row is stored as 3000 cents.
        type(editor, R.id.amount, "30");
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        returnToList(editor);
        waitFor("the row", () -> list.get().getListAdapter().getCount() == 1);
        assertEquals(3000, stored(rowId(0)).getAmountInCents());
    }
}

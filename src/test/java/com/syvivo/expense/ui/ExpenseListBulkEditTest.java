/*
 * Drives the expense list's bulk edit mode in Robolectric. Each test turns the mode on, ticks row
 * checkboxes and taps a state button. It then acknowledges the prevalidation dialog and reads back
 * the stored workflow states and the rows in the change-state queue table. The dialog text and the
 * queue size are awaited with waitFor, because both appear only after the click returns. Helpers
 * find a row's checkbox by row id, read or find bar buttons by label, and read the latest showing
 * dialog's message.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvivo.expense.R;
import com.syvivo.expense.model.bulkedit.ChangeWorkflowStateQueueItem;
import com.syvivo.expense.util.db.ChangeWorkflowStateQueueDBHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Bulk edit on the expense list: the checkboxes, the state buttons, the prevalidation that leaves
 * out items whose change is not allowed, and the local change queued for the server.
 */
public class ExpenseListBulkEditTest extends EditorTestCase {

    @Test
    public void submitLeavesOutTheInvalidItemAndQueuesTheOthers() throws Exception {
        signedIn();
        final long cafe = insert(item("Cafe", 0, null));
        final long hotel = insert(item("Hotel", 2, null)); // approved: no change allowed
        final ExpenseListActivity screen = openList(null);
        assertEquals(View.GONE, screen.findViewById(R.id.bulk_edit_buttons_container).getVisibility());

        screen.findViewById(R.id.bulk_edit_button).performClick();
        idle();
        assertEquals(View.GONE, screen.findViewById(R.id.team_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.total_view).getVisibility());
        // A signed-in user who is not a manager gets only these three buttons, in this order; the
        // manager test expects Approve and Deny ahead of them.
        assertEquals(List.of("Submit", "Delete", "Done"), buttons(screen));
        checkbox(screen, cafe).performClick();
        checkbox(screen, hotel).performClick();

        // Cafe at state 0 may be submitted and Hotel at state 2 may not, so the dialog reports 1
        // of the 2 selected items left out.
        button(screen, "Submit").performClick();
        waitFor("the prevalidation dialog", () -> message() != null && message().contains("cannot"));
        assertEquals("1 of the selected items cannot be changed to Submitted and were unselected.", message());
        assertEquals(0, queue().size()); // nothing is changed before the user has seen it
        // Pressing the neutral button is what lets the change go ahead; the queue stays empty
        // until then.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("the queued change", () -> queue().size() == 1);

        // Only Cafe moves, from 0 to 6, the same target state its queued item carries; Hotel keeps
        // 2.
        assertEquals(6, state(cafe));
        assertEquals(2, state(hotel));
        final List<ChangeWorkflowStateQueueItem> queued = queue();
        assertEquals(cafe, queued.get(0).getExpenseDeviceId());
        assertEquals(6, queued.get(0).getTargetState());
        // An item that passed stays ticked after the change, while the one left out is unticked,
        // as the dialog said.
        assertTrue(checkbox(screen, cafe).isChecked());
        assertFalse(checkbox(screen, hotel).isChecked());

        // Done: no checkboxes, the list's own buttons back
        button(screen, "Done").performClick();
        idle();
        assertEquals(View.GONE, checkbox(screen, cafe).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bulk_edit_button).getVisibility());
    }

    @Test
    public void managerMayApproveAndDenyButNotDenyOwnItems() throws Exception {
        // The signed-in user is saved as a manager before the list opens, and the bar then gains
        // Approve and Deny.
        signedIn().setIsManager(true).save();
        // Both items start at state 6; one belongs to the signed-in login, the other to another
        // user.
        final long own = insert(item("Taxi", 6, LOGIN));
        final long bobs = insert(item("Train", 6, "bob@example.com"));
        final ExpenseListActivity screen = openList(null);
        screen.findViewById(R.id.bulk_edit_button).performClick();
        idle();
        assertEquals(List.of("Approve", "Deny", "Submit", "Delete", "Done"), buttons(screen));
        checkbox(screen, own).performClick();
        checkbox(screen, bobs).performClick();

        // Deny is refused for the manager's own item, so 1 of 2 is left out and only the other
        // user's item is queued, moving from 6 to 4.
        button(screen, "Deny").performClick();
        waitFor("the prevalidation dialog", () -> message() != null && message().contains("cannot"));
        assertEquals("1 of the selected items cannot be changed to Denied and were unselected.", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("the queued change", () -> queue().size() == 1);
        assertEquals(4, state(bobs));
        assertEquals(6, state(own));

        // a second pass with nothing selected only says so
        checkbox(screen, bobs).performClick();
        // The click above unticks the other user's item, which stayed ticked after the first pass,
        // so no row is selected when Approve is tapped.
        button(screen, "Approve").performClick();
        waitFor("the no-items dialog", () -> "No items are selected.".equals(message()));
        assertEquals(1, queue().size());
    }

    /**
     * Reads a row's stored workflow state by id, turning any lookup failure into an AssertionError
     * that keeps the cause.
     */
    private int state(long id) {
        try {
            return stored(id).getBusinessWorkflowState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads every row of the change-state queue table in cursor order. The finally block closes
     * the cursor and releases the helper whether reading succeeded or not. A failure to open the
     * database fails the test.
     */
    private List<ChangeWorkflowStateQueueItem> queue() {
        final ChangeWorkflowStateQueueDBHelper db = new ChangeWorkflowStateQueueDBHelper(app);
        Cursor c = null;
        try {
            db.establishDb(false);
            c = db.getAllQueueItems(this);
            final List<ChangeWorkflowStateQueueItem> items = new ArrayList<>();
            while (c.moveToNext()) {
                items.add(ChangeWorkflowStateQueueDBHelper.buildItemFromCursor(c));
            }
            return items;
        } catch (ChangeWorkflowStateQueueDBHelper.EstablishDBException e) {
            throw new AssertionError(e);
        } finally {
            ChangeWorkflowStateQueueDBHelper.safelyCloseCursor(c);
            db.cleanup();
        }
    }

    /**
     * ListView has child views only for rows on screen, so child i is the row at
     * getFirstVisiblePosition() + i; a row scrolled out of view is reported as missing.
     */
    private static CheckBox checkbox(ExpenseListActivity screen, long id) {
        final ListView rows = screen.getListView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getItemIdAtPosition(rows.getFirstVisiblePosition() + i) == id) {
                return rows.getChildAt(i).findViewById(R.id.bulk_edit_checkbox);
            }
        }
        throw new AssertionError("no row " + id);
    }

    /**
     * Fails first if the bar is hidden, then returns each child's label in layout order; every
     * child is cast to Button.
     */
    private static List<String> buttons(ExpenseListActivity screen) {
        final LinearLayout bar = screen.findViewById(R.id.bulk_edit_buttons_container);
        assertEquals(View.VISIBLE, bar.getVisibility());
        final List<String> labels = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            labels.add(((Button) bar.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    /**
     * Returns the first bar child whose label matches exactly, or fails the test.
     */
    private static Button button(ExpenseListActivity screen, String label) {
        final LinearLayout bar = screen.findViewById(R.id.bulk_edit_buttons_container);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (label.equals(((Button) bar.getChildAt(i)).getText().toString())) {
                return (Button) bar.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * Returns null when there is no dialog, the latest one is not showing or it has no message, so
     * waitFor conditions can poll before any dialog appears.
     */
    private static String message() {
        final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
    }
}

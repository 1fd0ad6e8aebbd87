/*
 * Tests of the expense list. One test uses the intent the splash screen builds; the others use
 * startList, the CLEAR_TOP start that Home uses. The insert helpers build each Expense with a
 * fixed date and the given merchant, cents, type, workflow state, server id and receipt status,
 * and store it through AppTestCase. chooseFromContextMenu long-presses a row and clicks a menu
 * entry by title, with positionOf mapping a database id to its row. Effects are read back through
 * latestMessage, startedService, queued and find. The controller field lets a test pause and
 * resume the list to make it filter again.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.admob.android.ads.AdView;
import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.OnDeleteExpenseServerNotificationService;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.model.DeleteQueueItem;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;
import com.syvivo.expense.util.DateStorageHelper;
import com.syvivo.expense.util.DeleteQueueHelper;
import com.syvivo.expense.util.db.DBHelper;
import com.syvivo.expense.util.db.DeleteQueueDBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The expense list as SplashActivity starts it, its totals and filter footer, and the row context
 * menu (edit, delete, copy, make repeating).
 */
public class ExpenseListActivityTest extends AppTestCase {

    /**
     * Set by startList, so that totalAndHiddenCountFollowTheFilter can pause and resume the same
     * list.
     */
    private ActivityController<ExpenseListActivity> controller;

    @Test
    public void startsAsTheStartStartsIt() throws Exception {
        signedIn();
        final long cafe = insert("Cafe", 1250, 0, 0, null, 9); // its receipt could not be read
        // A negative amount of type 4. It is subtracted from the total: 1250 − 300 = 950 cents.
        insert("Salary", -300, 4, 0, null);

        // SplashActivity's intent for a non-subscriber with GPS on
        final Intent intent = new Intent(app, ExpenseListActivity.class)
                .putExtra(ExpenseListActivity.SHOW_SUBSCRIBE_WARNING_DIALOG, true)
                .putExtra(ExpenseListActivity.SHOW_ENABLE_GPS_WARNING_DIALOG, false);
        // setup() runs create, start and resume, so the launch-time screens and the service are
        // started before the assertions.
        final ExpenseListActivity list = Robolectric.buildActivity(ExpenseListActivity.class, intent).setup().get();

        // a fresh launch opens the add chooser on top, then the subscribe note (latest first)
        final Intent upgrade = shadowOf(list).getNextStartedActivity();
        assertEquals(UpgradeInfoActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("startup", upgrade.getStringExtra("Disposition"));
        assertEquals(AddExpenseActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Launching also starts the sync loop service on the application.
        assertEquals(SyncLoopService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the ad bar for a non-subscriber
        final LinearLayout ads = list.findViewById(R.id.ad_container);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);

        // two rows, their total, the user label, nothing hidden
        final ListView listView = list.getListView();
        assertEquals(2, rows(list));
        assertEquals("Total: 9.50 USD", text(list, R.id.total_view));
        assertEquals("User: All", text(list, R.id.expense_list_username_text));
        // Nothing is hidden by the filter, so no footer is added.
        assertEquals(0, listView.getFooterViewsCount());
        // Both rows are visible from the top, so a row's position is also its child index.
        final View row = listView.getChildAt(positionOf(list, cafe));
        assertEquals("(Error reading) Cafe", text(row, R.id.expense_list_item_merchant));
        assertEquals(R.drawable.receipt_sync, shadowOf(
                ((ImageView) row.findViewById(R.id.expence_list_item_icon)).getDrawable()).getCreatedFromResId());

        // the total bar's dialog
        list.findViewById(R.id.total_view).performClick();
        final String totals = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(totals, totals.contains("Amount: 9.50 USD"));
        assertTrue(totals, totals.contains("Items in all: 2"));
        assertTrue(totals, totals.contains("Items shown: 2"));

        // the toolbar
        final int[] buttons = {R.id._new, R.id.graphs, R.id.sort_filter, R.id.options};
        final Class<?>[] screens = {AddExpenseActivity.class, GraphActivity.class, SortFilterActivity.class,
                MainSettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            list.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        }

        // the options menu: upgrade info, and the help and team items it handles
        final RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        // Only menu ids are checked. Items are picked by id because titles are not compared here.
        assertNotNull(menu.findItem(Menu.FIRST + 6));
        assertNotNull(menu.findItem(Menu.FIRST + 13));
        // This item starts the upgrade note with Disposition "menu", where the launch gave
        // "startup".
        list.onOptionsItemSelected(menu.findItem(Menu.FIRST + 7));
        assertEquals("menu", shadowOf(list).getNextStartedActivity().getStringExtra("Disposition"));
        list.onOptionsItemSelected(menu.findItem(Menu.FIRST + 13));
        assertEquals(ManagerActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void totalAndHiddenCountFollowTheFilter() throws Exception {
        // The type filter is saved before the list is built, so the first query already applies
        // it.
        Settings.getInstance(app).setSecondaryFilterType("Regular").save();
        insert("Cafe", 1000, 0, 0, null);
        insert("Taxi", 250, 0, 0, null);
        insert("Salary", -500, 4, 0, null);
        insert("Old", 9900, 0, 1, null); // deleted: hidden by the default state filter

        final ExpenseListActivity list = startList();
        // Only the two regular rows count: 1000 + 250 = 1250 cents, shown as 12.50. Salary and the
        // deleted row make up the "2 hidden".
        assertEquals("Total: 12.50 USD", text(list, R.id.total_view));
        final ListView listView = list.getListView();
        assertEquals(1, listView.getFooterViewsCount());
        assertEquals("2 hidden by filter", text(list, R.id.filter_hint_view));

        list.findViewById(R.id.total_view).performClick();
        final String totals = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // "Items in all" counts every row, the deleted one included. "Items shown" counts only the
        // two that pass the filters.
        assertTrue(totals, totals.contains("Items in all: 4"));
        assertTrue(totals, totals.contains("Items shown: 2"));

        // back from Sort/Filter with the type filter off: the list filters again on resume
        Settings.getInstance(app).setSecondaryFilterType("None").save();
        // Pausing and resuming re-reads the settings. With the type filter off, Salary returns:
        // 1000 + 250 − 500 = 750 cents. Only the deleted row stays hidden.
        controller.pause().resume();
        waitFor("the new total", () -> text(list, R.id.total_view).equals("Total: 7.50 USD"));
        assertEquals("1 hidden by filter", text(list, R.id.filter_hint_view));
    }

    @Test
    public void contextMenuEditsCopiesDeletesAndMakesRepeating() throws Exception {
        // A server id is given so that the delete below has something to report to the server.
        final long id = insert("Cafe", 1250, 0, 0, "S-7");
        final ExpenseListActivity list = startList();

        chooseFromContextMenu(list, 0, "Edit");
        final org.robolectric.shadows.ShadowActivity.IntentForResult edit =
                shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ExpenseEditorActivity.class.getName(), edit.intent.getComponent().getClassName());
        // Edit is started for a result and carries the row's database id as "_id".
        assertEquals(id, edit.intent.getLongExtra("_id", -1));

        chooseFromContextMenu(list, 0, "Make repeating");
        // Make repeating only shows a message dialog here.
        assertEquals(list.getString(R.string.make_repeating_message), latestMessage());

        chooseFromContextMenu(list, 0, "Copy");
        // The copy runs in the background. Its success dialog marks that it is done.
        waitFor("the copy", () -> list.getString(R.string.copy_expense_success_message).equals(latestMessage()));
        // The copy is named with " (copy)", dated today, and keeps the amount. It is added as a
        // second row.
        final Expense copy = find("Cafe (copy)");
        assertEquals(DateStorageHelper.getNowAsLocalStr(), copy.getDate());
        assertEquals(1250, copy.getAmountInCents());
        assertEquals(2, rows(list));

        // delete: soft, and the server is told through the delete queue
        chooseFromContextMenu(list, positionOf(list, id), "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The delete is soft: the row stays in the database in state 1, which the default filter
        // hides. That is why the footer reports one hidden row.
        assertEquals(1, find("Cafe").getBusinessWorkflowState());
        assertEquals(1, rows(list));
        assertEquals("1 hidden by filter", text(list, R.id.filter_hint_view));
        final DeleteQueueItem queued = queued(id);
        // The delete-queue entry keeps the server id "S-7". The notification service is started
        // with that entry's id.
        assertEquals("S-7", queued.getExpenseServerId());
        final Intent notify = startedService(OnDeleteExpenseServerNotificationService.class);
        assertNotNull(notify);
        assertEquals(queued.getId(), notify.getLongExtra(DeleteQueueHelper.ITEM_ID, -1));
    }

    @Test
    public void deleteWithoutServerIdIsOnlyQueued() throws Exception {
        // The row has no server id.
        final long id = insert("Cafe", 1250, 0, 0, null);
        final ExpenseListActivity list = startList();

        chooseFromContextMenu(list, 0, "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, find("Cafe").getBusinessWorkflowState());
        assertEquals(0, rows(list));
        // The row is still soft-deleted and queued, but with a null server id, and no notification
        // service is started.
        assertNull(queued(id).getExpenseServerId());
        assertNull(startedService(OnDeleteExpenseServerNotificationService.class));
    }

    @Test
    public void copyHiddenByTheFilterAndFailedCopyAreReported() throws Exception {
        // the copy starts as a new item, which this filter hides; the submitted original shows
        Settings.getInstance(app).setBusinessForkflowFilterNewStateEnabled(false).save();
        // State 6 is left visible by the filter, while a copy starts in state 0, which this filter
        // hides.
        final long cafe = insert("Cafe", 1250, 0, 6, null);
        final long gone = insert("Taxi", 800, 0, 6, null);
        final ExpenseListActivity list = startList();

        chooseFromContextMenu(list, positionOf(list, cafe), "Copy");
        // Because the filter hides the new copy, the list shows a different message, and the
        // footer counts it as hidden.
        waitFor("the filtered copy", () -> list.getString(R.string.copy_expense_success_message_filtered).equals(latestMessage()));
        assertEquals(0, find("Cafe (copy)").getBusinessWorkflowState());
        assertEquals("1 hidden by filter", text(list, R.id.filter_hint_view));

        // the row was removed from the database after the list was shown
        final DBHelper db = new DBHelper(app);
        db.establishDb(true);
        // The row is deleted directly behind the list's back, while the list still shows it.
        db.deleteExpense(gone);
        db.cleanup();
        // Copying a row whose record is gone shows the error message and stores no copy.
        chooseFromContextMenu(list, positionOf(list, gone), "Copy");
        waitFor("the copy error", () -> list.getString(R.string.copy_expense_error_message).equals(latestMessage()));
        assertNull(find("Taxi (copy)"));
    }

    /** A long press on the row, then the menu entry with that title. */
    private static void chooseFromContextMenu(ExpenseListActivity list, int position, String title) {
        final ListView listView = list.getListView();
        // ListView children are only the rows on screen, so the child index is the position minus
        // the first visible position.
        assertTrue(listView.getChildAt(position - listView.getFirstVisiblePosition()).performLongClick());
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        final android.widget.ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                // idle lets the chosen entry's work finish before the caller checks its effects.
                idle();
                return;
            }
        }
        // Reached when no entry has the title, so a misspelled title fails loudly instead of
        // clicking nothing.
        throw new AssertionError("no menu item " + title);
    }

    private static int positionOf(ExpenseListActivity list, long id) {
        final ListView listView = list.getListView();
        for (int i = 0; i < rows(list); i++) {
            // The adapter's item id is the row's database id, so the expense id can be matched
            // directly.
            if (listView.getItemIdAtPosition(i) == id) {
                return i;
            }
        }
        throw new AssertionError("no row " + id);
    }

    private static int rows(ExpenseListActivity list) {
        return list.getListAdapter().getCount();
    }

    private static String latestMessage() {
        final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when there is no dialog, or when the latest dialog has no message, such as a list
        // menu.
        return d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
    }

    private Intent startedService(Class<?> service) {
        Intent i;
        // Drains the application's started-service queue up to the first match. Services before
        // the match are used up, and later calls cannot see them.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private DeleteQueueItem queued(long expenseId) throws Exception {
        final DeleteQueueDBHelper db = new DeleteQueueDBHelper(app);
        db.establishDb(false);
        try {
            // The connection is opened for this one lookup and closed in finally, even if the
            // lookup throws.
            return db.getDeleteQueueItemByExpenseDeviceId(expenseId);
        } finally {
            db.cleanup();
        }
    }

    /** The list as the toolbar's Home brings it back. */
    private ExpenseListActivity startList() {
        final Intent intent = new Intent(app, ExpenseListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        controller = Robolectric.buildActivity(ExpenseListActivity.class, intent).setup();
        // idle lets the list's initial load finish, so the rows and totals can be read at once.
        idle();
        return controller.get();
    }

    private long insert(String merchant, long cents, int type, int state, String serverId) throws Exception {
        // Receipt status 0 is used for every row that does not need a special receipt state.
        return insert(merchant, cents, type, state, serverId, 0);
    }

    private long insert(String merchant, long cents, int type, int state, String serverId, int receiptStatus)
            throws Exception {
        final Expense e = new Expense();
        e.setReceiptReaderStatus(receiptStatus);
        e.setMerchant(merchant);
        e.setAmountInCents(cents);
        e.setExpenseType(type);
        e.setBusinessWorkflowState(state);
        e.setExpenseIdOnServer(serverId);
        // Every row gets the same date, so a copy is told apart by its date of today.
        e.setDate("2024-03-05");
        return insert(e);
    }
}

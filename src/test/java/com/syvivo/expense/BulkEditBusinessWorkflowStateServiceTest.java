package com.syvivo.expense;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;

import com.syvivo.expense.model.Expense;
import com.syvivo.expense.sandbox.serversync.OneWayServerSync;
import com.syvivo.expense.ui.ShowBulkEditStateResultActivity;
import com.syvivo.expense.util.db.ChangeWorkflowStateQueueDBHelper;
import com.syvivo.expense.util.db.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.State;
import stubserver.StubServer;

/**
 * The queued workflow-state changes sent by the service the sync loop starts, the server's answer
 * per item, and the result screen the notification opens.
 */
public class BulkEditBusinessWorkflowStateServiceTest extends AppTestCase {

    private static final int RESULT_NOTIFICATION = 4100;

    @Test
    public void queuedChangesReachTheServerAndTheNotificationOpensTheResult() throws Exception {
        signedIn();
        final State server = StubServer.state();
        final Expense cafe = onServer("Cafe");
        final Expense hotel = onServer("Hotel");
        server.changeState(id(hotel), 2); // approved on the web before the phone's submit arrives
        queue(cafe, 6);
        queue(hotel, 6);

        runService();
        assertEquals(6, server.expense(id(cafe)).state);
        assertEquals(2, server.expense(id(hotel)).state);
        assertEquals(0, queueSize());

        final ActivityController<ShowBulkEditStateResultActivity> result = openResult();
        assertEquals("1 of 2 expenses changed", text(result, R.id.user_summary_message));
        result.get().findViewById(R.id.view_details_btn).performClick();
        assertEquals("Expense " + id(hotel) + " can not go from Approved to Submitted", text(result, R.id.details).trim());

        // turned, and recreated by the system: the summary stays
        final Configuration landscape = new Configuration(result.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        result.configurationChange(landscape);
        result.recreate();
        assertEquals("1 of 2 expenses changed", text(result, R.id.user_summary_message));
        result.get().findViewById(R.id.ok_btn).performClick();
        assertEquals(true, result.get().isFinishing());
    }

    @Test
    public void itemsWithoutServerIdWaitDeletedOnesAreDroppedAndTheNewestResultOpens() throws Exception {
        signedIn();
        final Expense taxi = onServer("Taxi");
        final Expense gone = onServer("Gone");
        final Expense fresh = local("Fresh"); // not pushed yet: no server id
        queue(taxi, 6);
        queue(gone, 6);
        queue(fresh, 6);
        final DBHelper db = new DBHelper(app);
        db.establishDb(true);
        db.deleteExpense(gone.getId()); // removed from the phone before the change was sent
        db.cleanup();

        runService();
        assertEquals(6, StubServer.state().expense(id(taxi)).state);
        assertEquals(0, StubServer.state().expense(id(gone)).state);
        assertEquals(1, queueSize()); // the item without a server id waits

        // the next pass has pushed it, and the server refuses the change
        push(fresh);
        StubServer.state().changeState(id(fresh), 2);
        runService();
        assertEquals(0, queueSize());
        assertEquals("0 of 1 expenses changed", text(openResult(), R.id.user_summary_message));
    }

    /** Starts the service as the sync loop does and waits until its queue pass has ended. */
    private void runService() throws Exception {
        app.getSystemService(NotificationManager.class).cancelAll();
        final int before = queueSize();
        Robolectric.buildService(BulkEditBusinessWorkflowStateService.class,
                new Intent(app, BulkEditBusinessWorkflowStateService.class)).create().startCommand(0, 1);
        waitFor("the result notification", () -> notification() != null);
        assertEquals(true, queueSize() < before);
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(RESULT_NOTIFICATION);
    }

    /** The screen a tap on the result notification opens. */
    private ActivityController<ShowBulkEditStateResultActivity> openResult() {
        final Intent tapped = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(ShowBulkEditStateResultActivity.class.getName(), tapped.getComponent().getClassName());
        return Robolectric.buildActivity(ShowBulkEditStateResultActivity.class, tapped).setup();
    }

    private Expense local(String merchant) throws Exception {
        final Expense e = new Expense();
        e.setMerchant(merchant);
        e.setAmountInCents(1500);
        e.setDate("2024-03-05");
        e.setId(insert(e));
        return e;
    }

    /** A phone expense the sync loop's push has put on the server. */
    private Expense onServer(String merchant) throws Exception {
        final Expense e = local(merchant);
        push(e);
        return e;
    }

    private void push(Expense e) throws Exception {
        OneWayServerSync.syncExpenseWithServer(app, e, true);
        final DBHelper db = new DBHelper(app);
        db.establishDb(true);
        db.updateExpense(e, null);
        db.cleanup();
        assertEquals(false, e.getExpenseIdOnServer() == null || e.getExpenseIdOnServer().isEmpty());
    }

    /** As the list's bulk edit queues a change. */
    private void queue(Expense e, int state) throws Exception {
        final ChangeWorkflowStateQueueDBHelper db = new ChangeWorkflowStateQueueDBHelper(app);
        db.establishDb(true);
        db.insertQueueItem(new ChangeWorkflowStateQueueDBHelper.InsertData(e.getId(), state));
        db.cleanup();
    }

    private int queueSize() throws Exception {
        final ChangeWorkflowStateQueueDBHelper db = new ChangeWorkflowStateQueueDBHelper(app);
        db.establishDb(false);
        final Cursor c = db.getAllQueueItems(this);
        try {
            return c.getCount();
        } finally {
            c.close();
            db.cleanup();
        }
    }

    private static long id(Expense e) {
        return Long.parseLong(e.getExpenseIdOnServer());
    }

    private static String text(ActivityController<?> screen, int id) {
        return text(screen.get(), id);
    }
}

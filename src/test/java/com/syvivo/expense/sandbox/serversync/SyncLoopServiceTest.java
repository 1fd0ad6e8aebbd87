package com.syvivo.expense.sandbox.serversync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.FallbackDeleteExpenseServerNotificationService;
import com.syvivo.expense.OnDeleteExpenseServerNotificationService;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.Singletons;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.ui.CreateAccountActivity;
import com.syvivo.expense.ui.ExpenseListActivity;
import com.syvivo.expense.util.DateStorageHelper;
import com.syvivo.expense.util.DeleteQueueHelper;
import com.syvivo.expense.util.db.DBHelper;
import com.syvivo.expense.util.db.DeleteQueueDBHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.State;
import stubserver.StubServer;

/**
 * The sync loop as the app runs it: the expense list binds it and asks for its start, and its
 * worker makes real passes against the stand-in server. Another phone of the same account is
 * played with the app's own server calls under another UniqueID.
 */
public class SyncLoopServiceTest extends AppTestCase {

    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3};
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 4, 5};

    private ExpenseListActivity list;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The list as a launch opens it: it binds the loop and starts it; the first pass ends. */
    private void launch() throws Exception {
        list = Robolectric.buildActivity(ExpenseListActivity.class, new Intent(app, ExpenseListActivity.class)).setup().get();
        startLoop();
        waitFor("the first pass", ((ExpenseApplication) app)::isSyncLoopSleeping);
    }

    /** A pass out of turn, as a sent report or a card import asks for one. */
    private void nextPass() throws Exception {
        final ExpenseApplication a = (ExpenseApplication) app;
        a.setOutOfOrderTwoWaySyncRequested(true);
        waitFor("a pass", () -> !a.isOutOfOrderTwoWaySyncRequested() && a.isSyncLoopSleeping());
    }

    private static Expense expense(int type, String merchant, long cents) {
        final Expense e = new Expense();
        e.setExpenseType(type);
        e.setMerchant(merchant);
        e.setAmountInCents(cents);
        e.setDate(DateStorageHelper.getNowAsLocalStr());
        return e;
    }

    private DBHelper db() throws Exception {
        final DBHelper db = new DBHelper(app);
        db.establishDb(true);
        return db;
    }

    /** Stores the expense as the editors do: a new row, or the changed row with a new change time. */
    private long phoneSaves(Expense e) throws Exception {
        final DBHelper db = db();
        try {
            return e.getId() == 0 ? db.insertExpense(e, null) : db.updateExpense(e, null);
        } finally {
            db.cleanup();
        }
    }

    private Expense onPhone(long id) throws Exception {
        return stored(id);
    }

    private Expense onPhone(String serverId) throws Exception {
        final DBHelper db = db();
        try {
            return db.getExpenseByServerId(serverId);
        } finally {
            db.cleanup();
        }
    }

    private static State.Expense onServer(String serverId) {
        return StubServer.state().expense(Long.parseLong(serverId));
    }

    private static File file(byte[] data) throws Exception {
        final File f = File.createTempFile("receipt", ".jpg");
        Files.write(f.toPath(), data);
        return f;
    }

    /** Another phone of the account saves an expense on the server: a new one when serverId is null. */
    private String otherPhoneSaves(String serverId, String merchant, byte[] receipt) throws Exception {
        if (serverId == null) {
            final AddBlankExpenseToServer add = new AddBlankExpenseToServer(app, false);
            add.start();
            serverId = add.getExpenseGUID();
        }
        new EditExpenseOnServer(app, "?UniqueID=android-other&ID=" + serverId + "&ExpenseType=0&Merchant=" + merchant
                + "&Amount=7.5&Date=03/14/2012&Tax1Percent=0&Tax2Percent=0&Tax1Amount=0&Tax2Amount=0", false).start();
        if (receipt != null) {
            new EditExpenseReceiptImageOnServer(app).start(file(receipt).getPath(), serverId);
        }
        return serverId;
    }

    private List<String> rowTexts() {
        final ListView view = list.getListView();
        final List<String> texts = new ArrayList<String>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            texts.add(text(view.getAdapter().getView(i, null, view), R.id.expense_list_item_merchant));
        }
        return texts;
    }

    /** Sets the account's password on the server: the web site changed it, or set it back. */
    private static void serverPassword(String md5) {
        synchronized (StubServer.state()) {
            StubServer.state().account(LOGIN).md5 = md5;
        }
    }

    /** Every type gets a server id and its fields, the receipt goes up, and the list shows the new state. */
    @Test
    public void pushSendsEveryTypeWithItsReceipt() throws Exception {
        signedIn();
        final Expense normal = expense(Expense.TYPE_NORMAL, "Cafe", 1250);
        normal.setImagePath(file(JPEG).getPath());
        normal.setReceiptReaderStatus(Expense.STATUS_SUBMIT_INPROGRESS);
        final long normalId = phoneSaves(normal);
        final Expense mileage = expense(Expense.TYPE_MILEAGE, null, 600);
        mileage.setDistance(12);
        mileage.setMileageRate(0.5);
        final long mileageId = phoneSaves(mileage);
        final Expense time = expense(Expense.TYPE_TIME_TRACKING, "Design", 4000);
        time.setStartedAt(1331712000000L);
        time.setFinishedAt(1331719200000L);
        final long timeId = phoneSaves(time);
        final long incomeId = phoneSaves(expense(Expense.TYPE_INCOME, "Refund", 900));
        launch();

        final long[] ids = {normalId, mileageId, timeId, incomeId};
        final String[] serverTypes = {"0", "2", "3", "4"};
        for (int i = 0; i < ids.length; i++) {
            final Expense e = onPhone(ids[i]);
            assertTrue(e.isSyncedWithServer());
            assertEquals(serverTypes[i], onServer(e.getExpenseIdOnServer()).fields.get("ExpenseType"));
        }
        final State.Expense cafe = onServer(onPhone(normalId).getExpenseIdOnServer());
        assertEquals("Cafe", cafe.fields.get("Vendor"));
        assertEquals("12.5", cafe.fields.get("Amount"));
        assertArrayEquals(JPEG, cafe.image);
        assertEquals("1331712000", onServer(onPhone(timeId).getExpenseIdOnServer()).fields.get("StartTime"));
        final String reading = list.getString(R.string.expense_rr_status_waiting_reader_result_str) + " Cafe";
        waitFor("the list to refresh", () -> rowTexts().contains(reading));
    }

    /** An expense another phone adds, with its receipt, reaches this phone's list. */
    @Test
    public void pullBringsAnotherPhonesExpenseWithItsReceipt() throws Exception {
        signedIn();
        launch();
        final String id = otherPhoneSaves(null, "Taxi", JPEG);
        nextPass();

        final Expense taxi = onPhone(id);
        assertEquals("Taxi", taxi.getMerchant());
        assertEquals(750, taxi.getAmountInCents());
        assertArrayEquals(JPEG, Files.readAllBytes(new File(taxi.getImagePath()).toPath()));
        waitFor("the list to show it", () -> list.getListAdapter().getCount() == 1);
    }

    /** The receipt reader's result comes back to the uploading phone, which offers the report. */
    @Test
    public void receiptReadingComesBackAndTheReportIsOffered() throws Exception {
        signedIn().setAskToEmailExpenseReport(true).save();
        StubServer.state().setReceiptReading(LOGIN, "Hotel", "99.9", "03/14/2012");
        final Expense receipt = expense(Expense.TYPE_NORMAL, null, 0);
        receipt.setImagePath(file(JPEG).getPath());
        receipt.setReceiptReaderStatus(Expense.STATUS_SUBMIT_INPROGRESS);
        final long id = phoneSaves(receipt);
        launch();
        nextPass();

        final Expense read = onPhone(id);
        assertEquals("Hotel", read.getMerchant());
        assertEquals(9990, read.getAmountInCents());
        assertTrue(read.isReadButNotConfirmed());
        waitFor("the report prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && list.getString(R.string.suggest_create_report_message)
                        .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /** The server is told of deletes over https: at once, and from the queue for what was refused or had no server id yet. */
    @Test
    public void deletesReachTheServerAndLeaveTheQueueOnlyOnceAccepted() throws Exception {
        signedIn();
        final long onServerId = phoneSaves(expense(Expense.TYPE_NORMAL, "Cafe", 100));
        launch();
        final String cafeId = onPhone(onServerId).getExpenseIdOnServer();
        final long newId = phoneSaves(expense(Expense.TYPE_NORMAL, "Bus", 200));

        // deleted as the list deletes: the row marked deleted, then the server notified
        final String md5 = StubServer.state().account(LOGIN).md5;
        serverPassword("refused");
        for (long id : new long[] {onServerId, newId}) {
            final Expense e = onPhone(id);
            e.setBusinessWorkflowState(Expense.BUSINESS_WORKFLOW_STATE_DELETED);
            phoneSaves(e);
            DeleteQueueHelper.requestServerNotification(e, app);
        }
        Robolectric.buildIntentService(OnDeleteExpenseServerNotificationService.class,
                lastStarted(OnDeleteExpenseServerNotificationService.class)).create().handleIntent();
        assertEquals(1, queuedWithServerId().size());
        assertEquals(0, onServer(cafeId).state);

        serverPassword(md5);
        nextPass();
        assertEquals(2, queuedWithServerId().size());
        Robolectric.buildIntentService(FallbackDeleteExpenseServerNotificationService.class,
                lastStarted(FallbackDeleteExpenseServerNotificationService.class)).create().handleIntent();
        assertEquals(0, queuedWithServerId().size());
        assertEquals(1, onServer(cafeId).state);
        assertEquals(1, onServer(onPhone(newId).getExpenseIdOnServer()).state);
    }

    private Intent lastStarted(Class<?> service) {
        Intent last = null;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                last = i;
            }
        }
        return last;
    }

    private List<?> queuedWithServerId() throws Exception {
        final DeleteQueueDBHelper queue = new DeleteQueueDBHelper(app);
        queue.establishDb(false);
        try {
            return queue.getAllDeleteQueueItemsWithServerId();
        } finally {
            queue.cleanup();
        }
    }

    /** The provisioning profile lands in the settings: custom fields, vendors, rates, workflow, the team. */
    @Test
    public void profileIsMergedIntoTheSettings() throws Exception {
        signedIn();
        final State.Account account = StubServer.state().account(LOGIN);
        synchronized (StubServer.state()) {
            account.mileageRate = "0.55";
            account.timeRate = "25";
            account.workflowUser = true;
            account.fields.labels[0] = "Project";
            account.fields.options.get(0).addAll(Arrays.asList("P1", "P2"));
            account.fields.options.get(4).addAll(Arrays.asList("Cafe", "Taxi"));
        }
        StubServer.state().addEmployee(LOGIN, "Bob", "Lee", "bob@example.com");
        launch();

        final Settings settings = Singletons.freshSettings();
        assertEquals("Project", settings.getCustomFields().getField(0).getLabel());
        assertEquals(Arrays.asList("", "P1", "P2"), settings.getCustomFields().getField(0).getValues());
        assertEquals(Arrays.asList("Cafe", "Taxi"), settings.getVendors().getValues());
        assertEquals(0.55, settings.getMileageRate(), 1e-9);
        assertEquals(25, settings.getTimeRate(), 1e-9);
        assertTrue(settings.isWorkflowUser());
        assertTrue(settings.isManager());
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("Employees.xml").toPath())).contains("bob@example.com"));
    }

    /** A refused login stops the loop and opens the account screen with the reason. */
    @Test
    public void refusedLoginStopsTheLoopAndOpensTheAccountScreen() throws Exception {
        signedIn();
        serverPassword("changed on the web");
        phoneSaves(expense(Expense.TYPE_NORMAL, "Cafe", 100));
        list = Robolectric.buildActivity(ExpenseListActivity.class, new Intent(app, ExpenseListActivity.class)).setup().get();
        final SyncLoopService service = startLoop();
        waitFor("the loop to stop itself", shadowOf(service)::isStoppedBySelf);
        waitFor("its worker to end", () -> !((ExpenseApplication) app).isSyncLoopRunning());

        assertTrue(StubServer.state().expenses(LOGIN).isEmpty());
        final Intent[] account = new Intent[1];
        waitFor("the account screen", () -> {
            for (Intent i = shadowOf(list).getNextStartedActivity(); i != null; i = shadowOf(list).getNextStartedActivity()) {
                if (CreateAccountActivity.class.getName().equals(i.getComponent().getClassName())) {
                    account[0] = i;
                }
            }
            return account[0] != null;
        });
        final CreateAccountActivity screen = Robolectric.buildActivity(CreateAccountActivity.class, account[0]).setup().get();
        assertEquals(screen.getString(R.string.sync_loop_stopped_credentials_error),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /**
     * Changed on both sides, the newer copy wins: the phone's older change gives way to the
     * server's, and the phone's newer change goes to the server; here that is a split parent whose
     * child a report's push sent before the parent had a server id, and which the child now gets.
     */
    @Test
    public void newerCopyWinsBothWays() throws Exception {
        signedIn();
        final long olderOnPhone = phoneSaves(expense(Expense.TYPE_NORMAL, "Phone", 100));
        final long newerOnPhone = phoneSaves(expense(Expense.TYPE_NORMAL, "Phone", 200));
        final Expense part = expense(Expense.TYPE_NORMAL, "Part", 50);
        part.setParentId(newerOnPhone);
        final long child = phoneSaves(part);
        final DBHelper db = db();
        try {
            new OnDemandOneWaySync(true, false).start(db.getAllExpenses(this), app);
        } finally {
            db.cleanup();
        }
        final String olderId = onPhone(olderOnPhone).getExpenseIdOnServer();
        final String newerId = onPhone(newerOnPhone).getExpenseIdOnServer();
        final String childId = onPhone(child).getExpenseIdOnServer();
        assertEquals("", onServer(childId).fields.get("ParentID"));
        launch();

        otherPhoneSaves(newerId, "Other", null);
        Thread.sleep(1100);
        for (long id : new long[] {olderOnPhone, newerOnPhone}) {
            final Expense e = onPhone(id);
            e.setMerchant("Changed");
            phoneSaves(e);
        }
        Thread.sleep(1000);
        otherPhoneSaves(olderId, "Other", null);
        nextPass();

        assertEquals("Other", onPhone(olderOnPhone).getMerchant());
        assertEquals("Other", onServer(olderId).fields.get("Vendor"));
        assertEquals("Changed", onPhone(newerOnPhone).getMerchant());
        assertEquals("Changed", onServer(newerId).fields.get("Vendor"));
        assertEquals(newerId, onServer(childId).fields.get("ParentID"));
    }

    /** Split children go to the server with the server id their new parent got in the same pass. */
    @Test
    public void splitChildrenCarryTheirParentsServerId() throws Exception {
        signedIn();
        final long parent = phoneSaves(expense(Expense.TYPE_NORMAL, "Hotel", 30000));
        final List<Long> children = new ArrayList<Long>();
        for (String part : new String[] {"Room", "Breakfast"}) {
            final Expense child = expense(Expense.TYPE_NORMAL, part, 15000);
            child.setParentId(parent);
            children.add(phoneSaves(child));
        }
        launch();

        final String parentId = onPhone(parent).getExpenseIdOnServer();
        for (long child : children) {
            assertEquals(parentId, onPhone(child).getParentIdOnServer());
            assertEquals(parentId, onServer(onPhone(child).getExpenseIdOnServer()).fields.get("ParentID"));
        }
    }

    /** A receipt that is not a JPEG is left on the server; the expense itself comes. */
    @Test
    public void receiptThatIsNotAJpegIsLeftOut() throws Exception {
        signedIn();
        launch();
        final String id = otherPhoneSaves(null, "Taxi", PNG);
        nextPass();

        assertEquals("Taxi", onPhone(id).getMerchant());
        assertNull(onPhone(id).getImagePath());
    }

    /** A server error on add-blank holds up only that expense, which goes on the next pass. */
    @Test
    public void failedAddBlankHoldsUpOnlyThatExpense() throws Exception {
        signedIn();
        StubServer.state().failAddBlank(1);
        final long first = phoneSaves(expense(Expense.TYPE_NORMAL, "Cafe", 100));
        final long second = phoneSaves(expense(Expense.TYPE_NORMAL, "Bus", 200));
        launch();
        assertEquals(1, StubServer.state().expenses(LOGIN).size());
        assertTrue(onPhone(first).isSyncedWithServer() != onPhone(second).isSyncedWithServer());

        nextPass();
        assertEquals(2, StubServer.state().expenses(LOGIN).size());
        assertTrue(onPhone(first).isSyncedWithServer() && onPhone(second).isSyncedWithServer());
    }
}

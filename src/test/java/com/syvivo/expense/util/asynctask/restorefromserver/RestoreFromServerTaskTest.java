/*
 * Tests restoring from the server. Three expenses, one with a receipt, are placed on the stub
 * server under the test account, and the restore must bring all of them back to a phone with no
 * stored expenses. The restore is started from the storage settings in one test and from the offer
 * after a subscriber's first sign-in in the other. Both tests find the progress dialog among the
 * shown dialogs and compare the stored items, keyed by merchant or start address, with what was
 * uploaded.
 */
package com.syvivo.expense.util.asynctask.restorefromserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.sandbox.serversync.AddBlankExpenseToServer;
import com.syvivo.expense.sandbox.serversync.EditExpenseOnServer;
import com.syvivo.expense.sandbox.serversync.EditExpenseReceiptImageOnServer;
import com.syvivo.expense.ui.AddExpenseActivity;
import com.syvivo.expense.ui.CreateAccountActivity;
import com.syvivo.expense.ui.ExpenseListActivity;
import com.syvivo.expense.ui.ExpenseStorageSettingsActivity;
import com.syvivo.expense.ui.MainSettingsActivity;
import com.syvivo.expense.ui.SplashActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * Restore from the server: every expense of the account, with its receipt, comes back to an empty
 * phone, from the storage settings and from the offer after a subscriber's first sign-in.
 */
public class RestoreFromServerTaskTest extends AppTestCase {

    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 9, 8, 7};

    @Before
    public void mountStorage() {
        // Runs before each test so the code under test sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The account's expenses as an earlier phone left them on the server: a receipt, a plain one, a trip. */
    private void expensesOnServer() throws Exception {
        // Switches the stored settings to the test account so that the upload calls act for it,
        // and switches the earlier login and password back afterwards. In the sign-in test these
        // start out empty.
        final Settings settings = Settings.getInstance(app);
        final String login = settings.getLogin();
        final String password = settings.getPassword();
        settings.setLogin(LOGIN).setPassword(PASSWORD);
        final String[] queries = {
            "ExpenseType=0&Merchant=Cafe&Amount=12.5&Date=03/14/2012&Tax1Percent=0&Tax2Percent=0&Tax1Amount=0&Tax2Amount=0",
            "ExpenseType=0&Merchant=Bus&Amount=2&Date=03/15/2012&Tax1Percent=0&Tax2Percent=0&Tax1Amount=0&Tax2Amount=0",
            "ExpenseType=2&Amount=6&Date=03/16/2012&MileageDistance=12&MileageReimbursementRate=0.5"
                    + "&StartOdometer=100&EndOdometer=112&StartAddress=Home&EndAddress=Office"};
        for (int i = 0; i < queries.length; i++) {
            // Each expense is added blank, which gives it a GUID on the server, and is then filled
            // in by an edit call carrying the fields. Only the first one gets the receipt bytes.
            final AddBlankExpenseToServer add = new AddBlankExpenseToServer(app, false);
            add.start();
            final String id = add.getExpenseGUID();
            new EditExpenseOnServer(app, "?UniqueID=android-earlier&ID=" + id + "&" + queries[i], false).start();
            if (i == 0) {
                final File receipt = File.createTempFile("receipt", ".jpg");
                Files.write(receipt.toPath(), JPEG);
                new EditExpenseReceiptImageOnServer(app).start(receipt.getPath(), id);
            }
        }
        settings.setLogin(login).setPassword(password);
    }

    /** The phone's expenses by merchant (a trip by its start address). */
    private Map<String, Expense> onPhone() throws Exception {
        // Items are keyed by merchant, or by start address for a mileage item; if two items share
        // a key, the later one replaces the earlier. A size of 3 therefore also shows that the
        // three keys differ.
        final Map<String, Expense> all = new HashMap<String, Expense>();
        for (Expense e : storedItems()) {
            all.put(e.isMileageExpense() ? e.getFromAddress() : e.getMerchant(), e);
        }
        return all;
    }

    private void assertRestored() throws Exception {
        final Map<String, Expense> phone = onPhone();
        assertEquals(3, phone.size());
        // 12.5 is stored as 1250 cents, and the receipt file holds the same bytes that were
        // uploaded.
        assertEquals(1250, phone.get("Cafe").getAmountInCents());
        assertArrayEquals(JPEG, Files.readAllBytes(new File(phone.get("Cafe").getImagePath()).toPath()));
        assertEquals(200, phone.get("Bus").getAmountInCents());
        // The trip's distance is 12, which matches its odometers, 112 − 100.
        assertEquals(12, phone.get("Home").getDistance(), 1e-9);
        assertEquals("Office", phone.get("Home").getToAddress());
        // the details call named this phone, so the server holds nothing more for it to fetch
        assertTrue(StubServer.state().dirty.get(Settings.getInstance(app).getDeviceId()).isEmpty());
    }

    /** The restore's progress view, from the dialog that showed it. */
    private static View progressView() {
        // Looks through every dialog shown so far and returns the root view of the one holding the
        // expense progress bar. It fails if no such dialog was shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.expense_progress) != null) {
                return d.findViewById(R.id.expense_progress).getRootView();
            }
        }
        throw new AssertionError("no progress view was shown");
    }

    /** The storage settings' restore, with its progress view. */
    @Test
    public void restoreFromStorageSettingsBringsBackEveryExpenseWithItsReceipt() throws Exception {
        signedIn();
        expensesOnServer();
        final MainSettingsActivity menu = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        // The settings list item at position 8 starts the storage settings screen, which is then
        // built from that intent.
        menu.getListView().performItemClick(null, 8, 8);
        final ExpenseStorageSettingsActivity storage = Robolectric.buildActivity(ExpenseStorageSettingsActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();

        storage.findViewById(R.id.restore_from_server).performClick();
        // The confirmation must be accepted before the restore runs; the success dialog appears
        // once it is done.
        dialogSaying(storage.getString(R.string.restore_from_server_confirmation_msg))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialogSaying(storage.getString(R.string.restore_from_server_task_success_msg));
        final View progress = progressView();

        // Three expenses were saved, of three, and one receipt was downloaded, the only one
        // uploaded.
        assertEquals("Expenses saved: 3 of 3", text(progress, R.id.expense_progress_label));
        assertEquals("Receipts downloaded: 1 of 1", text(progress, R.id.receipts_progress_label));
        final ProgressBar expenses = (ProgressBar) progress.findViewById(R.id.expense_progress);
        assertEquals(expenses.getMax(), expenses.getProgress());
        assertRestored();
    }

    /** A subscriber's first sign-in on a new phone offers the expenses the server holds. */
    @Test
    public void firstSignInOfASubscriberOffersTheRestore() throws Exception {
        // The account and its subscription exist only on the server, so signing in on this phone
        // is its first sign-in.
        StubServer.state().addAccount(LOGIN, PASSWORD);
        StubServer.state().setSubscriber(LOGIN, true);
        expensesOnServer();
        final CreateAccountActivity account = Robolectric.buildActivity(CreateAccountActivity.class,
                new Intent(app, CreateAccountActivity.class).putExtra(SplashActivity.IN_STARTUP, true)).setup().get();
        ((EditText) account.findViewById(R.id.create_account_login)).setText(LOGIN);
        ((EditText) account.findViewById(R.id.create_account_password_visible)).setText(PASSWORD);
        account.findViewById(R.id.create_account_btn).performClick();
        waitFor("the sign-in", account::isFinishing);

        // The list is built from the intent that sign-in starts, and the add-expense chooser from
        // the intent the list starts. The chooser shows the offer with the server's count, 3.
        final ExpenseListActivity list = Robolectric.buildActivity(ExpenseListActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        final AddExpenseActivity chooser = Robolectric.buildActivity(AddExpenseActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        final AlertDialog offer = dialogSaying(chooser.getString(R.string.dialog_ask_to_restore_from_server_msg, 3));
        // In this dialog the yes text is on the negative button, so that button is the one that
        // starts the restore.
        assertEquals(chooser.getString(R.string.yes), offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialogSaying(chooser.getString(R.string.restore_from_server_task_success_msg));
        final View progress = progressView();

        assertEquals("Expenses saved: 3 of 3", text(progress, R.id.expense_progress_label));
        assertRestored();
    }
}

/*
 * Exercises the expense storage settings screen's Clear, Delete from phone only and bulk
 * phone-server sync actions. Each test opens the screen through the settings list, taps a button
 * and answers the dialogs with press and dialogSaying. It then checks stored rows, files on disk,
 * the next started service or the freshly loaded settings. addExpense, rows and file create and
 * inspect the rows and pictures these actions work on.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.FallbackDeleteExpenseServerNotificationService;
import com.syvivo.expense.R;
import com.syvivo.expense.Singletons;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.db.DBHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class ExpenseStorageSettingsActivityTest extends AppTestCase {

    /** Opened from the settings list's "Expense data" entry. */
    private ExpenseStorageSettingsActivity open() {
        return openFromSettingsList(ExpenseStorageSettingsActivity.class, 8).get();
    }

    /**
     * Inserts a 1250-cent Cafe expense; a null serverId leaves it without a server id, and a null
     * image leaves its image path null.
     */
    private long addExpense(String serverId, File image) throws Exception {
        final Expense e = new Expense();
        e.setAmountInCents(1250);
        e.setMerchant("Cafe");
        e.setExpenseIdOnServer(serverId);
        e.setImagePath(image == null ? null : image.getPath());
        return insert(e);
    }

    /**
     * Counts expense rows with a helper on the application context, releasing it in finally even
     * when the count fails.
     */
    private static int rows() throws Exception {
        final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.establishDb(false);
        try {
            return db.getRealExpenseCount(new Object());
        } finally {
            db.cleanup();
        }
    }

    /**
     * Creates the folder when needed and an empty file inside it, and returns that file.
     */
    private static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        final File f = new File(dir, name);
        new FileOutputStream(f).close();
        return f;
    }

    /** Clear asks first, marks every expense deleted and has the server told about them. */
    @Test
    public void clearMarksAllExpensesDeletedAndNotifiesTheServer() throws Exception {
        signedIn();
        // One expense carries a server id and one does not, to show that Clear treats both alike.
        final long synced = addExpense("77", null);
        final long local = addExpense(null, null);
        final ExpenseStorageSettingsActivity a = open();

        a.findViewById(R.id.clear_expenses).performClick();
        press(dialogSaying(a.getString(R.string.confirm_clear_expenses_dialog_msg)), AlertDialog.BUTTON_POSITIVE);
        dialogSaying(a.getString(R.string.clear_expenses_success_msg));

        // Both rows end at state 1, whether or not they had a server id.
        assertEquals(1, stored(synced).getBusinessWorkflowState());
        assertEquals(1, stored(local).getBusinessWorkflowState());
        final Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FallbackDeleteExpenseServerNotificationService.class.getName(), service.getComponent().getClassName());
    }

    /** With no expenses Clear only says so and changes nothing. */
    @Test
    public void clearWithZeroExpensesOnlySaysSo() throws Exception {
        final ExpenseStorageSettingsActivity a = open();
        a.findViewById(R.id.clear_expenses).performClick();
        dialogSaying(a.getString(R.string.zero_expenses_in_list_to_clear_dialog_msg));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /**
     * Delete from phone only removes the rows and the receipt pictures in the app's own folder,
     * leaves other files alone, and says when there is nothing left to delete.
     */
    @Test
    public void deleteFromPhoneOnlyRemovesRowsAndOwnPictures() throws Exception {
        // External storage is reported mounted before any picture is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One picture sits in the app's image folder and one in a separate folder under the cache
        // dir; only the first may be removed.
        final File own = file(IOUtils.FILE_IMAGES_DIR, "r1.jpg");
        final File foreign = file(new File(RuntimeEnvironment.getApplication().getCacheDir(), "other"), "r2.jpg");
        addExpense("77", own);
        addExpense(null, foreign);
        final ExpenseStorageSettingsActivity a = open();

        a.findViewById(R.id.delete_from_phone_only_btn).performClick();
        press(dialogSaying(a.getString(R.string.delete_from_phone_only_confirmation)), AlertDialog.BUTTON_POSITIVE);
        dialogSaying(a.getString(R.string.delete_from_phone_only_task_success_msg));
        assertEquals(0, rows());
        assertFalse(own.exists());
        assertTrue(foreign.exists());
        // Unlike Clear, deleting from the phone starts no service.
        assertEquals(null, shadowOf(app).getNextStartedService());

        // With all rows gone, a second delete still asks for confirmation and then reports that
        // nothing was left.
        a.findViewById(R.id.delete_from_phone_only_btn).performClick();
        press(dialogSaying(a.getString(R.string.delete_from_phone_only_confirmation)), AlertDialog.BUTTON_POSITIVE);
        dialogSaying(a.getString(R.string.delete_from_phone_only_no_items_to_delete_msg));
    }

    /** The bulk sync entry records the request for the loop. */
    @Test
    public void bulkPhoneServerSyncIsRecorded() throws Exception {
        signedIn();
        final ExpenseStorageSettingsActivity a = open();

        a.findViewById(R.id.bulk_phone_server_sync_btn).performClick();
        // The success dialog is answered with its positive button, and the request flag is then
        // read back from freshly loaded settings.
        press(dialogSaying(a.getString(R.string.bulk_phone_server_sync_success_msg)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Singletons.freshSettings().isBulkPhoneServerSyncRequested());
    }
}

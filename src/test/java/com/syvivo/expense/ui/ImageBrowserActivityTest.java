/*
 * Tests the image browser that the expense editor opens for a receipt picture. The browser lists
 * entries under IOUtils.FILE_IMAGES_DIR, moves into and out of folders, and returns the chosen
 * file as a Uri. The editor then keeps a copy of the picture with the new expense. When external
 * storage cannot be read, the browser shows a dialog and lists nothing. browseFromNewExpense sets
 * the editor field that the later steps use.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;

import com.syvivo.expense.R;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.IOUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A receipt picture picked from storage with the image browser that the expense editor starts.
 */
public class ImageBrowserActivityTest extends EditorTestCase {

    private static final int BROWSE_IMAGE_REQUEST = 2;

    private ExpenseEditorActivity editor;

    /**
     * Opens a new expense from the list and taps the browse button in the latest dialog. It then
     * follows into the browser with request code BROWSE_IMAGE_REQUEST, keeping editor for the
     * result.
     */
    private ImageBrowserActivity browseFromNewExpense() {
        editor = follow(openList(0), ExpenseEditorActivity.class, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.browse_memory_for_receipt_btn).performClick();
        return follow(editor, ImageBrowserActivity.class, BROWSE_IMAGE_REQUEST);
    }

    /**
     * Clicks the list entry whose adapter item equals name, failing the test if no entry matches.
     */
    private static void click(ImageBrowserActivity browser, String name) {
        final ListAdapter entries = browser.getListAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (name.equals(entries.getItem(i))) {
                shadowOf(browser.getListView()).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void pictureIsPickedFromAFolderAndKeptWithTheExpense() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final File folder = new File(IOUtils.FILE_IMAGES_DIR, "scans");
        folder.mkdirs();
        final File picture = new File(folder, "taxi.jpg");
        final byte[] content = {1, 2, 3, 4, 5};
        Files.write(picture.toPath(), content);
        // A text file next to the picture shows that files other than pictures are not listed.
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] {9});
        final ImageBrowserActivity browser = browseFromNewExpense();
        assertEquals(IOUtils.FILE_IMAGES_DIR.toString(), text(browser, R.id.path));

        click(browser, "scans");
        assertEquals(folder.toString(), text(browser, R.id.path));
        // Of the two files in scans only taxi.jpg is listed, so the count is 1.
        assertEquals(1, browser.getListAdapter().getCount());
        browser.findViewById(R.id.to_parent).performClick();
        assertEquals(IOUtils.FILE_IMAGES_DIR.toString(), text(browser, R.id.path));
        click(browser, "scans");
        click(browser, "taxi.jpg");
        assertEquals(View.VISIBLE, browser.findViewById(R.id.image_info_container).getVisibility());
        assertEquals("taxi.jpg", text(browser, R.id.image_filename));
        browser.findViewById(R.id.use_image_btn).performClick();
        assertEquals(Uri.fromFile(picture), shadowOf(browser).getResultIntent().getData());

        finishInto(browser, editor);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.view_receipt_picture_btn).getVisibility());
        type(editor, R.id.merchant, "Taxi");
        editor.onBackPressed();
        // reading receipts is on by default, so the picture is marked for the receipt reader
        assertEquals(Expense.STATUS_MARKED_FOR_UPLOAD, shadowOf(editor).getResultIntent().getIntExtra("ExpenseStatus", -1));
        returnToList(editor);
        waitFor("the row", () -> list.get().getListAdapter().getCount() == 1);
        final File kept = new File(stored(rowId(0)).getImagePath());
        assertEquals(IOUtils.FILE_IMAGES_DIR, kept.getParentFile());
        // The editor keeps a copy with the same bytes directly in the image folder, not the file
        // it picked from scans.
        assertNotEquals(picture, kept);
        assertArrayEquals(content, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void unreadableStorageIsReportedAndNothingIsListed() throws Exception {
        // Storage reported as removed is what makes the browser report it unreadable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        final ImageBrowserActivity browser = browseFromNewExpense();

        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.image_browser_activity_dialog_no_readable_sdcard_msg),
                shadowOf(dialog).getMessage().toString());
        assertEquals(0, browser.getListAdapter().getCount());
    }
}

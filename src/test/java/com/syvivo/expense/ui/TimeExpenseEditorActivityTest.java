/*
 * Tests for the time expense editor, opened from the expense list and opened by sharing a calendar
 * file. Picking a start and a finish sets the total time in the unit chosen in the settings, and
 * the amount is that total times the rate. Saving on back stores the item, whose id is read from
 * SyncLoopService.EDITOR_ITEM_ID, which stays -1 when nothing was saved. The last test runs submit
 * and unsubmit against the stub server, whose state the test changes directly.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.syvivo.expense.R;
import com.syvivo.expense.Singletons;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;
import stubserver.StubServer;

/**
 * The time expense editor as the expense list opens it and as a shared calendar event opens it:
 * start and finish, the total in the settings' unit times the rate, and the workflow actions.
 */
public class TimeExpenseEditorActivityTest extends EditorTestCase {

    /**
     * Request code passed to follow so that it takes the time editor started from the list.
     */
    private static final int TIME_EXPENSE_EDITOR_REQUEST = 5;

    private TimeExpenseEditorActivity openNewTimeExpense() {
        return follow(openList(2), TimeExpenseEditorActivity.class, TIME_EXPENSE_EDITOR_REQUEST);
    }

    /** Picks a local date and time in the editor's picker for that button and presses Set. */
    private static void pick(Activity editor, int button, int year, int month, int day, int hour, int minute) {
        // The button opens an AlertDialog holding both a date picker and a time picker. Set
        // applies the date and time together.
        editor.findViewById(button).performClick();
        final AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date)).updateDate(year, month, day);
        final TimePicker time = picker.findViewById(R.id.time);
        time.setHour(hour);
        time.setMinute(minute);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Builds a local epoch time to compare with what the editor stored. clear() zeroes the seconds
     * and milliseconds, which set() does not touch.
     */
    private static long local(int year, int month, int day, int hour, int minute) {
        final Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * Writes the calendar text to a cache file and builds a text/calendar ACTION_SEND with the
     * file as its stream. The package manager check makes sure the manifest routes this share to
     * the time editor, and only then is the intent aimed at that class.
     */
    private Intent shareCalendarFile(String content) throws Exception {
        final File ics = new File(app.getCacheDir(), "event.ics");
        Files.write(ics.toPath(), content.getBytes(StandardCharsets.UTF_8));
        final Intent share = new Intent(Intent.ACTION_SEND).setType("text/calendar")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(ics));
        // the system hands the share to the activity whose manifest filter takes it
        final ResolveInfo target = app.getPackageManager().resolveActivity(share, 0);
        assertEquals(TimeExpenseEditorActivity.class.getName(), target.activityInfo.name);
        return share.setClassName(app, target.activityInfo.name);
    }

    @Test
    public void pickedStartAndFinishGiveTheTotalAndTheAmount() throws Exception {
        signedIn().setTimeRate(20).setTimeMeasure(0).save();
        final TimeExpenseEditorActivity editor = openNewTimeExpense();
        // a new item runs from now for an hour
        assertEquals("Rate per hour", text(editor, R.id.rate_label));
        assertEquals("Total time (hours)", text(editor, R.id.total_time_label));
        // A new item spans one hour, so the total is 1 and at rate 20 the amount is 20.00.
        assertEquals("1", text(editor, R.id.total_time));
        assertEquals("20.00", text(editor, R.id.amount));

        pick(editor, R.id.pick_start_date_button, 2024, Calendar.MARCH, 5, 9, 0);
        pick(editor, R.id.pick_finish_date_button, 2024, Calendar.MARCH, 5, 11, 30);
        // 9:00 to 11:30 is 2.5 hours, and 2.5 × 20 = 50.00.
        assertEquals("2.5", text(editor, R.id.total_time));
        assertEquals("50.00", text(editor, R.id.amount));
        type(editor, R.id.rate, "30");
        // Changing the rate recomputes the amount: 2.5 × 30 = 75.00.
        assertEquals("75.00", text(editor, R.id.amount));
        type(editor, R.id.name, "Workshop");
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // SyncLoopService.EDITOR_ITEM_ID holds the id of the item the editor just saved.
        final Expense saved = stored(SyncLoopService.EDITOR_ITEM_ID.get());
        assertEquals(2, saved.getExpenseType());
        assertEquals(local(2024, Calendar.MARCH, 5, 9, 0), saved.getStartedAt());
        assertEquals(local(2024, Calendar.MARCH, 5, 11, 30), saved.getFinishedAt());
        assertEquals(2.5, saved.getTimeTotal(), 0);
        assertEquals(30, saved.getTimeRate(), 0);
        assertEquals(75, saved.getAmount(), 0);
        assertEquals("Workshop", saved.getMerchant());
        // the rate typed becomes the default
        assertEquals(30, Singletons.freshSettings().getTimeRate(), 0);
    }

    @Test
    public void aFinishBeforeTheStartIsRefused() throws Exception {
        signedIn().setTimeRate(20).save();
        final TimeExpenseEditorActivity editor = openNewTimeExpense();
        pick(editor, R.id.pick_start_date_button, 2024, Calendar.MARCH, 5, 9, 0);
        pick(editor, R.id.pick_finish_date_button, 2024, Calendar.MARCH, 5, 11, 0);

        // A finish at 8:00, before the 9:00 start, brings up the invalid-finish dialog. The total
        // stays at 2, from the earlier 9:00 to 11:00.
        pick(editor, R.id.pick_finish_date_button, 2024, Calendar.MARCH, 5, 8, 0);
        assertEquals(editor.getString(R.string.invalid_finish_time_msg),
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        assertEquals("2", text(editor, R.id.total_time));

        // Back does not close the editor; it shows the invalid-dates dialog, and the item id stays
        // -1 because nothing is saved.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.invalid_dates_dialog_msg),
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        assertEquals(-1L, SyncLoopService.EDITOR_ITEM_ID.get());
    }

    @Test
    public void aSharedCalendarEventFillsANewTimeExpense() throws Exception {
        signedIn().setTimeRate(20).setTimeMeasure(0).save();
        // The description uses iCalendar line folding: CRLF followed by a space continues the
        // line. Unfolding removes the break and that one space, which gives "the rollout". The
        // LANGUAGE parameter is not part of the value.
        final Intent share = shareCalendarFile("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\n"
                + "DTSTART:20240305T090000Z\r\nDTEND:20240305T113000Z\r\n"
                + "DESCRIPTION;LANGUAGE=en:Planning at 9:00 the\r\n  rollout\r\nSUMMARY:Client workshop\r\n"
                + "END:VEVENT\r\nEND:VCALENDAR\r\n");
        final TimeExpenseEditorActivity editor = Robolectric.buildActivity(TimeExpenseEditorActivity.class, share)
                .setup().get();
        assertEquals("Client workshop", text(editor, R.id.name));
        assertEquals("Planning at 9:00 the rollout", text(editor, R.id.description));
        // 09:00Z to 11:30Z is 2.5 hours, which at rate 20 gives 50.00.
        assertEquals("2.5", text(editor, R.id.total_time));
        assertEquals("50.00", text(editor, R.id.amount));

        editor.onBackPressed();
        final Expense saved = stored(SyncLoopService.EDITOR_ITEM_ID.get());
        assertEquals(1709629200000L, saved.getStartedAt()); // 2024-03-05 09:00 UTC
        assertEquals(1709638200000L, saved.getFinishedAt());
        assertEquals("Client workshop", saved.getMerchant());
    }

    @Test
    public void aCalendarFileThatCannotBeParsedShowsTheFailureAndCloses() throws Exception {
        signedIn();
        // The calendar has no VEVENT, so parsing fails.
        final Intent share = shareCalendarFile("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nEND:VCALENDAR\r\n");
        // Only create() is run; the editor is already finishing, with the parser's message in a
        // toast, and it has saved no item.
        final TimeExpenseEditorActivity editor = Robolectric.buildActivity(TimeExpenseEditorActivity.class, share)
                .create().get();
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.import_calendar_event_failure_msg, "event start tag not found"),
                ShadowToast.getTextOfLatestToast());
        assertEquals(-1L, SyncLoopService.EDITOR_ITEM_ID.get());
    }

    /** Submitted (the item added on the server first), approved on the web, then unsubmit is refused. */
    @Test
    public void workflowChangesGoThroughTheServerAndItsRefusalIsShown() throws Exception {
        signedIn().setTimeRate(20).save();
        final TimeExpenseEditorActivity editor = openNewTimeExpense();
        type(editor, R.id.name, "Audit");
        final LinearLayout actions = editor.findViewById(R.id.workflow_buttons_layout);
        // The first workflow button submits. The item is added on the server first and then
        // changed there, and the editor closes after the server answers.
        actions.getChildAt(0).performClick(); // Submit
        waitFor("the editor to close", editor::isFinishing);
        final State server = StubServer.state();
        final List<State.Expense> onServer = server.expenses(LOGIN);
        assertEquals(1, onServer.size());
        // The server and the phone both record workflow state 6 for the submitted item.
        assertEquals(6, onServer.get(0).state);
        assertEquals("Audit", onServer.get(0).fields.get("Vendor"));
        final long id = SyncLoopService.EDITOR_ITEM_ID.get();
        assertEquals(6, stored(id).getBusinessWorkflowState());
        // The phone keeps the server's id for the item, and later workflow calls need it.
        assertEquals(String.valueOf(onServer.get(0).id), stored(id).getExpenseIdOnServer());
        returnToList(editor);

        // The test changes the state on the server directly, so the reopened editor shows the
        // workflow for state 2.
        server.changeState(onServer.get(0).id, 2); // approved on the web
        waitFor("the row", () -> list.get().getListAdapter().getCount() > 0);
        list.get().getListView().performItemClick(null, 0, rowId(0));
        final TimeExpenseEditorActivity again = follow(list.get(), TimeExpenseEditorActivity.class,
                TIME_EXPENSE_EDITOR_REQUEST);
        // In this state the first child of the workflow layout is a WebView. Following its link
        // through the WebViewClient sends the unsubmit.
        final WebView links = (WebView) ((LinearLayout) again.findViewById(R.id.workflow_buttons_layout)).getChildAt(0);
        shadowOf(links).getWebViewClient().shouldOverrideUrlLoading(links, "http://0"); // Unsubmit
        // The wait only ends on a toast that starts with "Expense", so an older toast cannot end
        // it.
        waitFor("the server's answer", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Expense"));
        assertEquals("Expense " + onServer.get(0).id + " can not go from Approved to New", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        // Because the server refused the change, the editor stays open and the local state is
        // still 6.
        assertEquals(6, stored(id).getBusinessWorkflowState());
    }
}

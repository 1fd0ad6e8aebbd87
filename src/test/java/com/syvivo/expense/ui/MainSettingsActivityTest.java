/*
 * Checks the settings menu. Each list entry is chosen in turn, and the screen, popup or e-mail
 * chooser it starts is checked, followed by the four toolbar buttons. A second test pauses the
 * screen with a state save while the support e-mail is being prepared. It checks that the task
 * runs again once after the resume, and not on every later resume.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainSettingsActivityTest extends AppTestCase {

    /**
     * Kept so the second test can drive pause, state save and resume on the same activity
     * instance.
     */
    private ActivityController<MainSettingsActivity> controller;

    /** Opened as the toolbar's Options button of the other screens opens it. */
    private MainSettingsActivity open() {
        controller = Robolectric.buildActivity(MainSettingsActivity.class,
                new Intent(app, MainSettingsActivity.class)).setup();
        return controller.get();
    }

    /**
     * Builds the row view from the adapter and clicks it with its position and id, as a tap on
     * that row would.
     */
    private static void choose(MainSettingsActivity a, int position) {
        final ListView list = a.getListView();
        final ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    private static String target(Intent i) {
        return i.getComponent().getClassName();
    }

    /** Each entry does what its choice type says; the toolbar leads to the other screens. */
    @Test
    public void eachEntryAndToolbarButtonOpensItsScreen() throws Exception {
        signedIn();
        final MainSettingsActivity a = open();
        // Eleven entries: positions 0 to 9 are covered by the screens array below, and position 10
        // is the support e-mail.
        assertEquals(11, a.getListAdapter().getCount());

        choose(a, 0);
        assertTrue(latestAlertMessage().startsWith(a.getString(R.string.about_popup_message) + " "));
        // Positions 0 and 7 are null because they show popups instead of starting a screen; both
        // are checked separately.
        final Class<?>[] screens = {null, CreateAccountActivity.class, MileageSettingsActivity.class,
                TimeExpenseSettingsActivity.class, CurrencySettingsActivity.class, CustomFieldsSettingsActivity.class,
                CreditCardSyncSettingsActivity.class, null, ExpenseStorageSettingsActivity.class,
                GeneralSettingsActivity.class};
        for (int i = 1; i < screens.length; i++) {
            if (screens[i] != null) {
                choose(a, i);
                // getNextStartedActivity removes the intent from the queue, so each check sees
                // only the start caused by the entry just chosen.
                assertEquals("entry " + i, screens[i].getName(), target(shadowOf(a).getNextStartedActivity()));
            }
        }
        choose(a, 7);
        assertEquals(a.getString(R.string.quickbooks_popup), latestAlertMessage());

        choose(a, 10);
        // The mail intent is started only after some work, so the test polls with peek, which
        // leaves the intent in place for the next line.
        waitFor("the support e-mail chooser", () -> shadowOf(a).peekNextStartedActivity() != null);
        final Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body's filter line is the list's filter hint formatted with two zero counts.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nFilter state: "
                + a.getString(R.string.expense_list_filter_hint, 0, 0) + "\n"));

        a.findViewById(R.id.home).performClick();
        final Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(ExpenseListActivity.class.getName(), target(home));
        // Home must bring the existing list forward with CLEAR_TOP instead of stacking another
        // copy.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        a.findViewById(R.id._new).performClick();
        assertEquals(AddExpenseActivity.class.getName(), target(shadowOf(a).getNextStartedActivity()));
        a.findViewById(R.id.graphs).performClick();
        assertEquals(GraphActivity.class.getName(), target(shadowOf(a).getNextStartedActivity()));
        a.findViewById(R.id.sort_filter).performClick();
        assertEquals(SortFilterActivity.class.getName(), target(shadowOf(a).getNextStartedActivity()));
    }

    /**
     * A support e-mail interrupted by a state save is started again once on the next resume; the
     * resume after its chooser (no new save) must not start it a third time.
     */
    @Test
    public void interruptedSupportMailRestartsOnlyOnce() throws Exception {
        final MainSettingsActivity a = open();
        choose(a, 10);
        controller.pause().saveInstanceState(new Bundle()).resume();
        // Resuming after a saved state shows a dialog again, which is the sign that the
        // interrupted mail task restarted.
        final Dialog restarted = ShadowDialog.getLatestDialog();
        assertTrue("the interrupted task starts again", restarted.isShowing());
        waitFor("the support e-mail chooser", () -> !restarted.isShowing() && shadowOf(a).peekNextStartedActivity() != null);
        shadowOf(a).getNextStartedActivity();

        controller.pause().resume();
        final Dialog latest = ShadowDialog.getLatestDialog();
        // After a pause and resume with no new save, either no new dialog was created or the
        // newest one is not showing, so the task did not run a third time.
        assertTrue("started again on a plain resume", latest == restarted || !latest.isShowing());
    }
}

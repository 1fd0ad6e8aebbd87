/*
 * Drives the list and the Sort/Filter screen as two Robolectric controllers held in fields.
 * openSortFilter clicks the list's button, stops the list and builds the screen from the intent it
 * started. home presses the screen's Home, destroys the screen and rebuilds the list from the
 * intent that Home started. The tests insert expenses, change spinners, checkboxes and date
 * pickers, go back, and check the row ids, the total and the hidden-count hint. A report started
 * offline from the screen must leave that screen open.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.model.Expense;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Sort/Filter screen as the list's toolbar opens it; its choices reach the list when the user
 * goes back, by the toolbar's Home or by Back.
 */
public class SortFilterActivityTest extends AppTestCase {

    /** The sort keys, and per row its value for each; no key orders the rows as another key or its reverse. */
    private static final List<String> KEYS = Arrays.asList("Amount", "Merchant", "Date", "Field1", "Field2",
            "Field3", "Field4", "Field5", "Field6", "Description");
    /**
     * Amounts are the row number in units, 1 to 4, and all dates are ISO strings in one month, so
     * comparing these strings as text gives the same order as comparing their values.
     */
    private static final String[][] ROWS = {
            {"1", "B", "2024-03-02", "A", "A", "A", "A", "A", "B", "C"},
            {"2", "A", "2024-03-03", "B", "C", "D", "C", "D", "A", "A"},
            {"3", "D", "2024-03-01", "D", "B", "B", "D", "C", "C", "B"},
            {"4", "C", "2024-03-04", "C", "D", "C", "B", "B", "D", "D"}};

    /**
     * Only one list and one screen controller are kept; showList destroys the old list before
     * replacing this one.
     */
    private ActivityController<ExpenseListActivity> list;
    private ActivityController<SortFilterActivity> screen;

    @Test
    public void sortsTheListByEachOfferedSortBothWays() throws Exception {
        final long[] ids = new long[ROWS.length];
        for (int r = 0; r < ROWS.length; r++) {
            // The amount is the first column times 100 cents; type and workflow state are 0, and
            // custom field 1 starts null until the loop below sets it.
            final Expense e = expense(ROWS[r][1], Integer.parseInt(ROWS[r][0]) * 100, 0, ROWS[r][2], 0, null);
            for (int f = 1; f <= 6; f++) {
                // The six custom-field setters are called by reflection, with fields 1 to 6 taking
                // columns 3 to 8.
                Expense.class.getMethod("setCustomField" + f + "Value", String.class).invoke(e, ROWS[r][2 + f]);
            }
            e.setDescription(ROWS[r][9]);
            ids[r] = insert(e);
        }
        showList(new Intent(app, ExpenseListActivity.class));

        final Set<String> sorts = new HashSet<>();
        // The screen is reopened on each pass, since home() closes it; the loop ends when i
        // reaches the spinner's count, so each offered sort is tried once.
        for (int i = 0; ; i++) {
            final Spinner spinner = openSortFilter().findViewById(R.id.sort_spinner);
            if (i == spinner.getCount()) {
                break;
            }
            spinner.setSelection(i);
            idle();
            home();

            final String sort = Settings.getInstance(app).getSortingType();
            sorts.add(sort);
            // The key name is taken from index 3 up to the first " (", and the suffix gives the
            // direction: "(A-Z)" or "(0-9)" means ascending, anything else descending.
            final int key = KEYS.indexOf(sort.substring(3, sort.indexOf(" (")));
            final boolean ascending = sort.endsWith("(A-Z)") || sort.endsWith("(0-9)");
            final List<Long> expected = new ArrayList<>();
            final Integer[] order = {0, 1, 2, 3};
            // Row indices are sorted by the key's column; for Date the dates 03-02, 03-03, 03-01
            // and 03-04 give rows 2, 0, 1, 3.
            Arrays.sort(order, Comparator.comparing((Integer r) -> ROWS[r][key]));
            for (int r : order) {
                // Ascending appends each id while descending inserts at the front, so descending
                // Date expects the ids of rows 3, 1, 0, 2.
                expected.add(ascending ? expected.size() : 0, ids[r]);
            }
            assertEquals(sort, expected, rowIds());
        }
        // every key of the list's query both ways
        assertEquals(2 * KEYS.size(), sorts.size());
    }

    @Test
    public void filtersTheListByTimeRangeTypeCustomFieldAndState() throws Exception {
        // The dates are relative to today: lastMonth is the first day of the previous month, and
        // before is the last day of the month ahead of that.
        final LocalDate today = LocalDate.now();
        final LocalDate lastMonth = today.withDayOfMonth(1).minusMonths(1);
        final LocalDate before = lastMonth.minusDays(1);
        // The six rows differ by type (third argument), workflow state (fifth argument) and custom
        // field 1, so each filter step drops a known set.
        insert(expense("Cafe", 1000, 0, today.toString(), 0, "Meals"));
        insert(expense("Drive", 2000, 1, lastMonth.toString(), 0, ""));
        final long train = insert(expense("Train", 500, 0, lastMonth.toString(), 6, "Travel"));
        insert(expense("Salary", -300, 4, lastMonth.plusMonths(1).minusDays(1).toString(), 0, ""));
        final long taxi = insert(expense("Taxi", 700, 0, lastMonth.toString(), 1, "Travel"));
        final long hotel = insert(expense("Hotel", 400, 0, before.toString(), 2, "Travel"));
        showList(new Intent(app, ExpenseListActivity.class));

        // last month, regular expenses; deleted ones stay hidden by default
        SortFilterActivity s = openSortFilter();
        select(s, R.id.time_range_spinner, 5);
        select(s, R.id.secondary_filter_spinner, 3);
        home();
        // Of the six inserted expenses only Train, at 500 cents, remains, so five are counted as
        // hidden.
        assertShown("Total: 5.00 USD", "5 hidden by filter", train);

        // by the first custom field's value, new items off and deleted ones on
        s = openSortFilter();
        select(s, R.id.secondary_filter_spinner, 5);
        assertEquals(View.VISIBLE, s.findViewById(R.id.custom_field1_area).getVisibility());
        select(s, R.id.filter_custom_field1_values, 1);
        s.findViewById(R.id.business_workflow_new_checkbox).performClick();
        s.findViewById(R.id.business_workflow_deleted_checkbox).performClick();
        home();
        // Train and Taxi remain, 500 plus 700 cents giving 12.00, and four of the six are hidden.
        assertShown("Total: 12.00 USD", "4 hidden by filter", train, taxi);

        // custom dates: from and to the same day, then Back
        s = openSortFilter();
        select(s, R.id.time_range_spinner, 7);
        assertEquals(View.VISIBLE, s.findViewById(R.id.filter_custom_date_view).getVisibility());
        pickDate(s, R.id.filter_date_from_button, before);
        pickDate(s, R.id.filter_date_to_button, before);
        // Back starts no new list, so the stopped list is restarted instead; its old cursor is
        // kept so the wait below can tell when it has been replaced.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        final CursorAdapter rows = (CursorAdapter) list.get().getListAdapter();
        final Cursor old = rows.getCursor();
        list.restart().resume();
        waitFor("the list to filter again", () -> rows.getCursor() != old);
        // Only Hotel, at 400 cents, falls on the picked day.
        assertShown("Total: 4.00 USD", "5 hidden by filter", hotel);
    }

    /** A report that fails keeps the screen open, its own tab on and Reports ready for another try. */
    @Test
    public void aFailedReportLeavesReportsReadyForAnotherTry() throws Exception {
        signedIn();
        showList(new Intent(app, ExpenseListActivity.class));
        final SortFilterActivity s = openSortFilter();
        offline();
        final HighlightButton reports = s.findViewById(R.id.reports);
        reports.performClick();
        dialogSaying(null);

        // After the failure dialog the screen must still be open, Reports enabled, and the
        // Sort/Filter button still marked pressed.
        assertFalse(s.isFinishing());
        assertTrue(reports.isEnabled());
        assertTrue(((HighlightButton) s.findViewById(R.id.sort_filter)).isButtonPressed);
    }

    /**
     * Rows are compared as a set and then by count, so their order does not matter but a duplicate
     * id fails; the list must also have exactly one footer.
     */
    private void assertShown(String total, String hint, Long... ids) {
        assertEquals(new HashSet<>(Arrays.asList(ids)), new HashSet<>(rowIds()));
        assertEquals(ids.length, rowIds().size());
        assertEquals(total, ((TextView) list.get().findViewById(R.id.total_view)).getText().toString());
        assertEquals(hint, ((TextView) list.get().findViewById(R.id.filter_hint_view)).getText().toString());
        assertEquals(1, list.get().getListView().getFooterViewsCount());
    }

    private static void select(SortFilterActivity s, int spinner, int position) {
        ((Spinner) s.findViewById(spinner)).setSelection(position);
        // idle lets the spinner's selection callback run before the next step reads the screen.
        idle();
    }

    private static void pickDate(SortFilterActivity s, int button, LocalDate day) {
        s.findViewById(button).performClick();
        final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so the month value is lowered by one before
        // updateDate, and the positive button then confirms the date.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The list as an intent starts it, once the one before is gone. */
    private void showList(Intent intent) {
        if (list != null) {
            list.destroy();
        }
        list = Robolectric.buildActivity(ExpenseListActivity.class, intent).setup();
        idle();
    }

    /** Sort/Filter as the list's toolbar opens it. */
    private SortFilterActivity openSortFilter() {
        list.get().findViewById(R.id.sort_filter).performClick();
        final Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(SortFilterActivity.class.getName(), intent.getComponent().getClassName());
        // The list is paused and stopped as the system would do when a screen covers it, so a
        // later restart or rebuild follows a real lifecycle.
        list.pause().stop();
        screen = Robolectric.buildActivity(SortFilterActivity.class, intent).setup();
        idle();
        return screen.get();
    }

    /** The screen's Home: the list comes back on a cleared stack, filtered and sorted anew. */
    private void home() {
        screen.get().findViewById(R.id.home).performClick();
        final Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        // Home must carry FLAG_ACTIVITY_CLEAR_TOP; the screen is then destroyed and a new list is
        // built from that same intent.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        screen.pause().stop().destroy();
        showList(intent);
    }

    private List<Long> rowIds() {
        final ListView view = list.get().getListView();
        final List<Long> ids = new ArrayList<>();
        // Ids are read from the ListView by position, counting only up to the adapter's row count.
        for (int i = 0; i < list.get().getListAdapter().getCount(); i++) {
            ids.add(view.getItemIdAtPosition(i));
        }
        return ids;
    }

    private static Expense expense(String merchant, long cents, int type, String date, int state, String cf1) {
        final Expense e = new Expense();
        e.setMerchant(merchant);
        e.setAmountInCents(cents);
        e.setExpenseType(type);
        e.setDate(date);
        e.setBusinessWorkflowState(state);
        e.setCustomField1Value(cf1);
        return e;
    }
}

/*
 * Adds a team on the stub server and syncs the profile so the app treats the signed-in user as a
 * manager. It then inserts expenses for two employees, for the user and for no one. The test opens
 * the team screen from the list, checks names, e-mails and pending counts, and tries each way of
 * choosing whose expenses to show, reading the list after each return. The two helpers open the
 * team screen from the list's recorded intent and collect the list's merchants once it has
 * reloaded.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.sandbox.serversync.CustomFieldsSynchronizer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/**
 * The manager's team, as the provisioning profile lists it, with each employee's count of
 * expenses pending approval; a pick chooses whose expenses the list shows.
 */
public class ManagerActivityTest extends EditorTestCase {

    @Test
    public void teamShowsPendingCountsAndAPickChoosesWhoseExpensesTheListShows() throws Exception {
        signedIn();
        StubServer.state().addEmployee(LOGIN, "Bob", "Stone", "bob@example.com");
        StubServer.state().addEmployee(LOGIN, "Cy", "Hale", "cy@example.com");
        CustomFieldsSynchronizer.perform(app, true); // the sync loop fetches the profile
        assertTrue(Settings.getInstance(app).isManager());
        // Bob gets two items made with 6 and one with 0, and Cy one with 6. The counts checked
        // below, 2 and 1, follow only the items made with 6.
        insert(item("Train", 6, "bob@example.com"));
        insert(item("Hotel", 6, "bob@example.com"));
        insert(item("Taxi", 0, "bob@example.com"));
        insert(item("Lunch", 6, "cy@example.com"));
        // Cafe belongs to the signed-in user and Kiosk to no one, so neither counts for an
        // employee.
        insert(item("Cafe", 6, LOGIN));
        insert(item("Kiosk", 0, null));
        final ExpenseListActivity screen = openList(null);
        assertEquals(6, screen.getListAdapter().getCount());

        final ManagerActivity team = openTeam(screen);
        final ListView employees = team.findViewById(R.id.employee_list);
        // Two rows: only the added employees are listed, not the manager.
        assertEquals(2, employees.getCount());
        final View bob = employees.getAdapter().getView(0, null, employees);
        assertEquals("Bob Stone", text(bob, R.id.employee_name));
        assertEquals("bob@example.com", text(bob, R.id.employee_email));
        assertEquals("2", text(bob, R.id.employee_pending_approval_count_label));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.employee_pending_approval_count_label).getVisibility());
        assertEquals("1", text(employees.getAdapter().getView(1, null, employees),
                R.id.employee_pending_approval_count_label));

        employees.performItemClick(bob, 0, 0);
        assertEquals(List.of("Hotel", "Taxi", "Train"), backOnTheList(team));
        assertEquals("User: bob@example.com", text(screen, R.id.expense_list_username_text));

        // Each button closes the team screen. The list then shows only the user's own items, only
        // the employees' items, or all six.
        openTeam(screen).findViewById(R.id.show_my_exp_btn).performClick();
        assertEquals(List.of("Cafe", "Kiosk"), backOnTheList(team));
        openTeam(screen).findViewById(R.id.show_employee_exp_btn).performClick();
        assertEquals(List.of("Hotel", "Lunch", "Taxi", "Train"), backOnTheList(team));
        openTeam(screen).findViewById(R.id.show_all_exp_btn).performClick();
        assertEquals(6, backOnTheList(team).size());
        assertEquals("User: All", text(screen, R.id.expense_list_username_text));
    }

    private ManagerActivity openTeam(ExpenseListActivity screen) {
        screen.findViewById(R.id.team_button).performClick();
        final Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ManagerActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not launch the next activity itself, so the recorded intent is used to
        // build and set up the team screen.
        return Robolectric.buildActivity(ManagerActivity.class, next).setup().get();
    }

    /** The team screen has closed; the list resumes and shows these merchants, sorted. */
    private List<String> backOnTheList(ManagerActivity team) throws Exception {
        assertTrue(team.isFinishing());
        final Cursor before = ((CursorAdapter) list.get().getListAdapter()).getCursor();
        list.pause().resume();
        // The list queries again on resume. Waiting for a cursor different from the one held
        // before ensures the rows read are the newly filtered ones.
        waitFor("the filtered list", () -> ((CursorAdapter) list.get().getListAdapter()).getCursor() != before);
        final List<String> merchants = new ArrayList<>();
        for (int i = 0; i < list.get().getListAdapter().getCount(); i++) {
            merchants.add(rowText(i, R.id.expense_list_item_merchant));
        }
        // Sorted so the check does not depend on the list's row order.
        merchants.sort(null);
        return merchants;
    }
}

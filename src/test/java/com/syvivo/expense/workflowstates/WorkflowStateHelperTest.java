/*
 * Checks which workflow changes WorkflowStateHelper offers for an expense, given its numeric
 * state, who filed it and whether the user is a manager. Each case goes through offered(), which
 * turns every returned Transition into its action's UI name plus target state, such as "Submit 6",
 * so one list comparison also fixes their order. isValidTransition is then checked on Expense
 * objects built by item().
 */
package com.syvivo.expense.workflowstates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.Settings;
import com.syvivo.expense.model.Expense;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The workflow changes offered for an item, by its state, its filer and whether the user is a manager. */
public class WorkflowStateHelperTest extends AppTestCase {

    private static final String BOB = "bob@example.com";

    @Test
    public void aUserSubmitsDeletesUndeletesAndUnsubmits() throws Exception {
        final Settings user = signedIn();
        assertEquals(List.of("Submit 6", "Delete 1"), offered(user, 0, null));
        assertEquals(List.of("Undelete 0"), offered(user, 1, LOGIN));
        assertEquals(List.of("Submit 6"), offered(user, 4, LOGIN)); // own denied item: resubmit
        // The same state filed by someone else offers only Unsubmit, so resubmitting depends on
        // the filer being LOGIN.
        assertEquals(List.of("Unsubmit 0"), offered(user, 4, BOB));
        assertEquals(List.of("Unsubmit 0"), offered(user, 6, LOGIN));
        for (int closed : new int[] {2, 3, 5}) {
            assertEquals(List.of(), offered(user, closed, LOGIN));
        }
        assertTrue(WorkflowStateHelper.isValidTransition(item(6, BOB), user, 0));
        // From state 6 a plain user may only go to 0; target 2, which a manager reaches by
        // Approve, is refused.
        assertFalse(WorkflowStateHelper.isValidTransition(item(6, BOB), user, 2));
        assertFalse(WorkflowStateHelper.isValidTransition(item(2, LOGIN), user, 0));
    }

    @Test
    public void aManagerApprovesAllAndDeniesOnlyOthersItems() throws Exception {
        final Settings manager = signedIn().setIsManager(true);
        // Deny 4 is left out only because the manager filed this item.
        assertEquals(List.of("Approve 2", "Unsubmit 0"), offered(manager, 6, LOGIN));
        assertEquals(List.of("Approve 2", "Deny 4", "Unsubmit 0"), offered(manager, 6, BOB));
        assertEquals(List.of("Approve 2", "Deny 4", "Unsubmit 0"), offered(manager, 4, BOB));
        assertEquals(List.of("Submit 6"), offered(manager, 4, ""));
        assertEquals(List.of(), offered(manager, 2, BOB));
        assertTrue(WorkflowStateHelper.isValidTransition(item(4, BOB), manager, 2));
        // A null filer is not treated as someone else's item, so the manager may not deny it.
        assertFalse(WorkflowStateHelper.isValidTransition(item(6, null), manager, 4));
    }

    private List<String> offered(Settings settings, int state, String filedBy) {
        final List<String> offered = new ArrayList<>();
        for (Transition t : WorkflowStateHelper.getValidTransitions(settings, state, filedBy)) {
            offered.add(t.action.toUiName(app) + " " + t.targetState);
        }
        return offered;
    }

    private static Expense item(int state, String filedBy) {
        final Expense e = new Expense();
        e.setBusinessWorkflowState(state);
        e.setFiledby(filedBy);
        return e;
    }
}

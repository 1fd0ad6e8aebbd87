/*
 * Drives the account screen under Robolectric through sign-in, the checks made before any request,
 * and password reset. Each test builds the screen with open, fills the login and password fields,
 * then presses the create button or a menu item. It then checks four kinds of result: what the
 * stub server recorded, the stored login, the service and activity started, and the dialog left on
 * show. StubServer.state() is used both to seed accounts before a press and to read what the
 * request left behind. Sign-in ends on its own, so tests poll isFinishing with waitFor instead of
 * asserting right after the click.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.R;
import com.syvivo.expense.Singletons;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;
import com.syvivo.expense.util.db.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * Signing in or creating an account (one request to the registration call), the checks made before
 * it, and the password reset of the screen's menu.
 */
public class CreateAccountActivityTest extends AppTestCase {

    private CreateAccountActivity open(Intent intent, String login, String password) {
        // setup() runs the screen through create, start and resume so its views exist; the fields
        // are filled afterwards, so they replace anything the screen put there at start.
        final CreateAccountActivity screen = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.create_account_login)).setText(login);
        ((EditText) screen.findViewById(R.id.create_account_password_visible)).setText(password);
        return screen;
    }

    /** The screen as the splash opens it when there is no valid login. */
    private CreateAccountActivity openInStartup(String login, String password) {
        // With IN_STARTUP set, a successful sign-in is expected to start ExpenseListActivity with
        // CHECK_EXPENSE_COUNT set, as the first test checks.
        return open(new Intent(app, CreateAccountActivity.class).putExtra(SplashActivity.IN_STARTUP, true), login, password);
    }

    /** The message of the dialog on show once the progress popup is gone. */
    private static String dialogMessage() throws InterruptedException {
        return message(dialogSaying(null));
    }

    /** Picks the item of the screen's options menu that has that title. */
    private static void chooseFromMenu(CreateAccountActivity screen, int title) {
        // The menu is built fresh on each call through onCreateOptionsMenu, so the lookup sees the
        // items the screen offers at that moment.
        final RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared with the string of the resource id, so a changed title text does
            // not break the lookup; the first match is selected.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        // Without this, a missing item would let the test go on as if the item had been chosen.
        throw new AssertionError("no menu item " + screen.getString(title));
    }

    @Test
    public void newAccountIsCreatedAndTheStartGoesOnToTheExpenseList() throws Exception {
        final CreateAccountActivity screen = openInStartup(LOGIN, PASSWORD);

        screen.findViewById(R.id.create_account_btn).performClick();
        waitFor("the sign-in", screen::isFinishing);

        // md5 of "secret1", as the registration sends it
        assertEquals("e52d98c459819a11775936d8dfbb7929", StubServer.state().account(LOGIN).md5);
        assertEquals(LOGIN, Singletons.freshSettings().getLogin());
        // The started service and the started activity are kept in separate queues, so reading the
        // service first does not consume the activity checked next.
        assertEquals(SyncLoopService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        final Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ExpenseListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(CreateAccountActivity.CHECK_EXPENSE_COUNT, false));
    }

    @Test
    public void refusedSignInShowsTheServersMessage() throws Exception {
        // The account already exists with another password, so the sign-in with PASSWORD is
        // refused and the dialog shows the server's text.
        StubServer.state().addAccount(LOGIN, "another1");
        final CreateAccountActivity screen = openInStartup(LOGIN, PASSWORD);

        screen.findViewById(R.id.create_account_btn).performClick();

        assertEquals("The password is wrong for " + LOGIN, dialogMessage());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void malformedLoginAndShortPasswordAreRefusedBeforeAnyCall() throws Exception {
        // "ann" fails the login check, and later "12345" (five characters) fails the password
        // check; the empty account list at the end shows neither press reached the server.
        final CreateAccountActivity screen = openInStartup("ann", PASSWORD);
        screen.findViewById(R.id.create_account_btn).performClick();
        assertEquals(screen.getString(R.string.login_validator_err_msg), dialogMessage());

        ((EditText) screen.findViewById(R.id.create_account_login)).setText(LOGIN);
        ((EditText) screen.findViewById(R.id.create_account_password_visible)).setText("12345");
        screen.findViewById(R.id.create_account_btn).performClick();
        assertEquals(screen.getString(R.string.password_validator_err_msg), dialogMessage());

        assertTrue(StubServer.state().accounts.isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void changedLoginMovesThePhonesExpensesToTheNewLogin() throws Exception {
        signedIn();
        final DBHelper db = new DBHelper(app);
        db.establishDb(true);
        final Expense expense = new Expense();
        expense.setFiledby(LOGIN);
        // The expense is written straight to the phone's database under the old LOGIN, so the
        // merge below has a row to move.
        final long id = db.insertExpense(expense, null);
        db.cleanup();
        final String newLogin = "ann.lee@example.com";
        final CreateAccountActivity screen = open(new Intent(app, CreateAccountActivity.class), newLogin, PASSWORD);

        screen.findViewById(R.id.create_account_btn).performClick();
        assertEquals(screen.getString(R.string.merge_accounts_dialog_msg, LOGIN, newLogin), dialogMessage());
        // The test expects the merge to happen after the negative button, so here that button is
        // the one that goes ahead with the new login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the sign-in", screen::isFinishing);

        assertNotNull(StubServer.state().account(newLogin));
        db.establishDb(false);
        assertEquals(newLogin, db.getExpense(id).getFiledBy());
        db.cleanup();
    }

    @Test
    public void resetPasswordShowsTheServersAnswer() throws Exception {
        final String login = "greta+trips@example.com";
        StubServer.state().addAccount(login, PASSWORD);
        // The password field is left empty because the reset uses only the login.
        final CreateAccountActivity screen = openInStartup(login, "");

        chooseFromMenu(screen, R.string.menu_reset_password);
        assertEquals("A new password was mailed to " + login, dialogMessage());
        assertNotNull(StubServer.state().account(login).mailedPassword);

        // The first answer is dismissed so that dialogMessage reads the second answer and not this
        // one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) screen.findViewById(R.id.create_account_login)).setText("bob@example.com");
        chooseFromMenu(screen, R.string.menu_reset_password);
        assertEquals("Details: There is no account for bob@example.com", dialogMessage());
    }
}

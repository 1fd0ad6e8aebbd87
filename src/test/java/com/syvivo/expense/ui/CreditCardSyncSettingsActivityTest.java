/*
 * Tests the credit-card sync screen as it is reached from the settings list. Fields are typed with
 * type, and Back both saves the card details and sends the sync request; the server's answer then
 * appears in a dialog whose OK closes the screen. The stub server holds card transactions under a
 * number, login and password. Tests check what was imported, what was stored in the "icdata"
 * preference, and what the screen shows after restartApp drops the cached singletons. One test
 * also runs the sync loop service, so the imported item reaches the phone's list and editor.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.Singletons;
import com.syvivo.expense.creditcardsync.CreditCardManager;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;
import com.syvivo.expense.util.DateHelper;
import com.syvivo.expense.util.StringHelper;
import com.syvivo.expense.util.SycnLoopServiceStarter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.State;
import stubserver.StubServer;

/** The credit-card sync screen as the settings list opens it, its request, and what the request brings in. */
@Config(shadows = FrameworkShowDialog.class)
public class CreditCardSyncSettingsActivityTest extends AppTestCase {

    /**
     * The stub transactions are added under these three values, and the tests type the same three
     * into the screen.
     */
    public static final String NUMBER = "371449635398431";
    public static final String CARD_LOGIN = "jo";
    public static final String CARD_PASSWORD = "card-pw";

    /** Opened through the settings list's credit-card entry. */
    public static CreditCardSyncSettingsActivity open() {
        // Going through the settings list gives the screen the same intent the list builds, rather
        // than one made by the test.
        return openFromSettingsList(CreditCardSyncSettingsActivity.class, 6).get();
    }

    /** Types into the fields shown at start (the masked twins). */
    public static void type(CreditCardSyncSettingsActivity a, String number, String login, String password) {
        ((EditText) a.findViewById(R.id.card_number)).setText(number);
        ((EditText) a.findViewById(R.id.username)).setText(login);
        ((EditText) a.findViewById(R.id.password)).setText(password);
    }

    public static String day(int daysAgo) {
        // For daysAgo = 1 this formats the moment 86,400,000 ms before now as MM/dd/yyyy in the US
        // locale; the long literal makes the product long, so it does not overflow.
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }

    private static void ok(AlertDialog d) {
        // On this screen's notices and answers, OK is the neutral button.
        press(d, DialogInterface.BUTTON_NEUTRAL);
    }

    /** As a new app process reads them. */
    private static void restartApp() throws Exception {
        // Dropping both singletons makes the next open read the card block and the settings from
        // storage again; a cached instance would hide whether the save happened.
        Singletons.reset(CreditCardManager.class);
        Singletons.reset(Settings.class);
    }

    @Test
    public void backSavesTheCardEncryptedSendsItAndShowsTheServersAnswer() throws Exception {
        signedIn();
        StubServer.state().addCardTransaction(NUMBER, CARD_LOGIN, CARD_PASSWORD, day(0), "Cafe", "12.50");

        // harmless mistakes: another card type is refused by the screen, an empty number by the
        // issuer; each notice closes the screen on OK
        CreditCardSyncSettingsActivity a = open();
        // The card type starts as American Express, and pressing it only shows the notice that
        // other types are refused.
        assertEquals(CreditCardManager.CARD_TYPE_AMERICAN_EXPRESS, text(a, R.id.card_type));
        a.findViewById(R.id.card_type).performClick();
        final AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.credit_card_sync_non_amex_err_msg), message(notice));
        ok(notice);
        assertTrue(a.isFinishing());

        a = open();
        type(a, "", CARD_LOGIN, CARD_PASSWORD);
        a.onBackPressed();
        AlertDialog answer = dialogSaying(null);
        assertEquals(a.getString(R.string.credit_card_sync_request_result_failure_msg,
                "The card issuer refused this card number, login or password"), message(answer));
        // A refused request imports nothing for the app login.
        assertTrue(StubServer.state().expenses(LOGIN).isEmpty());
        ok(answer);
        assertTrue(a.isFinishing());

        a = open();
        type(a, NUMBER, CARD_LOGIN, CARD_PASSWORD);
        a.onBackPressed();
        answer = dialogSaying(null);
        assertEquals(a.getString(R.string.credit_card_sync_request_result_success_msg,
                "1 new card transactions were imported"), message(answer));
        final State.Expense imported = StubServer.state().expenses(LOGIN).get(0);
        assertTrue(imported.creditCard);
        assertEquals("Cafe", imported.fields.get("Vendor"));
        // A successful import also asks the app for a two-way sync out of the usual order.
        assertTrue(((ExpenseApplication) app).isOutOfOrderTwoWaySyncRequested());
        ok(answer);
        assertTrue(a.isFinishing());
        final String stored = app.getSharedPreferences("SyviVoSettings", Context.MODE_PRIVATE).getString("icdata", "");
        // The stored value is base64; once decoded it must not contain the card number as plain
        // digits.
        assertFalse(StringHelper.decodeBase64AsISO_8859_1(stored).contains(NUMBER));

        // shown again in the fields shown at start when the screen reopens in a new app process
        restartApp();
        a = open();
        assertEquals(NUMBER, text(a, R.id.card_number));
        assertEquals(CARD_LOGIN, text(a, R.id.username));
        assertEquals(CARD_PASSWORD, text(a, R.id.password));
        ((CheckBox) a.findViewById(R.id.show_password_checkbox)).performClick();
        assertEquals(CARD_PASSWORD, text(a, R.id.password_visible));
    }

    /** The list's row for an imported card item, its review icon, and the editor that marks it reviewed. */
    @Test
    public void importedTransactionsReachTheListUnreviewedAndOpeningOneMarksItReviewed() throws Exception {
        final Settings settings = signedIn();
        StubServer.state().addCardTransaction(NUMBER, CARD_LOGIN, CARD_PASSWORD, day(1), "Cafe", "12.50");
        SycnLoopServiceStarter.start(app);
        // The starter only records the service intent under Robolectric, so the test builds the
        // service from that intent and delivers its first start command itself.
        final ServiceController<SyncLoopService> loop = Robolectric.buildService(SyncLoopService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        final long id;
        try {
            // the loop's first pass makes this phone known to the server
            final State server = StubServer.state();
            // The card request is sent only after the first pass is done and the server knows this
            // phone's device id.
            waitFor("the first sync pass", () -> ((ExpenseApplication) app).isSyncLoopSleeping()
                    && server.devices.containsKey(settings.getDeviceId()));

            final CreditCardSyncSettingsActivity a = open();
            type(a, NUMBER, CARD_LOGIN, CARD_PASSWORD);
            a.onBackPressed();
            ok(dialogSaying(null));
            // The item is brought to the phone by the running loop, not by the screen, so the test
            // polls for it.
            waitFor("the card item on the phone", () -> find("Cafe") != null);
            id = find("Cafe").getId();
        } finally {
            // Destroying the service in finally stops the loop even when a wait fails.
            loop.destroy();
        }
        final Expense item = find("Cafe");
        assertTrue(item.isCreditCardTransaction());
        assertTrue(item.isUnreviewedCreditCardTransaction());

        final ExpenseListActivity list = Robolectric.buildActivity(ExpenseListActivity.class,
                new Intent(app, ExpenseListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
        idle();
        final ListView rows = list.getListView();
        int position = 0;
        // Walks the list positions until it finds the row whose id is the imported item's.
        while (rows.getItemIdAtPosition(position) != id) {
            position++;
        }
        assertEquals(R.drawable.add_picture_review, shadowOf(((ImageView) rows.getChildAt(position)
                .findViewById(R.id.expence_list_item_icon)).getDrawable()).getCreatedFromResId());
        rows.performItemClick(rows.getChildAt(position), position, id);
        Intent next;
        // Other activities may have been started first, so queued intents are skipped until the
        // editor's.
        do {
            next = shadowOf(list).getNextStartedActivity();
        } while (!ExpenseEditorActivity.class.getName().equals(next.getComponent().getClassName()));
        // Opening the editor alone is expected to clear the unreviewed mark, which is read back
        // from storage below.
        Robolectric.buildActivity(ExpenseEditorActivity.class, next).setup();
        assertFalse(find("Cafe").isUnreviewedCreditCardTransaction());
    }

    /**
     * Automatic sync with the password not to be saved: a warning first, whose OK still saves the
     * picked since-date and sends what was typed; the password is not kept.
     */
    @Test
    public void autoSyncWarningStillTakesTheSinceDateAndKeepsNoUnsavedPassword() throws Exception {
        signedIn();
        StubServer.state().addCardTransaction(NUMBER, CARD_LOGIN, CARD_PASSWORD, day(90), "Hotel", "80.00");
        CreditCardSyncSettingsActivity a = open();
        type(a, NUMBER, CARD_LOGIN, CARD_PASSWORD);
        ((CheckBox) a.findViewById(R.id.save_password_checkbox)).performClick();
        ((CheckBox) a.findViewById(R.id.auto_sync_checkbox)).performClick();
        // The since-date is the start of the day 100 days back, so the transaction from 90 days
        // ago falls after it and is counted as the 1 import.
        final long since = DateHelper.getStartOfTheDay(System.currentTimeMillis() - 100 * 86400000L);
        DateHelper.initDatePicker((DatePicker) a.findViewById(R.id.date), since);
        // With password saving off and automatic sync on, Back shows the warning before any
        // request.
        a.onBackPressed();

        final AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.some_data_not_saved_for_autosync_warn), message(warning));
        ok(warning);
        assertEquals(a.getString(R.string.credit_card_sync_request_result_success_msg,
                "1 new card transactions were imported"), message(dialogSaying(null)));

        restartApp();
        a = open();
        assertEquals(NUMBER, text(a, R.id.card_number));
        // The password was sent but not kept, so it comes back empty after the restart.
        assertEquals("", text(a, R.id.password));
        assertFalse(((CheckBox) a.findViewById(R.id.save_password_checkbox)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.auto_sync_checkbox)).isChecked());
        assertEquals(since, DateHelper.getDate((DatePicker) a.findViewById(R.id.date)));
    }

    /** No app login: refused before sending; a wrong app password: refused by the server with 401. */
    @Test
    public void missingOrWrongAppCredentialsAreRefused() throws Exception {
        // No signedIn here, so there is no app login and the request is refused before sending.
        StubServer.state().addCardTransaction(NUMBER, CARD_LOGIN, CARD_PASSWORD, day(0), "Cafe", "12.50");
        CreditCardSyncSettingsActivity a = open();
        type(a, NUMBER, CARD_LOGIN, CARD_PASSWORD);
        a.onBackPressed();
        AlertDialog answer = dialogSaying(null);
        assertEquals(a.getString(R.string.credit_card_sync_failure_base_msg) + ' '
                + a.getString(R.string.blank_credentials_exception_msg), message(answer));
        ok(answer);

        StubServer.state().addAccount(LOGIN, PASSWORD);
        // The account exists, but the saved password differs, so the server refuses the request.
        Settings.getInstance(app).setLogin(LOGIN).setPassword("wrong-password").save();
        a = open();
        a.onBackPressed();
        assertEquals(a.getString(R.string.credit_card_sync_failure_base_msg) + ' '
                + a.getString(R.string.credit_card_sync_invalid_credentials_err_msg), message(dialogSaying(null)));
        assertTrue(StubServer.state().expenses(LOGIN).isEmpty());
    }

    /** A stored card block that can't be decrypted opens as a blank card; the next save replaces it. */
    @Test
    public void unreadableStoredCardOpensBlankAndANewSaveReplacesIt() throws Exception {
        // The text decodes from base64 but is not a valid cipher block; commit() writes it at
        // once, before the restart reads it.
        app.getSharedPreferences("SyviVoSettings", Context.MODE_PRIVATE).edit()
                .putString("icdata", StringHelper.encodeBase64AsISO_8859_1("no cipher text here")).commit();
        restartApp();
        CreditCardSyncSettingsActivity a = open();
        assertEquals("", text(a, R.id.card_number));
        assertEquals("", text(a, R.id.username));
        // With no readable card, saving the number stays on by default.
        assertTrue(((CheckBox) a.findViewById(R.id.save_card_number_checkbox)).isChecked());

        type(a, NUMBER, CARD_LOGIN, CARD_PASSWORD);
        // Home saves the typed card and opens the expense list; the reopen below shows the new
        // block replaced the unreadable one.
        a.findViewById(R.id.home).performClick();
        assertEquals(ExpenseListActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        restartApp();
        assertEquals(NUMBER, text(open(), R.id.card_number));
    }
}

/*
 * Checks that the sync loop service, started as a new app process starts it, sends the request for
 * a card saved on the card-sync settings screen with automatic sync on, and posts a notification
 * with the import result. The card is typed and saved through the settings screen's test helpers.
 * The singletons are then cleared so the loop rereads SharedPreferences, and the loop is started
 * through the app's starter. The test waits for the notification and then checks StubServer's
 * expenses for the signed-in login.
 */
package com.syvivo.expense.creditcardsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.CheckBox;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.Singletons;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;
import com.syvivo.expense.ui.CreditCardSyncSettingsActivity;
import com.syvivo.expense.ui.CreditCardSyncSettingsActivityTest;
import com.syvivo.expense.util.SycnLoopServiceStarter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

public class CreditCardExpensesSyncLoopRequesterTest extends AppTestCase {

    /** With automatic sync on and the card saved (toolbar: saved, nothing sent), the loop sends the request and notifies. */
    @Test
    public void theLoopRequestsTheSavedCardByItselfAndNotifies() throws Exception {
        signedIn();
        // One transaction is put on StubServer for the same number and card login the screen types
        // below, so exactly one import is expected.
        StubServer.state().addCardTransaction(CreditCardSyncSettingsActivityTest.NUMBER,
                CreditCardSyncSettingsActivityTest.CARD_LOGIN, CreditCardSyncSettingsActivityTest.CARD_PASSWORD,
                CreditCardSyncSettingsActivityTest.day(0), "Cafe", "12.50");
        final CreditCardSyncSettingsActivity screen = CreditCardSyncSettingsActivityTest.open();
        CreditCardSyncSettingsActivityTest.type(screen, CreditCardSyncSettingsActivityTest.NUMBER,
                CreditCardSyncSettingsActivityTest.CARD_LOGIN, CreditCardSyncSettingsActivityTest.CARD_PASSWORD);
        ((CheckBox) screen.findViewById(R.id.auto_sync_checkbox)).performClick();
        screen.findViewById(R.id.home).performClick();
        // Leaving the screen sends nothing, so any expense found later can only come from the
        // loop.
        assertTrue(StubServer.state().expenses(LOGIN).isEmpty());

        // a new app process starts the loop
        Singletons.reset(CreditCardManager.class);
        Singletons.reset(Settings.class);
        // Robolectric only records the started service, so the next line takes that intent and
        // runs the service from it.
        SycnLoopServiceStarter.start(app);
        final ServiceController<SyncLoopService> loop = Robolectric.buildService(SyncLoopService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The destroy in finally stops the loop even when the wait times out.
        try {
            waitFor("the card sync notification", () -> shadowOf(notifications).getNotification(4099) != null);
        } finally {
            loop.destroy();
        }
        assertEquals(app.getString(R.string.credit_card_sync_request_result_success_msg, "1 new card transactions were imported"),
                String.valueOf(shadowOf(notifications).getNotification(4099).extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The imported expense is marked as coming from a card.
        assertTrue(StubServer.state().expenses(LOGIN).get(0).creditCard);
    }
}

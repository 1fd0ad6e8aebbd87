/*
 * Tests when the expense list opens the purchase page for a non-subscriber: at start when the
 * intent asks for the subscribe warning, from the options menu, and when leaving the list after
 * the subscribe dialog. Each time the started intent is run through pageOf, which reads the URL
 * the purchase screen loads. These differ only in the Disposition value at the end. A subscriber
 * leaves the list without a dialog or a purchase page.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * The purchase page for a non-subscriber, as the list opens it at start, from the menu and on
 * exit; the billing stand-in sells nothing, so the user stays a non-subscriber.
 */
public class UpgradeInfoActivityTest extends AppTestCase {

    /**
     * Each expected URL is this prefix plus startup, menu or exit.
     */
    private static final String PAGE = "https://www.ledgerly.example/beta/mobile/dynamic-purchase-page.php"
            + "?LaunchSource=AndroidEmbeddedBrowser&username=ann%40example.com&Disposition=";

    @Test
    public void purchasePageOpensAtStartFromTheMenuAndOnExit() throws Exception {
        signedIn();
        // SplashActivity's intent for a non-subscriber
        final ExpenseListActivity list = Robolectric.buildActivity(ExpenseListActivity.class,
                new Intent(app, ExpenseListActivity.class)
                        .putExtra(ExpenseListActivity.SHOW_SUBSCRIBE_WARNING_DIALOG, true)
                        .putExtra(ExpenseListActivity.SHOW_ENABLE_GPS_WARNING_DIALOG, false)).setup().get();
        assertEquals(PAGE + "startup", pageOf(shadowOf(list).getNextStartedActivity()));
        // Clears the startup intent so the next read gets the one the menu item starts.
        shadowOf(list).clearNextStartedActivities();

        final RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        // The menu item is found by its id; selecting it opens the purchase page.
        list.onOptionsItemSelected(menu.findItem(Menu.FIRST + 7));
        assertEquals(PAGE + "menu", pageOf(shadowOf(list).getNextStartedActivity()));

        list.onBackPressed();
        final AlertDialog subscribe = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.subscribe_warning), shadowOf(subscribe).getMessage().toString());
        // Confirming the subscribe warning starts the purchase page, and idle() lets that run
        // before the intent is read.
        subscribe.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PAGE + "exit", pageOf(shadowOf(list).getNextStartedActivity()));
        assertTrue(list.isFinishing());
    }

    /** A subscriber leaves the list without the offer. */
    @Test
    public void subscriberExitsWithoutTheOffer() throws Exception {
        signedIn();
        StubServer.state().setSubscriber(LOGIN, true);
        final ExpenseListActivity list = Robolectric.buildActivity(ExpenseListActivity.class,
                new Intent(app, ExpenseListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();

        list.onBackPressed();
        // With the account marked as subscriber on the server, back shows no dialog and starts
        // nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(list).getNextStartedActivity());
        assertTrue(list.isFinishing());
    }

    /** The page the purchase screen loads for that intent. */
    private static String pageOf(Intent intent) {
        assertEquals(UpgradeInfoActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the purchase screen from the intent and returns the last URL its WebView loaded,
        // as found by GraphActivityTest.webView.
        final UpgradeInfoActivity screen = Robolectric.buildActivity(UpgradeInfoActivity.class, intent).setup().get();
        return shadowOf(GraphActivityTest.webView(screen)).getLastLoadedUrl();
    }
}

/*
 * Starts the app as the launcher does and follows the splash to the screen it starts next. The
 * tests set up account state on the stub server for each case: subscriber, no credentials, locked,
 * captive Wi-Fi portal, non-subscriber, back pressed, and provisioning requests. launchSplash
 * resolves the launcher intent, checks that its activity finishes after starting the splash, and
 * builds the splash. nextScreen advances the main looper past the splash delay and waits for the
 * splash to finish before taking the intent it started.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvivo.expense.AppTestCase;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.Singletons;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.DateStorageHelper;
import com.syvivo.expense.util.db.DBHelper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/**
 * The start: the launcher activity of the manifest, the splash and the screen its task picks.
 */
public class SplashActivityTest extends AppTestCase {

    /**
     * Milliseconds in one day; the age limit below divides by 1000 to give seconds.
     */
    private static final long DAY = 86400000L;

    /** The splash as the launcher starts it: the manifest's MAIN/LAUNCHER activity, then its intent. */
    private Activity launchSplash() throws Exception {
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity class is looked up by name from the launch intent, so the test
        // follows whichever activity the manifest names.
        final Activity starter = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(starter.isFinishing());
        // The splash intent is taken from the application's queue of started activities.
        final Intent splashIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
    }

    /** Lets the splash delay pass and waits for the screen its task starts. */
    private Intent nextScreen(Activity splash) throws Exception {
        // Advancing the main looper by 500 ms lets the splash's delayed step run, and waitFor then
        // polls until the splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("the splash to finish", splash::isFinishing);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcherStartsTheExpenseListForASignedInSubscriber() throws Exception {
        signedIn();
        StubServer.state().setSubscriber(LOGIN, true);

        final Intent next = nextScreen(launchSplash());

        assertEquals(ExpenseListActivity.class.getName(), next.getComponent().getClassName());
        // With a default of true, a missing extra would fail this check, so the extra must be
        // present and false.
        assertFalse(next.getBooleanExtra(ExpenseListActivity.SHOW_SUBSCRIBE_WARNING_DIALOG, true));
    }

    @Test
    public void withoutCredentialsTheStartAsksForThem() throws Exception {
        final Intent next = nextScreen(launchSplash());

        assertEquals(CreateAccountActivity.class.getName(), next.getComponent().getClassName());
        // A default of false means the startup flag must be present and true.
        assertTrue(next.getBooleanExtra(SplashActivity.IN_STARTUP, false));
        // No account was created on the stub server on the way.
        assertTrue(StubServer.state().accounts.isEmpty());
    }

    /** The splash handles a turn itself: its view, drawn in landscape, is drawn again in portrait. */
    @Test
    public void theSplashIsDrawnAgainAfterTurningToPortrait() throws Exception {
        final Activity splash = launchSplash();
        final View logo = ((ViewGroup) splash.findViewById(R.id.splash_container)).getChildAt(0);
        // A 1920-pixel square bitmap holds both layouts, 1920x1080 for landscape and 1080x1920 for
        // portrait; the test passes if neither draw throws and the splash still moves on.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(1920, 1920, Bitmap.Config.ARGB_8888));
        logo.layout(0, 0, 1920, 1080);
        logo.draw(canvas);
        logo.layout(0, 0, 1080, 1920);
        logo.draw(canvas);
        nextScreen(splash);
    }

    @Test
    public void lockedAccountGetsTheLockoutScreenWithTheServersMessage() throws Exception {
        signedIn();
        // The message holds '&' and '<', and the exact match below shows the server's text
        // reaching the screen as plain text.
        StubServer.state().lock(LOGIN, "Licence expired: R&D seats < 1");

        final Intent next = nextScreen(launchSplash());

        assertEquals(LockoutActivity.class.getName(), next.getComponent().getClassName());
        final Activity lockout = Robolectric.buildActivity(LockoutActivity.class, next).setup().get();
        assertEquals("Licence expired: R&D seats < 1",
                ((TextView) lockout.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aWifiLoginPageOpensTheBrowserInstead() throws Exception {
        signedIn();
        StubServer.state().setCaptivePortal(true);
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported, so the splash's connectivity check sees Wi-Fi up.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        final Intent next = nextScreen(launchSplash());

        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://www.google.com", next.getDataString());
        // Only the browser intent is started, and nothing follows it in the queue.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nonSubscriberIsWarned() throws Exception {
        signedIn();

        final Intent next = nextScreen(launchSplash());

        assertEquals(ExpenseListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(ExpenseListActivity.SHOW_SUBSCRIBE_WARNING_DIALOG, false));
    }

    @Test
    public void backOnTheSplashCancelsTheStart() throws Exception {
        signedIn();
        final Activity splash = launchSplash();

        splash.onBackPressed();
        // The looper is advanced past the delay and the thread is slept, so any delayed or
        // background start would already have happened before the check that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(1000);
        idle();

        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theProvisioningProfilesRequestsAreCarriedOut() throws Exception {
        signedIn();
        // expenseAgeLimit is given in seconds: 30 days is 2592000.
        StubServer.state().account(LOGIN).expenseAgeLimit = String.valueOf(30 * DAY / 1000);
        StubServer.state().account(LOGIN).requestDeviceToServerEdits = true;
        StubServer.state().categorySet("Travel").labels[0] = "Trip";
        final long now = System.currentTimeMillis();
        final DBHelper db = new DBHelper(app);
        db.establishDb(true);
        // One expense is 40 days old, past the 30-day limit, and one is 2 days old.
        insert(db, now - 40 * DAY);
        final long recent = insert(db, now - 2 * DAY);
        db.cleanup();

        assertNotNull(nextScreen(launchSplash()));

        final Settings settings = Singletons.freshSettings();
        assertTrue(settings.isBulkPhoneServerSyncRequested());
        assertTrue(settings.isLoadCustomCategoryLists());
        db.establishDb(false);
        // Only the recent expense remains, so the old one was removed under the age limit.
        assertEquals(1, db.getExpenseCount(this));
        assertEquals(recent, db.getExpense(recent).getId());
        db.cleanup();
    }

    /**
     * Stores an expense with only its date, given as epoch milliseconds and converted to a local
     * date string, and returns its local id.
     */
    private static long insert(DBHelper db, long date) {
        final Expense e = new Expense();
        e.setDate(DateStorageHelper.utcDatetimeToLocalStr(date));
        return db.insertExpense(e, null);
    }
}

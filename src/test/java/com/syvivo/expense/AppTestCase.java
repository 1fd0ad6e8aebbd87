package com.syvivo.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.syvivo.expense.creditcardsync.CreditCardManager;
import com.syvivo.expense.gps.GPSLocator;
import com.syvivo.expense.gps.addressdecoding.BackgroundAddressDetector;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;
import com.syvivo.expense.ui.MainSettingsActivity;
import com.syvivo.expense.util.db.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Base of the tests that run the app: a fresh app process (the singletons that outlive a
 * Robolectric test are dropped), the stand-in server running with empty state, and the sync loop's
 * binder handed to whoever binds it, as the platform would; and the helpers the tests share (stored
 * rows, dialogs, texts, the settings list, the network).
 */
@RunWith(AppTestCase.Runner.class)
public abstract class AppTestCase {

    /**
     * Robolectric's runner, with the stand-in server's classes left to the JVM's own class loader:
     * one server (and one state) serves every sandbox, also those that tests with other shadows get.
     */
    public static class Runner extends RobolectricTestRunner {

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("stubserver.").build();
        }
    }

    protected static final String LOGIN = "ann@example.com";
    protected static final String PASSWORD = "secret1";

    protected Application app;
    /** The one sync loop service of the test's app: bindService hands out its binder. */
    protected ServiceController<SyncLoopService> loop;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubServer.start();
        StubServer.state().reset();
        Singletons.reset(Settings.class);
        Singletons.reset(GPSLocator.class);
        Singletons.reset(CreditCardManager.class);
        SyncLoopService.unauthorized401Caught = false;
        SyncLoopService.EDITOR_ITEM_ID.set(-1L);
        loop = Robolectric.buildService(SyncLoopService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SyncLoopService.class), loop.get().onBind(new Intent()));
    }

    /** The sync loop ends with the test; its worker finishes the pass it is in first. */
    @After
    public void stopSyncLoop() throws InterruptedException {
        loop.destroy();
        waitFor("the sync loop to end", () -> !((ExpenseApplication) app).isSyncLoopRunning());
    }

    /** Runs the start of the sync loop that the app asked for on the instance that binds get. */
    protected SyncLoopService startLoop() {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!SyncLoopService.class.getName().equals(started.getComponent().getClassName()));
        return loop.withIntent(started).startCommand(0, 1).get();
    }

    /** The app's background address detector runs on its own timer; it ends with the test's app. */
    @After
    public void stopAddressDetector() {
        BackgroundAddressDetector.shutdown();
    }

    /** Runs the main looper until done holds (background tasks post their results there); 30 s at most. */
    protected static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Runs what is posted to the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The items of a list or spinner, as text. */
    protected static List<String> items(Adapter adapter) {
        final List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** The message of the latest alert dialog, which must be showing. */
    protected static String latestAlertMessage() {
        final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        return message(d);
    }

    /** Waits for a shown alert dialog, not a progress popup, with that message (null: any message). */
    protected static AlertDialog dialogSaying(String message) throws InterruptedException {
        waitFor(message == null ? "a dialog" : "a dialog saying " + message, () -> {
            final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing()
                    && (message == null || message.equals(message(d)));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /** A row as the sync loop would store it. */
    protected long insert(Expense e) throws Exception {
        final DBHelper db = new DBHelper(app);
        try {
            db.establishDb(true);
            return db.insertExpense(e, null);
        } finally {
            db.cleanup();
        }
    }

    protected Expense stored(long id) throws Exception {
        final DBHelper db = new DBHelper(app);
        try {
            db.establishDb(false);
            return db.getExpense(id);
        } finally {
            db.cleanup();
        }
    }

    /** Every stored row, in the list's order. */
    protected List<Expense> storedItems() throws Exception {
        final List<Expense> rows = new ArrayList<>();
        final DBHelper db = new DBHelper(app);
        try {
            db.establishDb(false);
            final Cursor c = db.getAllExpenses(this);
            while (c.moveToNext()) {
                rows.add(DBHelper.buildExpenseFromCursor(c));
            }
            c.close();
        } finally {
            db.cleanup();
        }
        return rows;
    }

    /** The stored row with that merchant, or null. */
    protected Expense find(String merchant) {
        try {
            for (Expense e : storedItems()) {
                if (merchant.equals(e.getMerchant())) {
                    return e;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The screen that the settings list's entry at position starts, with the list's intent. */
    protected static <T extends Activity> ActivityController<T> openFromSettingsList(Class<T> screen, int position) {
        final MainSettingsActivity menu = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        menu.getListView().performItemClick(null, position, position);
        final Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** No network: wifi and mobile are disconnected. */
    protected void offline() {
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    /** An account registered on the stand-in server, its login and password saved on the phone. */
    protected Settings signedIn() throws Exception {
        StubServer.state().addAccount(LOGIN, PASSWORD);
        final Settings settings = Settings.getInstance(app);
        settings.setLogin(LOGIN).setPassword(PASSWORD).save();
        return settings;
    }
}

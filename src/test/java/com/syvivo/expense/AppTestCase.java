package com.syvivo.expense;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.syvivo.expense.creditcardsync.CreditCardManager;
import com.syvivo.expense.gps.GPSLocator;
import com.syvivo.expense.gps.addressdecoding.BackgroundAddressDetector;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

/**
 * Base of the tests that run the app: a fresh app process (the singletons that outlive a
 * Robolectric test are dropped), the stand-in server running with empty state, and the sync loop's
 * binder handed to whoever binds it, as the platform would.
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
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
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

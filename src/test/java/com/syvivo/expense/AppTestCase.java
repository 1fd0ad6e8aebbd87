package com.syvivo.expense;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.syvivo.expense.creditcardsync.CreditCardManager;
import com.syvivo.expense.gps.GPSLocator;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Base of the tests that run the app: a fresh app process (the singletons that outlive a
 * Robolectric test are dropped), the stand-in server running with empty state, and the sync loop's
 * binder handed to whoever binds it, as the platform would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String LOGIN = "ann@example.com";
    protected static final String PASSWORD = "secret1";

    protected Application app;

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
        final SyncLoopService service = Robolectric.buildService(SyncLoopService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SyncLoopService.class), service.onBind(new Intent()));
    }

    /** An account registered on the stand-in server, its login and password saved on the phone. */
    protected Settings signedIn() throws Exception {
        StubServer.state().addAccount(LOGIN, PASSWORD);
        final Settings settings = Settings.getInstance(app);
        settings.setLogin(LOGIN).setPassword(PASSWORD).save();
        return settings;
    }
}

package com.syvivo.expense;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the app keeps process-wide singletons in a static field named instance, which
 * outlives one Robolectric test; resetting it makes the next getInstance read the current
 * SharedPreferences again, as a new app process would.
 */
public final class Singletons {

    private Singletons() {
    }

    public static void reset(Class<?> owner) throws Exception {
        final Field field = owner.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Settings as a freshly started app reads them from its preferences. */
    public static Settings freshSettings() throws Exception {
        reset(Settings.class);
        return Settings.getInstance(RuntimeEnvironment.getApplication());
    }
}

/*
 * Holds the inputs of one custom field sync. These are the forceAll flag, plus the login and
 * password read from Settings at construction. Only forceAll is written to a saved-state Bundle;
 * the Bundle constructor reads it back and reloads the credentials from Settings. The download URL
 * is requested from URLProvider on each getCustomFieldUrl call.
 */
package com.syvivo.expense.util.asynctask.fieldsync;

import android.content.Context;
import android.os.Bundle;

import com.syvivo.expense.Settings;
import com.syvivo.expense.internet.http.util.URLProvider;

public class CustomFieldsSyncTaskParams {
    private static final String FORCE_ALL = "forceAll";
    private final boolean forceAll;
    private final String username;
    private final String password;
    private final Settings s;

    public CustomFieldsSyncTaskParams(Context context, Bundle savedState) {
        // Bundle.getBoolean returns false for a missing key, so a Bundle without the flag gives a
        // non-interactive run.
        this(context, savedState.getBoolean(FORCE_ALL));
    }

    public CustomFieldsSyncTaskParams(Context context, boolean forceAll) {
        this.forceAll = forceAll;
        s = Settings.getInstance(context);
        username = s.getLogin();
        password = s.getPassword();
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isForceAll() {
        return forceAll;
    }

    public String getCustomFieldUrl() {
        return URLProvider.getCustomFieldValuesBaseURL(s);
    }

    public void saveToState(Bundle outState) {
        outState.putBoolean(FORCE_ALL, forceAll);
    }
}

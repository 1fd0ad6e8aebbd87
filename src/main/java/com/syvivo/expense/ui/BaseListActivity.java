package com.syvivo.expense.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;

import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;

/**
 * Base of the app's screens: the settings, whether this is a clean start (no saved state), the
 * app's auto stand-by while no screen is showing, and logging under a tag built from the class name.
 */
public class BaseListActivity extends ListActivity {

    protected Settings settings;

    protected boolean isCleanStart;

    private String tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCleanStart = savedInstanceState == null;
        settings = Settings.getInstance(this);
    }

    /** Back on screen: the app is not going to stand-by. */
    @Override
    protected void onResume() {
        super.onResume();
        getApp().cancelAutoStandBy();
    }

    /** Off screen: the app goes to stand-by (GPS off) unless a screen comes back in time. */
    @Override
    protected void onPause() {
        super.onPause();
        getApp().scheduleAutoStandBy();
    }

    public Settings getSettings() {
        return settings;
    }

    protected String getTag() {
        if (tag == null) {
            tag = getString(R.string.log_tag_prefix) + " " + getClass().getSimpleName();
        }
        return tag;
    }

    protected ExpenseApplication getApp() {
        return (ExpenseApplication) getApplication();
    }

    protected void log(String message) {
        Log.d(getTag(), message);
    }

    protected void logInfo(String message) {
        Log.i(getTag(), message);
    }

    protected void log(String message, Throwable e) {
        Log.e(getTag(), message, e);
    }
}

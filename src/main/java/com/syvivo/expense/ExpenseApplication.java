/*
 * Process-wide Application object that holds state shared by the app's components. An auto
 * stand-by timer, after one hour, marks the app as standing by and stops GPS listening. Main and
 * fallback GPS coordinates are each guarded by their own lock. Sync-loop flags and values handed
 * between screens, such as old mileages, graph strings and the new expense type, are also kept
 * here. onCreate builds the log tag and starts background address detection; onTerminate stops GPS
 * and shuts detection down. Locking differs per field: autoStandByLock for stand-by, a lock per
 * coordinate, the instance monitor for sync flags, none elsewhere.
 */
package com.syvivo.expense;

import android.app.Application;
import android.util.Log;

import com.syvivo.expense.gps.GPSCoordinates;
import com.syvivo.expense.gps.GPSLocator;
import com.syvivo.expense.gps.addressdecoding.BackgroundAddressDetector;

import java.util.Timer;
import java.util.TimerTask;

public class ExpenseApplication extends Application {
    /**
     * Set in onCreate; the log helpers use it as their tag.
     */
    private String tag;

    /**
     * Reads the volatile flag without taking autoStandByLock.
     */
    public boolean isStandBy() {
        return standBy;
    }

    /**
     * Cancels any pending countdown and clears stand-by; it does not restart GPS listening.
     */
    public void cancelAutoStandBy() {
        synchronized (autoStandByLock) {
            log("cancelAutoStandBy");
            if (autoStandByTimer != null) {
                autoStandByTimer.cancel();
                autoStandByTimer = null;
            }
            standBy = false;
        }
    }

    /**
     * Captures the timer current at construction, so it must be created after autoStandByTimer is
     * assigned, as in scheduleAutoStandBy.
     */
    private class AutoStandByTask extends TimerTask {

        private final Timer timer = autoStandByTimer;

        @Override
        public void run() {
            synchronized (autoStandByLock) {
                // A task whose timer was replaced or cancelled while it waited for the lock finds
                // a different timer (or null) here and does nothing, so only the latest schedule
                // can enter stand-by.
                if (timer != autoStandByTimer)
                    return;
                standBy = true;
                GPSLocator.getInstance(ExpenseApplication.this).stopListening();
            }
        }

    }

    /**
     * Each call restarts the one-hour countdown, cancelling any earlier timer and clearing
     * stand-by.
     */
    public void scheduleAutoStandBy() {
        synchronized (autoStandByLock) {
            log("scheduleAutoStandBy");
            if (autoStandByTimer != null)
                autoStandByTimer.cancel();
            standBy = false;
            autoStandByTimer = new Timer();
            autoStandByTimer.schedule(new AutoStandByTask(),
                    AUTO_STAND_BY_DELAY);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // For example "<app name>: ExpenseApplication".
        tag = getString(R.string.app_name) + ": "
                + this.getClass().getSimpleName();
        logInfo("onCreate");
        initStaticStringResources();
        BackgroundAddressDetector.init(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logInfo("onLowMemory");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        logInfo("onTerminate");
        GPSLocator gpsLocator = GPSLocator.getInstance(this);
        gpsLocator.stopListening();
        BackgroundAddressDetector.shutdown();
    }

    private void initStaticStringResources() {
    }

    /**
     * Both start as empty strings and change only through their setters.
     */
    private String _oldToMileage = "";
    private String _oldFromMileage = "";

    public String getOldToMileage() {
        return _oldToMileage;
    }

    public String getOldFromMileage() {
        return _oldFromMileage;
    }

    public void setOldToMileage(String _oldToMileage) {
        this._oldToMileage = _oldToMileage;
    }

    public void setOldFromMileage(String _oldFromMileage) {
        this._oldFromMileage = _oldFromMileage;
    }

    private void logInfo(String msg) {
        Log.i(tag, msg);
    }

    private void log(String msg) {
        Log.d(tag, msg);
    }

    public boolean isFetchFoursquareVendors() {
        return fetchFoursquareVendors;
    }

    public void setFetchFoursquareVendors(boolean fetchFoursquareVendors) {
        this.fetchFoursquareVendors = fetchFoursquareVendors;
    }

    private String pieValues;
    private String pieLabels;

    private String monthlyTotals;

    /**
     * Stores the three graph strings together, without any locking.
     */
    public void setGraphValues(String monthlyTotals,
            String pieLabels, String pieValues) {
        this.monthlyTotals = monthlyTotals;
        this.pieLabels = pieLabels;
        this.pieValues = pieValues;
    }

    public String getMonthlyTotals() {
        return monthlyTotals;
    }

    public String getPieLabels() {
        return pieLabels;
    }

    public String getPieValues() {
        return pieValues;
    }

    // holds the flag that if there is need to update custom fields visibility
    // on UI list
    private boolean updateCustomFieldsVisibilityOnUIList;

    public boolean isUpdateCustomFieldsVisibilityOnUIList() {
        return updateCustomFieldsVisibilityOnUIList;
    }

    public void setUpdateCustomFieldsVisibilityOnUIList(
            boolean updateCustomFieldsVisibilityOnUIList) {
        this.updateCustomFieldsVisibilityOnUIList = updateCustomFieldsVisibilityOnUIList;
    }

    /**
     * Guards autoStandByTimer and the writes to standBy in the schedule, cancel and timer-task
     * paths.
     */
    private Object autoStandByLock = new Object();
    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private static final int AUTO_STAND_BY_DELAY = 1 * 60 * 60 * 1000;
    /**
     * Volatile so isStandBy sees writes made under the lock without taking it.
     */
    private volatile boolean standBy;
    /**
     * Null when no countdown is pending.
     */
    private Timer autoStandByTimer;
    private Object mainCoordinatesLock = new Object();
    private GPSCoordinates mainCoordinates;
    private Object fallbackCoordinatesLock = new Object();
    private GPSCoordinates fallbackCoordinates;
    public static final Object GET_PROVISIONING_PROFILE_LOCK = new Object();
    /**
     * Volatile so a write by one thread is seen by readers on other threads.
     */
    private volatile boolean outOfOrderTwoWaySyncRequested = false;
    private boolean fetchFoursquareVendors;

    public void setOutOfOrderTwoWaySyncRequested(
            boolean outOfOrderTwoWaySyncRequested) {
        this.outOfOrderTwoWaySyncRequested = outOfOrderTwoWaySyncRequested;
    }

    /** it is up to the caller to synchronize the access for the result */
    public boolean isOutOfOrderTwoWaySyncRequested() {
        return outOfOrderTwoWaySyncRequested;
    }

    /** public getter for the lock of main coordinates */
    public Object getMainCoordinatesLock() {
        return mainCoordinatesLock;
    }

    /** to set the main coordinates */
    public void setMainCoordinates(GPSCoordinates mainCoordinates) {
        synchronized (mainCoordinatesLock) {
            logInfo("setMainCoordinates: setting the " + mainCoordinates);
            this.mainCoordinates = mainCoordinates;
        }
    }

    /** to get the main coordinates */
    public GPSCoordinates getMainCoordinates() {
        synchronized (mainCoordinatesLock) {
            logInfo("getMainCoordinates: going to return " + mainCoordinates);
            return mainCoordinates;
        }
    }

    /** public getter for the lock of fallback coordinates */
    public Object getFallbackCoordinatesLock() {
        return fallbackCoordinatesLock;
    }

    /** to set the fallback coordinates */
    public void setFallbackCoordinates(GPSCoordinates fallbackCoordinates) {
        synchronized (fallbackCoordinatesLock) {
            logInfo("setFallbackCoordinates: setting the " + fallbackCoordinates);
            this.fallbackCoordinates = fallbackCoordinates;
        }
    }

    /** to get the fallback coordinates */
    public GPSCoordinates getFallbackCoordinates() {
        synchronized (fallbackCoordinatesLock) {
            logInfo("getFallbackCoordinates: going to return "
                    + fallbackCoordinates);
            return fallbackCoordinates;
        }
    }

    private boolean syncLoopRunning;
    private boolean restoringFromServer;
    private boolean syncLoopSleeping;

    /**
     * The sync-loop and restore flags share the instance monitor, so their reads and writes are
     * serialized against each other.
     */
    public synchronized void setSyncLoopRunning(boolean set) {
        syncLoopRunning = set;
        log("setSyncLoopRunning: been set to " + set);
    }

    public synchronized boolean isSyncLoopRunning() {
        return syncLoopRunning;
    }

    public synchronized void setRestoringFromServer(boolean restoringFromServer) {
        this.restoringFromServer = restoringFromServer;
    }

    public synchronized boolean isRestoringFromServer() {
        return restoringFromServer;
    }

    public synchronized void setSyncLoopSleeping(boolean syncLoopSleeping) {
        this.syncLoopSleeping = syncLoopSleeping;
    }

    public synchronized boolean isSyncLoopSleeping() {
        return syncLoopSleeping;
    }

    /**
     * Null until set, so callers must handle an unset value.
     */
    private Integer newExpenseType;

    public void setNewExpenseType(Integer newExpenseType) {
        this.newExpenseType = newExpenseType;
    }

    public Integer getNewExpenseType() {
        return newExpenseType;
    }
    
}

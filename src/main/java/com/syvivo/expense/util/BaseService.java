/*
 * A base Android service whose lifecycle callbacks and start and stop calls log their own name at
 * info level, then pass through to Service. It gives subclasses a shared log tag and logging
 * helpers.
 */
package com.syvivo.expense.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.R;

public class BaseService extends Service {

    private String tag;
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	logInfo("onCreate");
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		logInfo("onDestroy");
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		logInfo("onRebind");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		logInfo("onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		logInfo("onBind");
		return null;
	}

	@Override
	public ComponentName startService(Intent service) {
		logInfo("startService");
		return super.startService(service);
	}

	@Override
	public boolean stopService(Intent name) {
		logInfo("stopService");
		return super.stopService(name);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logInfo("onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The tag is built on first use and then cached. getClass() returns the runtime class, so each
	 * subclass logs under its own simple name after the resource prefix.
	 */
	protected String getTag() {
    	if (tag == null) {
    		tag = getString(R.string.log_tag_prefix) + " " + getClass().getSimpleName();
    	}
    	return tag;
    }
    
    /**
     * Casts without a check, so it throws ClassCastException if the application object is not an
     * ExpenseApplication.
     */
    protected ExpenseApplication getApp() {
    	return (ExpenseApplication)getApplication();
    }
    
    protected void log(String message) {
    	Log.d(getTag(), message);
    }
    
    protected void logInfo(String message) {
    	Log.i(getTag(), message);
    }
    
    /**
     * Unlike the one-argument overload, this logs at error level and includes the stack trace of
     * e.
     */
    protected void log(String message, Throwable e) {
    	Log.e(getTag(), message, e);
    }
}

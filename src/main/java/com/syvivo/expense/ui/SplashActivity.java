/*
 * Shows a splash view and, on a clean start, runs a startup check in the background after a short
 * delay, then opens the next screen and finishes. A Handler posts a Runnable that starts
 * SplashTask, and back cancels both the pending post and a running task. The task reads settings
 * and starts GPS on the UI thread, then picks the Intent to open in the background: browser login
 * for a walled network, lockout, account creation, or the expense list with warning flags. It
 * starts that Intent in onPostExecute. The task's intent and showExternalBrowser fields carry the
 * result from one step to the next.
 */
package com.syvivo.expense.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.StartupDataChecker;
import com.syvivo.expense.gps.GPSLocator;
import com.syvivo.expense.ui.view.SplashView;
import com.syvivo.expense.util.SubscriptionCheckTask;
import com.syvivo.expense.util.WalledGardenInternetAccessHelper;
import com.syvivo.expense.util.db.DBHelper;
import com.syvivo.expense.util.db.TestListHelper;
import com.syvivo.expense.util.ui.WelcomWizardUiUtils;
import com.syvivo.expense.util.validator.CredentialsValidator;

public class SplashActivity extends BaseActivity {

	/**
	 * Extra key, set to true when the account screen is opened from startup.
	 */
	public static final String IN_STARTUP = "inStartup";

	private SplashTask splashTask;
	
	/**
	 * The Handler is created along with the activity on the UI thread, so the launcher runs there,
	 * which is where AsyncTask.execute must be called.
	 */
	private Handler handler = new Handler();
    private Runnable launcher = new Runnable() {
        @Override
        public void run() {
        	splashTask = (SplashTask) new SplashTask().execute();
        }
    };

    private static final int SPLASH_DELAY_TIME = 500; //in milliseconds    

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		log("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash_activity);
		setPersistent(true);
        
		LinearLayout container = (LinearLayout) findViewById(R.id.splash_container);
		// The same border width pads the container and is passed to SplashView.
		int padding = WelcomWizardUiUtils.getBgBorderWidth(this);
		container.setPadding(padding, padding, padding, padding);
		SplashView splashView = new SplashView(this, padding);
		container.addView(splashView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// When isCleanStart is false nothing is posted, so this resume starts no task.
		if(isCleanStart) {
			handler.postDelayed(launcher, SPLASH_DELAY_TIME);
		}
	}
	
	@Override
	public void onBackPressed() {
		log("onBackPressed");
		
		cancelLauncer();
		
		// cancel(true) sets isCancelled, which doInBackground checks between steps, and makes the
		// task end in onCancelled instead of onPostExecute, so no next screen is started.
		if(splashTask != null && splashTask.getStatus() != AsyncTask.Status.FINISHED) {
			splashTask.cancel(true);
			splashTask = null;
		}
		
		super.onBackPressed();
	}

    private void cancelLauncer() {
    	log("going to cancel launcher..");
    	handler.removeCallbacks(launcher);
    }

	private class SplashTask extends AsyncTask<Void, Void, Void> {

		private static final String TAG = "Ledgerly Expense: SplashTask";
		
		/**
		 * Set in doInBackground and read in onPostExecute; when it is true, intent stays null and
		 * the browser is opened instead.
		 */
		private boolean showExternalBrowser = false;		
		private Intent intent;
		
		private GPSLocator gpsLocator;
		
		@Override
		protected void onPreExecute() {
			log("onPreExecute: entered");
			
			// Settings are loaded on the UI thread before the background work, which then reads
			// the login and password from them.
			settings = Settings.getInstance(SplashActivity.this);
			
			if(settings.isExitApp()) {
				//reset exitApp in case it was set to true by previous instance
				try {
					settings.setExitApp(false).save();
				} catch (Settings.SettingsNotSavedException e) {
					log("failed to persist 'settings.setExitApp(false)' state", e);
				}
			}
			
			gpsLocator = GPSLocator.getInstance(SplashActivity.this);

			// GPS listening starts only if it is enabled in settings; whether it is listening
			// later decides the GPS warning extra.
			if (settings.isUseGPS()) {
				gpsLocator.startListening();
			}
			
			log("onPreExecute: passed");
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			log("doInBackground: entered");

			// A walled network skips every other check, so intent stays null on this path.
			if (WalledGardenInternetAccessHelper
					.isWalled(SplashActivity.this)) {
				// internet access needs a login in the browser first
				showExternalBrowser = true;

			} else {
				getApp().setFetchFoursquareVendors(true);

				if (CredentialsValidator.isAppStartAllowed(
						settings.getLogin(), settings.getPassword())) {
					// The result may be null, which is treated like an unlocked result with
					// nothing pending.
					StartupDataChecker.Result startupCheckResult = StartupDataChecker.check(
							SplashActivity.this, settings);
					log("doInBackground: startupCheckResult = "
							+ startupCheckResult);
					
					// Cancellation is checked after the slow startup check, so a cancelled task
					// returns without building an intent.
					if(isCancelled()) {
						log("doInBackground: cancelled");
						
						return null;
					}						
					
					if (startupCheckResult != null && startupCheckResult.isLocked) {
							intent = new Intent(SplashActivity.this, LockoutActivity.class);
							intent.putExtra("lockout_message", startupCheckResult.lockoutMessage);
					} else {//not locked down
					
						//record pending requests in settings
						if (startupCheckResult != null) {
							if (startupCheckResult.loadCustomCategoryLists) {
								settings.setLoadCustomCategoryLists(true);
							}
							if (startupCheckResult.requestDeviceToServerEdits) {
								settings.setBulkPhoneServerSyncRequested(
										true);
							}
							// Settings are saved once, and only when at least one pending flag was
							// set.
							if (startupCheckResult.loadCustomCategoryLists
									|| startupCheckResult.requestDeviceToServerEdits) {
								try {
									settings.save();
								} catch (Settings.SettingsNotSavedException e) {
									log("failed to persist settings state",
											e);
								}
							}
							// A limit of -1 skips stale-item removal.
							if (startupCheckResult.expenseAgeLimit != -1L) {
								removeStaleItems(startupCheckResult.expenseAgeLimit);
							}
						}
						
						intent = new Intent(SplashActivity.this,
								ExpenseListActivity.class);

						//check if we should display the "Please subscribe" note
						boolean showSubscribeDialog = false; //default to not show
						
						try {
							log("doInBackground: going to check for subscription status");
							
							if(isCancelled()) {
								log("doInBackground: cancelled");
								
								return null;
							}
							
							showSubscribeDialog = !SubscriptionCheckTask
									.isSubscriber(SplashActivity.this);
						} catch (Exception e) {
							//just log it and go on without the subscribe note
							log("doInBackground: got Exception while checking for subscriber", e);
							
							if(isCancelled()) {
								log("doInBackground: cancelled");
								
								return null;
							}								
						}
						
						// showSubscribeDialog is true only when the check ran and reported no
						// subscription. The GPS extra below is true only when GPS is listening and
						// no location provider is enabled, so it is false if listening never
						// started.
						intent.putExtra(
								"subscribeWarning.show",
								showSubscribeDialog);
						
						
						//check if we should display the "Please enable GPS" note
						intent.putExtra("enableGpsWarning.show",
								gpsLocator.isListening() ? !gpsLocator.isAnyProviderEnabledOnDevice() : false);							
						
					}//else: not locked down
					
					// On a clean start 100 test items are inserted on both the locked and the
					// unlocked path.
					if(isCleanStart) {
						TestListHelper.insertItems(100, SplashActivity.this);
					}						
				} else {
					// prompt user for credentials
					log("doInBackground: users should provide credentials in order to start the app");

					// The account screen is opened with IN_STARTUP set to true.
					intent = new Intent(SplashActivity.this,
							CreateAccountActivity.class);
					intent.putExtra(IN_STARTUP, true);
				}

				log("doInBackground: going to return..");
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			log("onCancelled: entered");
			
			if(gpsLocator != null) {
				gpsLocator.stopListening();
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			log("onPostExecute: entered");
			
			SplashActivity context = SplashActivity.this;
			
			// startActivity needs a non-null intent. Every path through doInBackground that does
			// not return early sets either intent or showExternalBrowser, and the early returns
			// happen only after cancellation, when onPostExecute does not run.
			if(showExternalBrowser) {
				WalledGardenInternetAccessHelper.openExternalBrowser(context);
			} else {
				context.startActivity(intent);
			}
			
			log("onPostExecute: going to finish SplashActivity..");
			// The splash finishes in both branches, so back from the next screen does not return
			// here.
			context.finish();
		}
		
	    private void removeStaleItems(long expenseAgeLimit) {
	        log("removeStaleItems: entered, expenseAgeLimit = " + expenseAgeLimit);

	        // The helper is cleaned up in finally even when opening the database fails.
	        DBHelper dbHelper = new DBHelper(getApplicationContext());
	        try {
				dbHelper.establishDb(true);
				// The limit is an age; rows dated before now minus that age are stale.
				dbHelper.deleteStaleItems(System.currentTimeMillis() - expenseAgeLimit);
			} catch (DBHelper.EstablishDBException e) {
				log("removeStaleItems: failed to establish Db", e);
			} finally {
				dbHelper.cleanup();
			}
	    }        
	    
		/**
		 * These overloads hide the activity's log methods inside the task and tag messages with
		 * the task's TAG.
		 */
		private void log(final String msg) {
			Log.d(TAG, msg);
		}
		
		private void log(final String msg, final Throwable throwable) {
			Log.e(TAG, msg, throwable);
		}
	}
}

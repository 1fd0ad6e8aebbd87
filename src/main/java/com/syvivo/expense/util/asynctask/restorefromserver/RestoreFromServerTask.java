/*
 * Restores expense records and their receipt images from the server into the local database on a
 * background thread, while a popup shows progress. The constructor builds the wake and Wi-Fi
 * locks, the progress popup with its cancel path, and a popup shown while a cancel completes.
 * onPreExecute acquires the locks and shows the popup. doInBackground waits for the application's
 * sync loop to sleep, then runs prepareBulkSync, getDirtiedList, chunked getExpenseDetails calls,
 * a create-or-update pass over the records and a pass of image downloads. Its result reaches the
 * host activity through onPostExecute, while clean-up of locks and references is shared between
 * doInBackground's finally block, onPostExecute and onCancelled.
 */
package com.syvivo.expense.util.asynctask.restorefromserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.ResponseParser;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.model.TimeMeasure;
import com.syvivo.expense.restorefromserver.InsufficientCredentialsException;
import com.syvivo.expense.restorefromserver.RestoreFromServerException;
import com.syvivo.expense.restorefromserver.RestoreFromServerTaskResult;
import com.syvivo.expense.restorefromserver.ServerIdParser;
import com.syvivo.expense.restorefromserver.UnauthorizedException;
import com.syvivo.expense.twowaysync.DownloadImageParams;
import com.syvivo.expense.twowaysync.ExpenseDetailsItem;
import com.syvivo.expense.twowaysync.ExpenseDetailsParser;
import com.syvivo.expense.ui.ExpenseStorageSettingsActivity;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.DateHelper;
import com.syvivo.expense.util.DateStorageHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.db.DBHelper;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * AsyncTask that takes the 'restore from server' action on UI thread and makes all the required sequence of moves in
 * background, not disturbing the UI. Result of the action is reported back to the calling Activity on the success or failure of the action.
 */

public class RestoreFromServerTask extends AsyncTask<Void, RestoreFromServerProgressItem, RestoreFromServerTaskResult> {
	
	private static final String TAG = "SyviVo Expense: RestoreFromServerTask";
	/**
	 * Placed between the image endpoint URL and the expense's server id when building a download
	 * request.
	 */
	private static final String PARAMS_ID_START = "?ID=";
	/**
	 * The three MIME fragments are matched with indexOf, so a Content-Type carrying extra
	 * parameters after the type still matches.
	 */
	private static final String IMG_TYPE_JPEG = "image/jpeg";
	private static final String IMG_TYPE_JPG = "image/jpg";
	private static final String IMG_TYPE_PNG = "image/png";
	
	/**
	 * Number of server ids sent per details request; 120 ids, for example, become three requests
	 * of 50, 50 and 20 ids.
	 */
	private static final int IDS_CHUNK_SIZE = 50;
    /**
     * Prefix of the numbered query parameters built by getIdsParamsString, which adds the 1-based
     * index and the id after it.
     */
    private static final String EXPENSE_ID = "ExpenseID.";
    /**
     * Names of response elements read by prepareBulkSync; a ReturnCode other than "0" makes it
     * fail with the UserMessage text.
     */
    private static final String USER_MESSAGE = "UserMessage";
	private static final String RETURN_CODE = "ReturnCode";
	private static final String NO_ERROR_CODE = "0";
    
	/**
	 * Both locks are made non-reference-counted in the constructor, so one release frees them
	 * however many times acquire was called.
	 */
	private final WifiManager.WifiLock wifiLock;
	private final PowerManager.WakeLock wakeLock;
    /**
     * Must be an Activity as well, since it is cast to both Context and Activity; it is set to
     * null once the task has finished or been cancelled.
     */
    private IRestoreFromServerHostActivity host;
    private Context context;
    private Settings settings;
    /**
     * Set to null when the user cancels or when onPostExecute dismisses it, so onPostExecute
     * checks for null before touching it.
     */
    private AlertDialog progress;
    /**
     * Indeterminate popup shown while a cancel request waits for doInBackground to reach its next
     * isCancelled check.
     */
    private ProgressDialog cancelProgress;
    private TextView expenseProgressLabel;
    private TextView receiptProgressLabel;
    private ProgressBar expenseProgressBar;
    private ProgressBar receiptProgressBar;
    

    /**
     * Has to run on the UI thread because it inflates views and creates dialogs; settings is read
     * last and is used by every request method.
     */
    public RestoreFromServerTask(IRestoreFromServerHostActivity host) {
    	log("in constructor");
    	this.host = host;
    	this.context = (Context)host;
    	
    	PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    	WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	// A screen-dim wake lock keeps the CPU running and the screen on (dimmed) during a long
    	// restore; it is acquired in onPreExecute.
    	wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "RestoreFromServerTaskWakeLock");
        wakeLock.setReferenceCounted(false);
        wifiLock = wifiManager.createWifiLock("RestoreFromServerTaskWifiLock");
        wifiLock.setReferenceCounted(false);

        // Finds the task through the host rather than using this one, so it cancels whichever task
        // the host now holds, and the guard makes a second call a no-op. cancel(false) does not
        // interrupt the worker thread: doInBackground stops only at its next isCancelled check,
        // which is why cancelProgress is shown here and dismissed later.
        final Runnable canceller = new Runnable() {
    		public void run() {
    			RestoreFromServerTask t = RestoreFromServerTask.this.host.getRestoreFromServerTask();
                if (t != null && ! t.isCancelled() && t.getStatus() != AsyncTask.Status.FINISHED) {
                    t.cancel(false);
                    cancelProgress.show();
                    progress = null;
                    
                    // The locks are freed right away, without waiting for doInBackground to stop.
                    if (wakeLock.isHeld()) wakeLock.release();
            		if (wifiLock.isHeld()) wifiLock.release();
                }
    		}
    	};
    	
    	// build progress popup...
        LayoutInflater inflater = ((Activity)host).getLayoutInflater();
        View progressView = inflater.inflate(R.layout.restore_from_server_progress_view, null);
        expenseProgressLabel = (TextView)progressView.findViewById(R.id.expense_progress_label);
        receiptProgressLabel = (TextView)progressView.findViewById(R.id.receipts_progress_label);
        expenseProgressBar = (ProgressBar)progressView.findViewById(R.id.expense_progress);
        receiptProgressBar = (ProgressBar)progressView.findViewById(R.id.receipts_progress);
        
        // The neutral button and the cancel listener both run the same canceller, so cancelling
        // through the button or through BACK takes the same route.
        progress =
    		new AlertDialog.Builder(context).
				setView(progressView).
				setTitle(R.string.receipts_progress_main_label).
				setCancelable(true).
				// this listener when attached as a OnClickListener is not called with BACK button, but otherwise - it is!
    			setNeutralButton(
					context.getString(R.string.cancel), 
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						log("inside ProgressDialog.OnCancelListener");
    						canceller.run();
    					}
    				}
                ).
    			// this listener called when user presses BACK button, but it is not called on click if attached as an
    			// OnClickListener, so we need OnCancelListener too!
    			setOnCancelListener(
    				new DialogInterface.OnCancelListener() {
    					public void onCancel(DialogInterface dialog) {
    						log("inside ProgressDialog.OnCancelListener");
    						canceller.run();
    					}
    				}
                ).
                create();
        
        // Made non-cancelable so the user cannot dismiss it while the background work is still
        // winding down.
        cancelProgress = new ProgressDialog(context);
        cancelProgress.setMessage(context.getString(R.string.restore_from_server_task_cancel_progress_popup_msg));
    	cancelProgress.setIndeterminate(true);
    	cancelProgress.setCancelable(false);
    	
        settings = Settings.getInstance(context);
    }
    
    /**
     * Runs on the UI thread before doInBackground; the locks stay held until the canceller or
     * onPostExecute releases them.
     */
    protected void onPreExecute() {
    	log("onPreExecute: entered");
    	wakeLock.acquire();
    	wifiLock.acquire();
    	progress.show();
    }
    
    /**
     * Ignores updates once cancelled, because the progress popup has already been dropped by then.
     * Only values[0] is read, since publishProgress below always sends a single item.
     */
    protected void onProgressUpdate(RestoreFromServerProgressItem... values) {
    	if (! isCancelled()) {
    		RestoreFromServerProgressItem progressData = values[0];
    		log("onProgressUpdate: " + progressData);
    		
    		TextView progressLabel;
    		ProgressBar progressBar;
    		int progressMessageResId;
    		// ExpenseDownload and Expense share the expense bar, so the bar first counts
    		// downloaded details and then counts processed records, each time with its own label
    		// text.
    		switch (progressData.type) {
    		case Expense:
    			progressLabel = expenseProgressLabel;
    			progressBar = expenseProgressBar;
    			progressMessageResId = R.string.expense_progress_label;
    			break;
    		case Receipt:
    			progressLabel = receiptProgressLabel;
    			progressBar = receiptProgressBar;
    			progressMessageResId = R.string.receipts_progress_label;
    			break;
    		case ExpenseDownload:
    			progressLabel = expenseProgressLabel;
    			progressBar = expenseProgressBar;
    			progressMessageResId = R.string.expensedownload_progress_label;
    			break;
    		default:
    			throw new RuntimeException("should never happen");
    		}
    		
			// The label string is formatted with done and total; for example, done 30 and total
			// 120 show 30 of 120 and set the bar to max 120, progress 30.
			progressLabel.setText(context.getString(progressMessageResId, progressData.done, progressData.total));
			progressBar.setMax(progressData.total);
			progressBar.setProgress(progressData.done);
    	}
    }
    
    /**
     * Convenience wrapper that builds the single progress item sent to onProgressUpdate.
     */
    private void publishProgress(RestoreFromServerProgressItem.Type type, int done, int total) {
    	publishProgress(new RestoreFromServerProgressItem(type, done, total));
    }
    
	/**
	 * Runs on the worker thread. Every early return goes through the finally block, which closes
	 * the database and clears the restoring flag. Cancellation is polled between all steps and
	 * ends with a null result, in which case AsyncTask calls onCancelled instead of onPostExecute.
	 */
	protected RestoreFromServerTaskResult doInBackground(Void... parameters) {
			log("doInBackground: entered");
			RestoreFromServerTaskResult taskResult = null;
			ExpenseApplication app = (ExpenseApplication)((Activity)context).getApplication();
			DBHelper dbHelper = new DBHelper(context);
			
			try {
				// Set to true when control was taken at once, that is, when the app reported the
				// sync loop as not running; the wait loop below is then skipped.
				boolean isSyncLoopRunning = false;
				// The check and the setting of the flag happen under the app's monitor, so they
				// are atomic toward other code that synchronizes on the same app object.
				synchronized (app) {
					if (! app.isSyncLoopRunning()) {
						// we can take the control
						logInfo("doInBackground: SyncLoop is not running, so setting RestoringFromServer to true");
						app.setRestoringFromServer(true);
						isSyncLoopRunning = true;
					}
					else {
						logInfo("doInBackground: SyncLoop is running, so need to wait until it falls asleep");
					}
					
				}
				
				if (! isSyncLoopRunning) {
					// Polls every 200 ms until the sync loop reports that it is asleep. Interrupts
					// are ignored, and a cancel during the wait ends the task before any network
					// work starts.
					while (! app.isSyncLoopSleeping()) {
						try {
							Thread.sleep(200);
						}
						catch (InterruptedException e) {
						}

						if (isCancelled()) {
							return null;
						}
					}
				}
				
				// Set on both paths, so the waiting path also marks the app as restoring once the
				// loop is asleep.
				app.setRestoringFromServer(true);

				logInfo("doInBackground: SyncLoop has fallen asleep, so RestoringFromServer has been set to true");
				
	        	// Missing credentials fail the task before any request is made; the failure result
	        	// wraps an InsufficientCredentialsException.
	        	if (TextUtils.isEmpty(settings.getPassword()) || TextUtils.isEmpty(settings.getLogin())) {
	        		// no credentials, so reporting failure back to calling activity
	        		taskResult = new RestoreFromServerTaskResult(new InsufficientCredentialsException(), context);
	        		return taskResult;
	    		}
				else if (isCancelled()) {
					return null;
				}
	        	else {
					log("doInBackground: going to open DB..");
					// Opened here and closed by dbHelper.cleanup() in the finally block, whatever
					// the outcome.
					dbHelper.establishDb(true);

	        		try {
	        			// Must succeed before getDirtiedList is called. The request helpers wrap
	        			// the real error in RestoreFromServerException, so getCause() is what gets
	        			// reported.
	        			prepareBulkSync();
	        		}
	        		catch (RestoreFromServerException e) {
	        			if (isCancelled()) {
		        			return null;
		        		}
	        			
	        			log("doInBackground: going to break the action..");
	        			taskResult = new RestoreFromServerTaskResult(e.getCause(), context);
	        			return taskResult;
	        		}
	        		
	        		if (isCancelled()) return null;
	        		
	        		// get the list of ids of all objects considered (by the server) to be 'dirty' on the device,
	        		// so need to be downloaded from server
	        		ArrayList<String> dirtiedList;
	        		try {
	        			// May return null only when the task was cancelled inside it, which the
	        			// isCancelled check that follows catches before the list is used.
	        			dirtiedList = getDirtiedList(settings, context);
	        		}
	        		catch (RestoreFromServerException e) {
	        			if (isCancelled()) {
		        			return null;
		        		}
	        			
	        			log("doInBackground: going to break the action..");
	        			taskResult = new RestoreFromServerTaskResult(e.getCause(), context);
	        			return taskResult;
	        		}
	        		
	        		if (isCancelled()) return null;
	        		
	        		// An empty id list counts as a success, with a message saying there is nothing
	        		// to download.
	        		if (dirtiedList.isEmpty()) {
	        			// no expenses on server yet, nothing to download
	        			log("doInBackground: no expenses found on server, going to break the action..");
	        			taskResult = new RestoreFromServerTaskResult(
	        				context.getString(R.string.restore_from_server_task_no_expenses_to_download_msg), true
	        			);
	        			return taskResult;
	        		}
	        		
	        		final int dirtiedListSize = dirtiedList.size();
	        		log("doInBackground: dirtiedListSize = " + dirtiedListSize);
	        		
	        		ArrayList<ExpenseDetailsItem> expenseDetailsItems =
	        			new ArrayList<ExpenseDetailsItem>(dirtiedListSize);
	        		
	        		// i walks the list in steps of IDS_CHUNK_SIZE. The inner loop copies at most
	        		// 50 ids and stops at the end of the list, so 120 ids give chunks starting at
	        		// 0, 50 and 100, the last one holding 20.
	        		for (int i=0; i<dirtiedListSize; i+=IDS_CHUNK_SIZE) {
		        		if (isCancelled()) return null;

		        		ArrayList<String> dirtiedListChunk = new ArrayList<String>(IDS_CHUNK_SIZE);
		        		for (int j=0; j<IDS_CHUNK_SIZE; j++) {
		        			if (i + j < dirtiedListSize)
		        				dirtiedListChunk.add(dirtiedList.get(i + j));
		        			else
		        				break;
		        		}

		        		if (isCancelled()) return null;

		        		if (! dirtiedListChunk.isEmpty()) {
			        		// get the detailed info providing all fields specific to each object
			        		// (xml string is expected, need to parse it further to convert it into
		        			// ExpenseDetailsItem objects)
			        		String expenseDetails;
			        		try {
			        			// A failed request for any chunk ends the whole restore, and
			        			// details already downloaded from earlier chunks are dropped.
			        			expenseDetails = getExpenseDetails(dirtiedListChunk, settings, context);
			        		}
			        		catch (RestoreFromServerException e) {
			        			if (isCancelled()) {
				        			return null;
				        		}

			        			log("doInBackground: going to break the action..");
			        			taskResult = new RestoreFromServerTaskResult(e.getCause(), context);
			        			return taskResult;
			        		}

			        		if (isCancelled()) return null;

			        		log("doInBackground: got expenseDetails xml, going to parse it for expenseDetailsItems..");
			        		try {
				        		// A parse error of any kind, Throwable included, ends the whole
				        		// restore, unlike the per-record failures later, which only skip
				        		// that record.
				        		ArrayList<ExpenseDetailsItem> chunkItems = ExpenseDetailsParser.parse(expenseDetails);
				        		if (isCancelled()) return null;
				        		
				        		for (int j=0;  j<chunkItems.size(); j++) {
				        			expenseDetailsItems.add(chunkItems.get(j));
				        			// done is the running count across all chunks and total is the
				        			// number of ids, so the bar stops short of full if the server
				        			// returns fewer items than were asked for.
				        			publishProgress(
				        				RestoreFromServerProgressItem.Type.ExpenseDownload, expenseDetailsItems.size(), dirtiedListSize
				        			);
				        		}
			        		}
			        		catch (Throwable e) {
			        			if (isCancelled()) {
				        			return null;
				        		}

			        			log("doInBackground: failed to parse expense details, going to break the action..", e);
			        			taskResult = new RestoreFromServerTaskResult(e, context);
			        			return taskResult;
			        		}
		        		}
	        		}
	        		
	        		if (isCancelled()) return null;
	        		
		        	ArrayList<DownloadImageParams> downloadImageParamsList = new ArrayList<DownloadImageParams>();
	        		final int expenseDetailsItemsSize = expenseDetailsItems.size();
	        		Expense e;
	        		// The try has only a finally, so progress is published for every record,
	        		// including ones skipped by continue. A database error thrown by findExpense
	        		// is not caught here and ends the whole task through the outer catch.
	        		for (int i=0; i<expenseDetailsItemsSize; i++) {
	        			try {
	        				if (isCancelled()) return null;

	        				// a failure on a single record skips just that record
	        				ExpenseDetailsItem expenseDetailsItem = expenseDetailsItems.get(i);
	        				String id = expenseDetailsItem.getServerId();
	        				// Returns null when no local record has this server id, which selects
	        				// the create path; otherwise the existing record is updated in place.
	        				e = findExpense(dbHelper, id);
	        				
	        				if (isCancelled()) return null;

	        				if (e == null) {
		        				log("doInBackground: going to create new expense..");
		        				Expense newExpense;
		        				
		        				try {
		        					newExpense = createExpense(expenseDetailsItem, settings);
		        					if (newExpense == null) {
		        						// A null result is turned into an exception so that it
		        						// falls into the same skip-this-record handling as an
		        						// insert failure.
		        						throw new Exception("Created expense can not be null");
		        					}
		        					
		        					log("doInBackground: new expense created, going to save it to DB..");
		        					// createExpense has just set syncedWithServerAt to the current
		        					// time, so the stored creation date is the moment of the
		        					// restore.
		        					Date createdAt = new Date(newExpense.getSyncedWithServerAt());
			        				long testSavedId = dbHelper.insertExpense(newExpense, createdAt);
				        			// insertExpense reports failure as -1, which is turned into an
				        			// exception so that only this record is skipped.
				        			if (testSavedId == -1) {
				        				throw new Exception("Failed to insert expense in DB");
				        			}
				        			log("doInBackground: new expense saved to DB");
		        				}
		        				catch (Exception ex) {
		        					if (isCancelled()) return null;

		        					log("failed to create new expense for " + expenseDetailsItem + 
		        						", going to break processing current expenseDetailsItem and take the next one (if present)..", ex);
		        					continue;
		        				}
		        				
		        				if (isCancelled()) return null;

		        				// The image is queued only after the record is saved; true marks
		        				// it as a new expense, so downloadImage will also flag its image
		        				// as already uploaded.
		        				if (expenseDetailsItem.isHasImage()) {
		        					downloadImageParamsList.add(new DownloadImageParams(newExpense, true));
		        				}
	        				}
	        				else {
	        					final long testId = e.getId();
	        					log("going to update expense (device id: " + testId + ')');
	        					try {
	        						updateExpense(e, expenseDetailsItem);
	        						log("doInBackground: going to update DB for updated expense..");
	        						Date updatedAt = new Date(e.getSyncedWithServerAt());
			        				// Saves the fields that updateExpense copied from the server,
			        				// with syncedWithServerAt as the update date; -1 again means
			        				// failure and skips only this record.
			        				int testSavedId = dbHelper.updateExpense(e, updatedAt);
				        			if (testSavedId == -1) {
				        				throw new Exception("Failed to update DB");
				        			}
				        			log("doInBackground: DB updated");
	        					}
	        					catch (Exception ex) {
	        						if (isCancelled()) return null;

	        						log("doInBackground: failed to update expense (device id: " + testId + ") with " + expenseDetailsItem +
    	        						", going to break processing current expenseDetailsItem and take the next one (if present)..", ex);
    	        					continue;
	        					}
	        					
	        					if (isCancelled()) return null;

	        					if (expenseDetailsItem.isHasImage()) {
		        					// false marks an existing record, so downloadImage leaves its
		        					// uploaded-image flag untouched.
		        					downloadImageParamsList.add(new DownloadImageParams(e, false));
		        				}
	        				}
	        			}
	        			finally {
	        				publishProgress(RestoreFromServerProgressItem.Type.Expense, i + 1, expenseDetailsItemsSize);
	        			}
		        	}
					
					// downloading images and saving them
					final int downloadImageParamsListSize = downloadImageParamsList.size();
					DownloadImageParams downloadImageParams;

					// Publishes 0 of N first, so the receipt bar is reset even when no images are
					// queued and the loop below never runs.
					publishProgress(RestoreFromServerProgressItem.Type.Receipt, 0, downloadImageParamsListSize);
					
					for (int i=0; i<downloadImageParamsListSize; i++) {
						try {
							if (isCancelled()) return null;
							
							downloadImageParams = downloadImageParamsList.get(i);
							
							try {
								// One failed image is logged and skipped; the other images are
								// still tried.
								downloadImage(downloadImageParams, settings, context, dbHelper);
							}
							catch (Exception ex) {
								if (isCancelled()) return null;

								Expense expense = downloadImageParams.getExpense();
								log("failed to download image for expense (deviceId: " + expense.getId() + ", RR id: "
									+ expense.getExpenseIdOnServer() + "), going to try the next one (if present)..");
							}

						}
						finally {
							publishProgress(RestoreFromServerProgressItem.Type.Receipt, i + 1, downloadImageParamsListSize);
						}
					}

					// Reports success even when some records or images were skipped; those
					// failures appear only in the log.
					taskResult = new RestoreFromServerTaskResult(
						context.getString(R.string.restore_from_server_task_success_msg), true
					);
					
					return taskResult;
	        	}
			}
			catch (Exception e) {
				log("doInBackground: got error in RestoreFromServerTask", e);
				taskResult = new RestoreFromServerTaskResult(e, context);
				return taskResult;
			}
			finally {
				log("doInBackground: entered finally block");
				dbHelper.cleanup();
				// Cleared on every outcome, which lets the sync loop go back to its work.
				app.setRestoringFromServer(false);
				// A cancelled task never gets onPostExecute, so its host link and references are
				// cleared here; onCancelled clears them instead if they are still set when it
				// runs.
				if (isCancelled()) {
					log("doInBackground: entered finally block, isCancelled: true");

	        		host.setRestoreFromServerTask(null);
	        		context = null;
	        		settings = null;
	        		
	        		((Activity)host).setPersistent(false);
	        		host = null;
				}
				// Runs on every outcome, so the cancel popup does not stay on screen once the
				// worker has finished.
				cancelProgress.dismiss();
			}
	}
	
    /**
     * Runs on the UI thread only when the task was not cancelled. It dismisses the progress popup
     * if it is still up and passes the result message to the host's success or failure dialog.
     */
    protected void onPostExecute(RestoreFromServerTaskResult result) {
    	log("onPostExecute: entered, result = " + result);
    	
    	try {
    		if (progress != null && progress.isShowing()) {
    			log("onPostExecute: going to dismiss popup..");
	        	progress.dismiss();
	        	progress = null;
    		}
    		
			String msg = result.getMessage();
			if ( result.isSuccess() ) {
				log("onPostExecute: going to show success popup..");
				host.showSuccessDialog(msg);
			} else {
				log("onPostExecute: going to show failure popup..");
				host.showFailureDialog(msg);
			}
    	}
    	finally {
    		// The finally makes sure the activity's persistence is reset and the locks are
    		// released even if showing a dialog throws.
    		if (! host.isStopped()) {
    			((Activity)host).setPersistent(false);
    		}
    		else {
    			log("onPostExecute: Activity is stopped, so wait till Activity is on again");
    			// host is cleared below, so the thread keeps its own reference
    			final IRestoreFromServerHostActivity stoppedHost = host;
    			// make Activity not persistent but only when it is on again
    			new Thread(
					new Runnable() {
						// Polls every 200 ms until the host reports it is no longer stopped, then
						// resets persistence on it. It holds its own reference to the host because
						// the host field is set to null below.
						public void run() {
							while (stoppedHost.isStopped()) {
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
								}
							}
							
							log("Activity is on now, so making it not persistent");
							// make Activity not persistent
							((Activity)stoppedHost).setPersistent(false);
						}
					}
				).start();
    		}
    		
    		// Releases the dialogs and the references to the activity, so the finished task does
    		// not keep the activity alive.
    		cancelProgress.dismiss();
    		cancelProgress = null;
        	
        	context = null;
        	settings = null;
        	host = null;
        	
        	if (wakeLock.isHeld()) wakeLock.release();
    		if (wifiLock.isHeld()) wifiLock.release();
    	}
    }
    
    /**
     * Dismisses the cancel popup; the rest of the clean-up is done in doInBackground's finally, or
     * here when the cancel came after that finally had run.
     */
    protected void onCancelled() {
    	log("onCancelled: entered");
    	cancelProgress.dismiss();
    	// A null host means doInBackground's finally has already done this clean-up.
    	if (host != null) {
    		host.setRestoreFromServerTask(null);
    		context = null;
    		settings = null;
    		
    		((Activity)host).setPersistent(false);
    		host = null;
    	}
    }
    
    /**
     * Turns a missing record into null so the caller can choose between create and update.
     * Database errors are logged and rethrown to the caller.
     */
    private Expense findExpense(DBHelper dbHelper, String serverId) throws DBHelper.GetExpenseSQLException {
    	Expense expense = null;
		
    	try {
	    	expense = dbHelper.getExpenseByServerId(serverId);
    	}
    	catch (DBHelper.RecordNotFoundException e) {
    	}
    	catch (DBHelper.GetExpenseSQLException e) {
    		log("findExpense: got error", e);
			throw e;
    	}
    	
    	return expense;
    }
    
    /**
     * Keeps the stored expense type and uses it to decide which kind-specific fields to copy. It
     * does not touch home currency, server id, parent id or receipt reader status, which only
     * createExpense sets.
     */
    private void updateExpense(Expense expense, ExpenseDetailsItem data) throws Exception {
    	expense.setCreditCardTransaction(data.isCreditCardTransaction());
    	expense.setUnreviewedCreditCardTransaction(!data.isCreditCardTransactionReviewed());
    	expense.setBusinessWorkflowState(data.getBusinessWorkflowState());
    	expense.setMerchant(data.getVendor());
    	expense.setAmount(data.getAmount());
    	
    	expense.setCustomField1Value(data.getField1());
    	expense.setCustomField2Value(data.getField2());
    	expense.setCustomField3Value(data.getField3());
    	expense.setCustomField4Value(data.getField4());
    	expense.setCustomField5Value(data.getField5());
    	expense.setCustomField6Value(data.getField6());
    	expense.setCustomField7Value(data.getField7());
    	
    	expense.setDescription(data.getDescription());
    	expense.setFiledby(data.getFiledBy());
    	
    	if (expense.isTimeTrackingExpense()) {
    		// Start and end times arrive as strings of epoch milliseconds; a value that is not
    		// numeric throws NumberFormatException, and the caller skips that record.
    		long firstDate = Long.parseLong(data.getStartTime());
    		// The stored date string is derived from the start time converted to local time, not
    		// from the item's date field.
    		expense.setDate(DateStorageHelper.utcDatetimeToLocalStr(firstDate));
    		expense.setStartedAt(firstDate);
    		expense.setFinishedAt(Long.parseLong(data.getEndTime()));
    		expense.setTimeRate(data.getTimeExpenseRate());
    		expense.setTimeMeasure(data.getTimeExpenseMeasureUnit());
    		// The total is recomputed from start, end and the measure unit just stored, so the
    		// measure has to be set before this call.
    		expense.setTimeTotal(
        		TimeMeasure.millisecondsToTimeMeasure(
        			expense.getStartedAt(), expense.getFinishedAt(), expense.getTimeMeasure()
        		)
    		);
    	}
    	else {
    		expense.setDate(data.getDate());
    		
    		if (expense.isMileageExpense()) {
	    		expense.setFromAddress(data.getStartAddress());
	    		expense.setToAddress(data.getEndAddress());
	    		expense.setMileageRate(data.getMileageRate());
	    		expense.setDistance(data.getDistance());
	    		expense.setStartOdometer(data.getStartOdometer());
	    		expense.setEndOdometer(data.getEndOdometer());
    		}
    		else if (expense.isNormalExpense()) {
        		expense.setTax1Percent(data.getTax1Percent());
        		expense.setTax2Percent(data.getTax2Percent());
        		expense.setTax1Amount(data.getTax1Amount());
        		expense.setTax2Amount(data.getTax2Amount());
    		}
    	}
    	// this expense came from server, so just updating syncedWithServer flag...
		expense.setSyncedWithServer(true);
		// One timestamp is used for both fields, so synced and updated times match exactly.
		long timeStamp = System.currentTimeMillis();
		expense.setSyncedWithServerAt(timeStamp);
		expense.setUpdatedAt(timeStamp);
    }
    
    /**
     * Builds a new record from server data. The type is set first because the
     * isTimeTrackingExpense, isMileageExpense and isNormalExpense checks below read it. Home
     * currency comes from the device settings rather than from the server item.
     */
    private Expense createExpense(ExpenseDetailsItem data, Settings settings) throws Exception {
    	Expense expense = new Expense();
    	expense.setExpenseType( data.getExpenseType() );
    	expense.setCreditCardTransaction( data.isCreditCardTransaction() );
        expense.setUnreviewedCreditCardTransaction(! data.isCreditCardTransactionReviewed() );
        expense.setBusinessWorkflowState(data.getBusinessWorkflowState());
    	expense.setMerchant(data.getVendor());
    	expense.setAmount(data.getAmount());
		expense.setHomeCurrency(settings.getHomeCurrency());
    	
		expense.setCustomField1Value(data.getField1());
		expense.setCustomField2Value(data.getField2());
		expense.setCustomField3Value(data.getField3());
		expense.setCustomField4Value(data.getField4());
		expense.setCustomField5Value(data.getField5());
		expense.setCustomField6Value(data.getField6());
		expense.setCustomField7Value(data.getField7());
				
		expense.setDescription(data.getDescription());
		expense.setFiledby(data.getFiledBy());
    	
    	if (expense.isTimeTrackingExpense()) {
    		long firstDate = Long.parseLong(data.getStartTime());
    		expense.setDate(DateStorageHelper.utcDatetimeToLocalStr(firstDate));
			expense.setStartedAt(firstDate);
			expense.setFinishedAt(Long.parseLong(data.getEndTime()));
			expense.setTimeRate(data.getTimeExpenseRate());
			expense.setTimeMeasure(data.getTimeExpenseMeasureUnit());
			expense.setTimeTotal(
				TimeMeasure.millisecondsToTimeMeasure(
					expense.getStartedAt(), expense.getFinishedAt(), expense.getTimeMeasure()
				)
			);
    	}
    	else {
    		expense.setDate(data.getDate());
    		
    		if (expense.isMileageExpense()) {
        		expense.setFromAddress(data.getStartAddress());
        		expense.setToAddress(data.getEndAddress());
        		expense.setMileageRate(data.getMileageRate());
        		expense.setDistance(data.getDistance());
        		expense.setStartOdometer(data.getStartOdometer());
        		expense.setEndOdometer(data.getEndOdometer());
    		}
    		else if (expense.isNormalExpense()) {
	    		expense.setTax1Percent(data.getTax1Percent());
	    		expense.setTax2Percent(data.getTax2Percent());
	    		expense.setTax1Amount(data.getTax1Amount());
	    		expense.setTax2Amount(data.getTax2Amount());
	    		
	    		// The parent server id is copied only when it is non-empty, so an empty string
	    		// from the server leaves the field at its default.
	    		if (!TextUtils.isEmpty(data.getParentIdOnServer()))
	    			expense.setParentIdOnServer(data.getParentIdOnServer());
    		}
    	}
		expense.setExpenseIdOnServer( data.getServerId() );
		
		// normal expenses get receipt reader status 1, all other types 0
		if (expense.isNormalExpense())
			expense.setReceiptReaderStatus(1);
		else
			expense.setReceiptReaderStatus(0);

		// Note: imagePath, imageUploadedToServer are updated separately, only after the image is downloaded.
		expense.setSyncedWithServer(true);
		long timeStamp = System.currentTimeMillis();
		expense.setSyncedWithServerAt(timeStamp);
		expense.setUpdatedAt(timeStamp);
    	// Derived from the same timestamp as the sync and update times, measured from the start of
    	// that day.
    	expense.setMillisSinceDayStart(DateHelper.getMillisSinceDayStart(timeStamp));
		
    	return expense;
    }
    
    /**
     * Sends an authenticated GET that includes the device id, URL-encoded, and IncludeEmployees=1
     * for managers or 0 otherwise. Any error is wrapped in RestoreFromServerException and the
     * client is always closed. A cancel returns silently, and the caller then checks isCancelled.
     */
    private void prepareBulkSync() throws RestoreFromServerException {
    	log("prepareBulkSync: entered");
		HttpClient httpclient = null;
		try {
			String url =
				URLProvider.getPrepareBulkSyncURL(settings) + "?UniqueID=" + URLEncoder.encode(settings.getDeviceId(), "UTF-8")
					+ "&IncludeEmployees=" + (settings.isManager() ? "1" : "0");
			
    		HttpGet httpget = new HttpGet(url);
    		httpget.setHeader(
				"Authorization", HttpAuthenticator.getBasicAuthenticationProperty(settings.getLogin(), settings.getPassword())
			);

    		httpclient = new DefaultHttpClient();
    		
    		if (isCancelled()) return;
    		
    		// Connectivity is checked only after the client is built and just before the request,
    		// so a missing network becomes a readable error message.
    		if (!isInternetAvailable()) {
    			throw new Exception(context.getString(R.string.restore_from_server_task_internet_err_msg));
    		}
    		
	        HttpResponse response;
	        
	        try {
        		response = httpclient.execute(httpget);
	        }
	        catch (Exception e) {
	            Log.e(TAG, "prepareBulkSync: got error trying to execute request", e);
	            throw e;
	        }
	        
	        if (isCancelled()) return;
	        
	        int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
		    	Log.i(TAG, "prepareBulkSync: got unexpected status code: " + statusCode);
				// A 401 gets its own exception type so that the result can report bad credentials;
				// any other status that is not 200 reports the code in a message.
				if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
					throw new UnauthorizedException();
				}
				else {
		            throw new Exception(context.getString(R.string.restore_from_server_task_unexpected_status_code_err_msg, statusCode));
				}
			}
	        
	        String responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
	        log("prepareBulkSync: response received:\n" + responseText);

	        // A 200 response can still be a failure: the body's ReturnCode must be exactly "0", or
	        // the server's UserMessage text is raised.
	        if (! NO_ERROR_CODE.equals(ResponseParser.getElementValueFromResponse(responseText, RETURN_CODE))) {
				throw new ExpenseStorageSettingsActivity.UserMessageException(
					ResponseParser.getElementValueFromResponse(responseText, USER_MESSAGE)
				);
			}

	        log("prepareBulkSync: passed Ok");
		}
		catch (Exception e) {
			log("prepareBulkSync: got error", e);
			throw new RestoreFromServerException(e);
		}
		finally {
			IOUtils.safelyCloseHttpClient(httpclient);
		}
    }
    
    /**
     * Follows the same request pattern as prepareBulkSync but returns the server ids parsed from
     * the response body. Returns null if cancelled midway.
     */
    private ArrayList<String> getDirtiedList(Settings settings, Context context) throws RestoreFromServerException {
    	Log.d(TAG, "getDirtiedList: entered");
		HttpClient httpclient = null;
		try {
			String url =
				URLProvider.getGetDirtiedListURL(settings) + "?UniqueID=" + URLEncoder.encode(settings.getDeviceId(), "UTF-8")
					+ "&IncludeEmployees=" + (settings.isManager() ? "1" : "0");
			
    		HttpGet httpget = new HttpGet(url);
    		httpget.setHeader(
				"Authorization", HttpAuthenticator.getBasicAuthenticationProperty(settings.getLogin(), settings.getPassword())
			);

    		httpclient = new DefaultHttpClient();
    		
    		if (isCancelled()) return null;
    		
    		if (!isInternetAvailable()) {
    			throw new Exception(context.getString(R.string.restore_from_server_task_internet_err_msg));
    		}
    		
	        HttpResponse response;
	        
	        try {
        		response = httpclient.execute(httpget);
	        }
	        catch (Exception e) {
	            log("getDirtiedList: got error trying to execute request", e);
	            throw e;
	        }
	        
	        if (isCancelled()) return null;
	        
	        int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
		    	Log.i(TAG, "getDirtiedList: got unexpected status code: " + statusCode);
				if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
					throw new UnauthorizedException();
				}
				else {
		            throw new Exception(context.getString(R.string.restore_from_server_task_unexpected_status_code_err_msg, statusCode));
				}
			}
			
			HttpEntity httpEntity = response.getEntity();
			
			if (isCancelled()) return null;
			
	        String responseText = EntityUtils.toString(httpEntity, "UTF-8");
	        log("getDirtiedList: response received:\n" + responseText);

	        if (isCancelled()) return null;
	        
	        ArrayList<String> list = ServerIdParser.parse(responseText);
	        log("getDirtiedList: passed Ok");
	        return list;
		}
		catch (Exception e) {
			log("getDirtiedList: got error", e);
			throw new RestoreFromServerException(e);
		}
		finally {
			IOUtils.safelyCloseHttpClient(httpclient);
		}
    }
    
    /**
     * Joins the ids as numbered parameters, for example ["a","b"] gives
     * "ExpenseID.1=a&ExpenseID.2=b". Ids are appended as they are, without URL encoding, and an
     * empty list gives an empty string.
     */
    private String getIdsParamsString(ArrayList<String> ids) {
		StringBuilder params = new StringBuilder();
		
		final int size = ids.size();
		final int indexOfLastItem = size - 1;
		String id;
		for (int i=0; i<size; i++) {
			id = ids.get(i);
			params
				.append(EXPENSE_ID)
				.append(i + 1)		// ids are numbered from 1
				.append('=')
				.append(id)
			;
			if (i != indexOfLastItem) {
				params.append('&');
			}
		}
		
		return params.toString();
	}
    
    /**
     * Fetches details for one chunk of ids using APIVersion=2 and returns the raw response body
     * for ExpenseDetailsParser. Returns null if cancelled midway.
     */
    private String getExpenseDetails(ArrayList<String> ids, Settings settings, Context context) throws Exception {
    	Log.d(TAG, "getExpenseDetails: entered");
		HttpClient httpclient = null;
		HttpResponse response;
		String responseText;
		try {
			String paramsStr = getIdsParamsString(ids);
			// The "&" before the id parameters is added only when there are ids, so an empty chunk
			// leaves no trailing separator.
			String url =
				URLProvider.getGetExpenseDetailsURL(settings) + '?' + "APIVersion" + '=' + "2"
					+ "&UniqueID=" + URLEncoder.encode(settings.getDeviceId(), "UTF-8")
					+ "&IncludeEmployees=" + (settings.isManager() ? "1" : "0")
					+ (paramsStr.length() == 0 ? "" : "&") + paramsStr;
			
    		HttpGet httpget = new HttpGet(url);
    		httpget.setHeader(
				"Authorization", HttpAuthenticator.getBasicAuthenticationProperty(settings.getLogin(), settings.getPassword())
			);

    		httpclient = new DefaultHttpClient();
    		
    		if (isCancelled()) return null;
    		
    		if (!isInternetAvailable()) {
    			throw new Exception(context.getString(R.string.restore_from_server_task_internet_err_msg));
    		}
    		
	        try {
        		response = httpclient.execute(httpget);
	        }
	        catch (Exception e) {
	            log("getExpenseDetails: got error trying to execute request", e);
	            throw e;
	        }
	        
	        if (isCancelled()) return null;
	        
	        int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
		    	Log.i(TAG, "getExpenseDetails: got unexpected status code: " + statusCode);
				if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
					throw new UnauthorizedException();
				}
				else {
		            throw new Exception(context.getString(R.string.restore_from_server_task_unexpected_status_code_err_msg, statusCode));
				}
			}
	        
			HttpEntity httpEntity = response.getEntity();
			
			if (isCancelled()) return null;
			
	        responseText = EntityUtils.toString(httpEntity, "UTF-8");
	        log("getExpenseDetails: response received:\n" + responseText);
	        return responseText;
		}
		catch (Exception e) {
			log("getExpenseDetails: got error", e);
			throw new RestoreFromServerException(e);
		}
		finally {
			IOUtils.safelyCloseHttpClient(httpclient);
		}
    }
    
    /**
     * Downloads the receipt for an expense that already has a server id. The image is written to a
     * temporary file and then moved into place. For a record without an image, the new path is
     * saved to the database.
     */
    private void downloadImage(DownloadImageParams downloadImageParams, Settings settings, Context context, DBHelper dbHelper)
    		throws Exception {
    	log("downloadImage: entered");
    	Expense expense = downloadImageParams.getExpense();
    	HttpClient httpclient = null;
		try {
			String url =
				URLProvider.getGetExpenseImageURL(settings) + PARAMS_ID_START + expense.getExpenseIdOnServer();
			
    		HttpGet httpget = new HttpGet(url);
    		httpget.setHeader(
				"Authorization", HttpAuthenticator.getBasicAuthenticationProperty(settings.getLogin(), settings.getPassword())
			);

    		httpclient = new DefaultHttpClient();
    		
    		if (isCancelled()) return;
    		
    		if (!isInternetAvailable()) {
    			throw new Exception(context.getString(R.string.restore_from_server_task_internet_err_msg));
    		}
    		
	        HttpResponse response;
	        
	        try {
        		response = httpclient.execute(httpget);
	        }
	        catch (Exception e) {
	            log("downloadImage: got error trying to execute request", e);
	            throw e;
	        }
	        
	        if (isCancelled()) return;
	        
	        int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
		    	Log.i(TAG, "downloadImage: got unexpected status code: " + statusCode);
				if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
					throw new UnauthorizedException();
				}
				else {
		            throw new Exception(context.getString(R.string.restore_from_server_task_unexpected_status_code_err_msg, statusCode));
				}
			}
	        
	        String fileType;
			HttpEntity httpEntity = response.getEntity();
			if (httpEntity == null) {
				Log.i(TAG, "downloadImage: got null instead of httpEntity");
				throw new Exception("got null instead of httpEntity");
			}
			
			// The Content-Type decides whether to go on: JPEG or JPG is accepted, while PNG and
			// any other type are rejected with an exception.
			String mimeType = httpEntity.getContentType().getValue();
			if (TextUtils.isEmpty(mimeType))
				throw new Exception("content-type is null or empty");
			else if (mimeType.indexOf(IMG_TYPE_JPEG) >= 0)
				fileType = IMG_TYPE_JPEG;
			else if (mimeType.indexOf(IMG_TYPE_JPG) >= 0)
				fileType = IMG_TYPE_JPG;
			else if (mimeType.indexOf(IMG_TYPE_PNG) >= 0)
				fileType = IMG_TYPE_PNG;
			else throw new Exception("unsupported content-type");
			
			if (isCancelled()) return;
			
			if (fileType.equals(IMG_TYPE_PNG)) {
				throw new Exception("PNG images are not supported for now");
			}
			
			// Images are stored on external storage, so the download fails early when it is not
			// writable, and the images directory is created if it is missing.
			if (!IOUtils.isSDCardWritable()) {
				throw new Exception("SDCard either is not present or is not in a writable state.");
			}
			
			if (!IOUtils.isAppImagesDirPresent()) {
				IOUtils.createAppImagesDir();
			}
			
			if (isCancelled()) return;
			
			// downloading image first in a tmp file and then renaming it, so if any error occurs,
			// we won't overwrite original image
			File tmpImage = IOUtils.generateNewTmpImageFile();
			IOUtils.saveFile(tmpImage, httpEntity.getContent());
			String tmpImagePath = tmpImage.getPath();
			try {
				// A cancel after the file is saved skips the move, and the finally then deletes
				// the temporary file.
				if (isCancelled()) throw new CancelledException();
				
	    		// An existing image is replaced at the same path, so its database row needs no
	    		// update in this branch.
	    		if (expense.isImagePresent()) {
	    			File originalImage = new File(expense.getImagePath());
	    			if (originalImage.exists()) originalImage.delete();
		    		tmpImage.renameTo(originalImage);
	    		}
	    		else {
	    			File file = IOUtils.generateNewImageFile();
	    			tmpImage.renameTo(file);
	    			expense.setImagePath(file.getPath());
	    			
	    			if (downloadImageParams.isNewExpense()) {
	    				// if this new expense came from server, then image has already been uploaded
	    				expense.setImageUploadedToServer(true);
	    			}
	    			
	    			// The update date is the record's sync time only when the record is marked
	    			// synced and that time is not 0; otherwise null is passed to updateExpense.
	    			Date updatedAt = null;
	        		if (expense.isSyncedWithServer()) {
	        			long syncedWithServerAt = expense.getSyncedWithServerAt();
	        			if (syncedWithServerAt != 0)
	        				updatedAt = new Date(syncedWithServerAt);
	        		}
	    			
	    			dbHelper.updateExpense(expense, updatedAt);
	    		}
			}
			catch (CancelledException e) {
				log("downloadImage: user cancelled the task");
			}
			finally {
				// Deletes the temporary file if it is still there, that is, when the move did not
				// happen; errors while deleting are ignored.
				if (tmpImagePath != null) {
					try {
						File t = new File(tmpImagePath);
						if (t.exists()) t.delete();
					}
					catch (Throwable t) {
					}
				}
			}
			
			log("downloadImage: passed Ok");
		}
		catch (Exception e) {
			log("downloadImage: got error", e);
			throw e;
		}
		finally {
			IOUtils.safelyCloseHttpClient(httpclient);
		}
    }
    
    /**
     * Thrown only inside downloadImage to jump from the cancel check to its catch, so the
     * temporary file is still cleaned up.
     */
    private class CancelledException extends Exception {}
    
    /**
     * Reads the context field, which the clean-up paths set to null.
     */
    private boolean isInternetAvailable() {
        return ConnectivityHelper.isAnyNetworkConnected(context);
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    private void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    private void log(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
}

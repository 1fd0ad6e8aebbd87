/*
 * Runs the expense storage settings screen, which has four actions. Clear expenses first counts
 * the expenses in a background task. Only a positive count leads to a confirmation, and a second
 * task then marks every non-deleted expense and queues each one for deletion.
 * Delete-from-phone-only removes all rows and the app's own image files. Restore-from-server runs
 * a RestoreFromServerTask with this activity as its host. Bulk sync only records a request in
 * settings. Results reach the user through managed dialogs whose changing text is kept in fields
 * and survives recreation through the instance-state bundle.
 */
package com.syvivo.expense.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.util.AlertDialogHelper;
import com.syvivo.expense.util.DeleteQueueHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.asynctask.restorefromserver.IRestoreFromServerHostActivity;
import com.syvivo.expense.util.asynctask.restorefromserver.RestoreFromServerTask;
import com.syvivo.expense.util.db.DBHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the host of RestoreFromServerTask through IRestoreFromServerHostActivity: it exposes the
 * stopped flag and the current task reference, and shows the success or failure dialog when asked.
 * It also handles clicks for all four buttons.
 */
public class ExpenseStorageSettingsActivity extends BaseSettingsToolbarActivity implements View.OnClickListener, IRestoreFromServerHostActivity {

	/**
	 * Ids for the managed dialogs built in onCreateDialog; each one is distinct, and any other id
	 * falls through to the superclass.
	 */
	private static final int DIALOG_ZERO_EXPENSES_IN_LIST = 0;
	private static final int DIALOG_CONFIRM_CLEAR_EXPENSES = 1;
	private static final int DIALOG_DB_ERROR = 2;
	private static final int DIALOG_CLEAR_SUCCESSFULL = 3;
	private static final int DIALOG_RESTORE_FROM_SERVER_CONFIRMATION = 4;
	private static final int DIALOG_RESTORE_FROM_SERVER_SUCCESS_ID = 5;
	private static final int DIALOG_RESTORE_FROM_SERVER_FAILURE_ID = 6;
	private static final int DIALOG_DELETE_FROM_PHONE_ONLY_CONFIRMATION_ID = 7;
	private static final int DIALOG_DELETE_FROM_PHONE_ONLY_TASK_SUCCESS_ID = 8;
	private static final int DIALOG_DELETE_FROM_PHONE_ONLY_TASK_NOTHING_TO_DELETE_ID = 9;
	private static final int DIALOG_DELETE_FROM_PHONE_ONLY_TASK_FAILURE_ID = 10;
	private static final int DIALOG_BULK_PHONE_SERVER_SYNC_ID = 11;
	
	private Button clearExpenseBtn;
	private Button deleteFromPhoneOnlyBtn;
	private Button restoreFromServerBtn;
	private Button bulkPhoneServerSyncBtn;
	/**
	 * At most one of the two clear-expense task fields is set at a time, because every path that
	 * assigns one of them nulls the other. This lets the save and cancel code track a single
	 * running step.
	 */
	private GetExpenseCountTask getExpenseCountTask;
	private DeleteAllExpensesAndReconcileTask deleteAndReconcileTask;
	/**
	 * Shared by both clear-expense tasks: their onPreExecute shows it and their onPostExecute
	 * dismisses it.
	 */
	private ProgressDialog clearExpensesProgressDialog;
	private RestoreFromServerTask restoreFromServerTask;
	/**
	 * Filled just before the matching dialog is shown and applied in onPrepareDialog, because a
	 * managed dialog is created once but prepared on every show.
	 */
	private String restoreFromServerTaskMsg;
	private String restoreFromServerTaskErrMsg;
	/**
	 * Set between onStop and onResume, and cleared in onDestroy. The DeleteFromPhoneOnlyTask
	 * polling thread reads it, and so does the restore task through isStopped.
	 */
	private volatile boolean stopped; // read from background threads
	
	/**
	 * Bundle keys. The two booleans record which clear-expense step was running so that step can
	 * be started again from the beginning after recreation.
	 */
	private static final String STATE_CLEAR_EXPENSE_GET_COUNT_IN_PROGRESS = "GetExpenseCountTask.inProgress";
	private static final String STATE_CLEAR_EXPENSE_DELETE_ALL_IN_PROGRESS = "DeleteAllExpensesAndReconcileTask.inProgress";
	private static final String STATE_RESTORE_FROM_SERVER_ERR_MSG = "RestoreFromServerTask.errMsg";
	private static final String STATE_RESTORE_FROM_SERVER_MSG = "RestoreFromServerTask.msg";
	private static final String STATE_DELETE_FROM_PHONE_ONLY_TASK_ERR_MSG = "deleteFromPhoneOnlyTaskFailureMsg";
	/**
	 * Built in DeleteFromPhoneOnlyTask.onPostExecute from the task's error and shown by
	 * onPrepareDialog.
	 */
	private String deleteFromPhoneOnlyTaskFailureMsg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.expense_storage_settings);
        clearExpenseBtn = (Button) findViewById(R.id.clear_expenses);
        deleteFromPhoneOnlyBtn = (Button) findViewById(R.id.delete_from_phone_only_btn);
        restoreFromServerBtn = (Button) findViewById(R.id.restore_from_server);
        bulkPhoneServerSyncBtn = (Button) findViewById(R.id.bulk_phone_server_sync_btn);
        
        // All four buttons share this activity as listener, and onClick tells them apart by object
        // identity.
        clearExpenseBtn.setOnClickListener(this);
        deleteFromPhoneOnlyBtn.setOnClickListener(this);
        restoreFromServerBtn.setOnClickListener(this);
        bulkPhoneServerSyncBtn.setOnClickListener(this);
        initToolbar();
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf) {
		log("onConfigurationChanged");
		super.onConfigurationChanged(conf);
	}
	
	/**
	 * The clear button starts the count task at once, and its confirmation appears only after a
	 * positive count. The other three buttons only open a confirmation dialog, and their work
	 * starts from that dialog's positive button.
	 */
	public void onClick(View v) {
		if(v == clearExpenseBtn) {
			log("onClick: clearExpenseBtn clicked");
			// Drops any old delete-task reference so the single-task rule holds while the count
			// task runs.
			deleteAndReconcileTask = null;
			getExpenseCountTask = (GetExpenseCountTask) new GetExpenseCountTask().execute();
		} else if(v == restoreFromServerBtn) {
			log("onClick: restoreFromServerBtn clicked");
			showDialog(DIALOG_RESTORE_FROM_SERVER_CONFIRMATION);
		} else if (v == deleteFromPhoneOnlyBtn) {
			log("onClick: deleteFromPhoneOnlyBtn clicked");
			showDialog(DIALOG_DELETE_FROM_PHONE_ONLY_CONFIRMATION_ID);
		} else if (v == bulkPhoneServerSyncBtn) {
			log("onClick: bulkPhoneServerSyncBtn clicked");
			showDialog(DIALOG_BULK_PHONE_SERVER_SYNC_ID);
		}
	}

	/**
	 * Builds each dialog the first time its id is shown. Text that changes between shows is set in
	 * onPrepareDialog instead, so it is not fixed at creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		log("onCreateDialog");
		Dialog d;
		switch(id) {
		case DIALOG_ZERO_EXPENSES_IN_LIST:
			d = AlertDialogHelper.getDialog((byte) 0, this, id, 
					R.string.empty, R.string.zero_expenses_in_list_to_clear_dialog_msg);
			break;
		case DIALOG_CONFIRM_CLEAR_EXPENSES:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirm_clear_expenses_dialog_msg)
			       .setCancelable(false)
			       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			           // Yes switches from the finished count step to the delete step, keeping
			           // only the delete task referenced.
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			                getExpenseCountTask = null;
				        	deleteAndReconcileTask = new DeleteAllExpensesAndReconcileTask();
				        	deleteAndReconcileTask.execute();
			           }
			       })
			       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			           // No ends the clear flow by dropping both task references.
			           public void onClick(DialogInterface dialog, int id) {
			        	   getExpenseCountTask = null;
			        	   deleteAndReconcileTask = null;
			                dialog.cancel();
			           }
			       });
			d = builder.create();
			break;
		case DIALOG_DB_ERROR:
			d = AlertDialogHelper.getDialog((byte) 0, this, id, 
					"", R.string.clear_expenses_db_error_msg);
			break;
		case DIALOG_CLEAR_SUCCESSFULL:
			d = AlertDialogHelper.getDialog((byte) 1, this, id, 
					"", R.string.clear_expenses_success_msg);
			break;
		case DIALOG_RESTORE_FROM_SERVER_CONFIRMATION:
			d = new AlertDialog.Builder(this)
			.setMessage(R.string.restore_from_server_confirmation_msg)
			.setCancelable(true)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) { // when restore button is clicked
			    	log("restore_from_server dialog: yes btn clicked");
			    	// A restore task that is still PENDING or RUNNING makes the click a no-op, so
			    	// two restores never run at once.
			    	if(restoreFromServerTask != null && restoreFromServerTask.getStatus() != AsyncTask.Status.FINISHED) {
			    		log("restore_from_server dialog: task in progress, so return");
			    		return;
			    	}
			    	log("restore_from_server dialog: going to start RestoreFromServerTask..");
			    	// setPersistent(true) comes before the task starts. The catch switches it back
			    	// off if constructing or starting the task throws, so it never stays on while
			    	// nothing runs.
			    	setPersistent(true);
			    	try {
				    	restoreFromServerTask = (RestoreFromServerTask) new RestoreFromServerTask(ExpenseStorageSettingsActivity.this)
				    		.execute();
			    	} catch(Throwable e) {
			    		log("failed to create/start restoreFromServerTask", e);
			    		setPersistent(false);
			    	}
		        }
		    }).setNegativeButton(R.string.no, null).create();
			break;
		case DIALOG_RESTORE_FROM_SERVER_SUCCESS_ID:
			d = AlertDialogHelper.getDialog((byte) 1, this, id,
					getString(R.string.success), null);
			break;
		case DIALOG_RESTORE_FROM_SERVER_FAILURE_ID:
			d = AlertDialogHelper.getDialog((byte) 0, this, id, 
					getString(R.string.failure), null);
			break;
		case DIALOG_DELETE_FROM_PHONE_ONLY_CONFIRMATION_ID:
			d = new AlertDialog.Builder(this)
			.setMessage(R.string.delete_from_phone_only_confirmation)
			.setCancelable(true)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	log("DIALOG_DELETE_FROM_PHONE_ONLY_CONFIRMATION_ID: ok btn clicked");
	    			// Each confirmation creates a new task, whose constructor calls
	    			// setPersistent(true) on the UI thread before execute.
	    			DeleteFromPhoneOnlyTask task = new DeleteFromPhoneOnlyTask();
			    	task.execute();
		        }
		    }).setNegativeButton(R.string.cancel, null).create();
			break;
		case DIALOG_DELETE_FROM_PHONE_ONLY_TASK_SUCCESS_ID:
			d = AlertDialogHelper.getDialog((byte) 2, this, id, 
					R.string.empty, R.string.delete_from_phone_only_task_success_msg);
			break;
		case DIALOG_DELETE_FROM_PHONE_ONLY_TASK_NOTHING_TO_DELETE_ID:
			d = AlertDialogHelper.getDialog((byte) 2, this, id, 
					R.string.empty, R.string.delete_from_phone_only_no_items_to_delete_msg);
			break;
		case DIALOG_DELETE_FROM_PHONE_ONLY_TASK_FAILURE_ID:
			d = AlertDialogHelper.getDialog((byte) 0, this, id, 
					R.string.failure, null);
			break;
		case DIALOG_BULK_PHONE_SERVER_SYNC_ID:
			d = new AlertDialog.Builder(this)
			.setMessage(R.string.bulk_phone_server_sync_success_msg)
			.setCancelable(true)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	log("DIALOG_BULK_PHONE_SERVER_SYNC_ID: ok btn clicked");
				    try {
						// Only stores the request flag and saves settings; no sync starts here. A
						// save failure is printed and the dialog still closes.
						settings.setBulkPhoneServerSyncRequested(true).save();
					} catch (Settings.SettingsNotSavedException e) {
						e.printStackTrace();
					}
		        }
		    }).setNegativeButton(R.string.cancel, null).create();
			break;
		default:
			d = super.onCreateDialog(id);
		}
		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if(id == DIALOG_RESTORE_FROM_SERVER_SUCCESS_ID) {
			AlertDialog d = (AlertDialog) dialog;
			d.setMessage(restoreFromServerTaskMsg);
		} else if(id == DIALOG_RESTORE_FROM_SERVER_FAILURE_ID) {
			AlertDialog d = (AlertDialog) dialog;
			d.setMessage(restoreFromServerTaskErrMsg);
		} else if (id == DIALOG_DELETE_FROM_PHONE_ONLY_TASK_FAILURE_ID) {
			AlertDialog d = (AlertDialog) dialog;
			d.setMessage(deleteFromPhoneOnlyTaskFailureMsg);
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the flag here ends the wait loop of a DeleteFromPhoneOnlyTask that finished
		// while the activity was stopped.
		if(stopped) {
			stopped = false;			
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Set after super.onStop, so from here on tasks and the polling thread treat the activity
		// as not visible.
		stopped = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag lets a waiting polling thread end instead of outliving the activity.
		stopped = false;
		// Cancels a running clear-expense task so its onPostExecute, which dismisses the progress
		// dialog and shows dialogs, does not run for a destroyed activity; AsyncTask calls
		// onCancelled instead.
		cancelClearExpensesTask();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Restarts whichever clear-expense step was interrupted by saveClearExpensesTask. The
		// messages below may be null when they were not saved.
		restoreClearExpensesTask(savedInstanceState);
		
		// restore the message of some tasks
		restoreFromServerTaskMsg = savedInstanceState.getString(STATE_RESTORE_FROM_SERVER_MSG);
		restoreFromServerTaskErrMsg = savedInstanceState.getString(STATE_RESTORE_FROM_SERVER_ERR_MSG);
		deleteFromPhoneOnlyTaskFailureMsg = savedInstanceState.getString(STATE_DELETE_FROM_PHONE_ONLY_TASK_ERR_MSG);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Running clear-expense tasks are not carried into the new instance. They are cancelled
		// and recorded as flags for onRestoreInstanceState to restart.
		saveClearExpensesTask(outState);
		
		// save the message of some tasks
		if(restoreFromServerTaskMsg != null) {
			outState.putString(STATE_RESTORE_FROM_SERVER_MSG, restoreFromServerTaskMsg);
		}
		if(restoreFromServerTaskErrMsg != null) {
			outState.putString(STATE_RESTORE_FROM_SERVER_ERR_MSG, restoreFromServerTaskErrMsg);
		}
		if(deleteFromPhoneOnlyTaskFailureMsg != null) {
			outState.putString(STATE_DELETE_FROM_PHONE_ONLY_TASK_ERR_MSG, deleteFromPhoneOnlyTaskFailureMsg);
		}
	}

	/**
	 * Works on local copies of the two fields. The count task is checked first, and the delete
	 * task only when the count task is not running; the single-task rule means the two never run
	 * together. A running task is cancelled with interruption, its flag is stored and its field is
	 * nulled, so onDestroy finds nothing left to cancel.
	 */
	private void saveClearExpensesTask(Bundle outState) {
		log("saveClearExpensesTask entered");
		DeleteAllExpensesAndReconcileTask dTask = deleteAndReconcileTask;
		GetExpenseCountTask cTask = getExpenseCountTask;
		if(cTask != null && cTask.getStatus() != AsyncTask.Status.FINISHED) {
			log("saveClearExpensesTask getExpenseCountTask is in progress");
			cTask.cancel(true);
			outState.putBoolean(STATE_CLEAR_EXPENSE_GET_COUNT_IN_PROGRESS, true);
			getExpenseCountTask = null;
			log("saveClearExpensesTask getExpenseCountTask saved");
		} else {
			log("saveClearExpensesTask getExpenseCountTask is not in progress");
			if(dTask != null && dTask.getStatus() != AsyncTask.Status.FINISHED) {
				log("saveClearExpensesTask deleteAndReconcileTask is in progress");
				dTask.cancel(true);
				outState.putBoolean(STATE_CLEAR_EXPENSE_DELETE_ALL_IN_PROGRESS, true);
				deleteAndReconcileTask = null;
				log("saveClearExpensesTask deleteAndReconcileTask saved");
			} else {
				log("saveClearExpensesTask deleteAndReconcileTask is not in progress");
			}
		}
		log("saveClearExpensesTask passed");
	}

	/**
	 * Bundle.getBoolean returns false for an absent key, so a bundle without these flags restarts
	 * nothing. A restarted task runs its whole doInBackground again and shows its own progress
	 * dialog.
	 */
	private void restoreClearExpensesTask(Bundle savedInstanceState) {
		log("restoreClearExpensesTask entered");
		if(savedInstanceState.getBoolean(STATE_CLEAR_EXPENSE_GET_COUNT_IN_PROGRESS)) {
			log("restoreClearExpensesTask STATE_CLEAR_EXPENSE_GET_COUNT_IN_PROGRESS true. restart it");
			deleteAndReconcileTask = null;
			getExpenseCountTask = new GetExpenseCountTask();
			getExpenseCountTask.execute();
		} else {
			log("restoreClearExpensesTask STATE_CLEAR_EXPENSE_GET_COUNT_IN_PROGRESS false");
			if(savedInstanceState.getBoolean(STATE_CLEAR_EXPENSE_DELETE_ALL_IN_PROGRESS)) {
				log("restoreClearExpensesTask STATE_CLEAR_EXPENSE_DELETE_ALL_IN_PROGRESS ture. restart it");
				getExpenseCountTask = null;
				deleteAndReconcileTask = new DeleteAllExpensesAndReconcileTask();
				deleteAndReconcileTask.execute();
			} else {
				log("restoreClearExpensesTask STATE_CLEAR_EXPENSE_DELETE_ALL_IN_PROGRESS is false");
			}
		}
	}

	/**
	 * Unlike saveClearExpensesTask, checks both tasks independently and records nothing, because
	 * the activity is going away for good.
	 */
	private void cancelClearExpensesTask() {
		log("cancelClearExpensesTask cancel both tasks");
		DeleteAllExpensesAndReconcileTask dTask = deleteAndReconcileTask;
		GetExpenseCountTask cTask = getExpenseCountTask;
		if(cTask != null && cTask.getStatus() != AsyncTask.Status.FINISHED) {
			log("saveClearExpensesTask getExpenseCountTask is in progress");
			cTask.cancel(true);
			getExpenseCountTask = null;
		}
		if(dTask != null && dTask.getStatus() != AsyncTask.Status.FINISHED) {
			log("saveClearExpensesTask deleteAndReconcileTask is in progress");
			dTask.cancel(true);
			deleteAndReconcileTask = null;
		}
	}

	/**
	 * Counts expenses in the background and returns -1 when the database cannot be opened.
	 * onPostExecute turns the number into the next dialog.
	 */
	private class GetExpenseCountTask extends AsyncTask<Void,Void,Integer> {

		private static final String TAG = "SyviVo Expense: GetExpenseCountTask";
		
		@Override
		protected void onPreExecute() {
			log("onPreExecute: entered, going to show popup..");
			showClearExpensesProgressBar();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			log("doInBackfround: entered");
			DBHelper dbHelper = new DBHelper(ExpenseStorageSettingsActivity.this);
			// -1 is the failure value that onPostExecute sends to the DB error dialog.
			Integer expenseCount = -1;
			try {
				dbHelper.establishDb(false);
				log("doInBackfround: going to get expense count");
				expenseCount = dbHelper.getExpenseCount(this);
			} catch(DBHelper.EstablishDBException e) {
				log("doInBackfround: failed to establish Db", e);
			} finally {
				// Cleanup runs on both the success and the exception path.
				dbHelper.cleanup();
			}
			return expenseCount;
		}
		
		@Override
		protected void onPostExecute(Integer expenseCount) {
			log("onPostExecute: entered, going to dismiss popup.. with expenseCount as " + expenseCount);
			dismissClearExpensesProgressBar();
			if(expenseCount == 0) { // no expenses in Db
				log("onPostExecute: zero expenses in DB");
				showDialog(DIALOG_ZERO_EXPENSES_IN_LIST);
			} else if(expenseCount < 0) { // failed to get the expense count
				showDialog(DIALOG_DB_ERROR);
			} else {
				log("onPostExecute: confirm before deleting all expenses");
				showDialog(DIALOG_CONFIRM_CLEAR_EXPENSES);
			}
		}
				
		private void log(String msg) {
			Log.d(TAG, msg);
		}
		
		private void log(String msg, Throwable e) {
			Log.e(TAG, msg, e);
		}
	};

	/**
	 * Marks all non-deleted expenses and hands them to DeleteQueueHelper. It returns 1 unless
	 * opening the database throws EstablishDBException, in which case it returns 0.
	 */
	private class DeleteAllExpensesAndReconcileTask extends AsyncTask<Void,Void,Integer> {

		private static final String TAG = "SyviVo Expense: DeleteAllExpensesAndReconcileTask";
		
		@Override
		protected void onPreExecute() {
			log("onPreExecute: entered, going to show popup..");
			showClearExpensesProgressBar();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			log("doInBackfround: entered");
			Integer success = 1;
			DBHelper dbHelper = new DBHelper(ExpenseStorageSettingsActivity.this);
			try {
				dbHelper.establishDb(true);
				log("doInBackfround: going to delete all expenses");
				final List<Long> ids = new ArrayList<Long>();
				final List<DeleteQueueHelper.DeleteQueueItemInfo> deleteItems = new ArrayList<DeleteQueueHelper.DeleteQueueItemInfo>();
				// Reading the expenses and updating their workflow state both happen under the
				// shared DBHelper lock, so other code holding that lock cannot change the rows in
				// between. Queueing the deletions happens after the lock is released.
				synchronized (DBHelper.getLock()) {
					Cursor nonDeletedExpenses = null;
					try {
						nonDeletedExpenses = dbHelper.getAllNonDeletedExpenses(this);
						// An empty cursor leaves both lists empty, so the batch update gets an
						// empty id list and queueing is skipped.
						if (nonDeletedExpenses.moveToFirst()) {
							do {
								// Column 0 is read as the local id and column 9 as the server id
								// of each row.
								long id = nonDeletedExpenses.getLong(0);
								String serverId = nonDeletedExpenses.getString(9);

								ids.add(id);
								deleteItems.add(new DeleteQueueHelper.DeleteQueueItemInfo(id, serverId));
							} while (nonDeletedExpenses.moveToNext());
						}
					} finally {
						DBHelper.safelyCloseCursor(nonDeletedExpenses);
					}
					// Passes every collected id in one batch together with the values 1 and true.
					dbHelper.batchUpdateBusinessWorkflowState(ids, 1, true);
				}
				// With no items there is nothing to queue, yet the task still counts as a success.
				if(!deleteItems.isEmpty()) {
					DeleteQueueHelper.onDeleteAllExpenses(deleteItems, ExpenseStorageSettingsActivity.this);
				}
			} catch(DBHelper.EstablishDBException e) {
				success = 0;
				log("doInBackfround: failed to establish Db", e);
			} finally {
				dbHelper.cleanup();
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Integer success) {
			log("onPostExecute: entered, going to dismiss popup.. with sucess as " + success);
			dismissClearExpensesProgressBar();
			if(success == 1) { // success
				showDialog(DIALOG_CLEAR_SUCCESSFULL);
			} else { // failed to delete
				showDialog(DIALOG_DB_ERROR);
			}
		}
				
		private void log(String msg) {
			Log.d(TAG, msg);
		}
		
		private void log(String msg, Throwable e) {
			Log.e(TAG, msg, e);
		}
	};
	
	/**
	 * Uses its own progress dialog rather than the shared clear-expense one. It switches
	 * persistence on at construction and switches it off once the activity is not stopped.
	 */
	private class DeleteFromPhoneOnlyTask extends AsyncTask<Void, Void, DeleteFromPhoneOnlyTaskResult> {

		private static final String TAG = "SyviVo Expense: DeleteFromPhoneOnlyTask";
		private ProgressDialog progress;
		
		DeleteFromPhoneOnlyTask() {
			setPersistent(true);
		}
		
		@Override
		protected void onPreExecute() {
			log("onPreExecute: entered");
			progress = new ProgressDialog(ExpenseStorageSettingsActivity.this);
			progress.setMessage(getString(R.string.delete_from_phone_only_task_progress_msg));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected DeleteFromPhoneOnlyTaskResult doInBackground(Void... params) {
			log("doInBackground: entered");
			DBHelper dbHelper = new DBHelper(ExpenseStorageSettingsActivity.this);
			try {
				dbHelper.establishDb(true);
				synchronized (DBHelper.getLock()) {
					int expenseCount = dbHelper.getRealExpenseCount(this);
					if(expenseCount == 0) {
						return new DeleteFromPhoneOnlyTaskResult(false, true, null);
					}
					// The image list is taken before deleteAllItems so it is read while the rows
					// still exist.
					List<File> imgsToDelete = dbHelper.getImages(this);
					int rowsDeleted = dbHelper.deleteAllItems();
					// Files are touched only when rows were removed. For example, rowsDeleted 0
					// with 3 images keeps all 3, and 4 rows with an empty list skips the call.
					if(rowsDeleted > 0 && imgsToDelete.size() > 0) {
						deleteImages(imgsToDelete);
					}
					return new DeleteFromPhoneOnlyTaskResult(true, false, null);
				}
			} catch(DBHelper.EstablishDBException e) {
				log("doInBackground: failed to get DBHelper", e);
				return new DeleteFromPhoneOnlyTaskResult(false, false, e);
			} catch(Exception e) {
				log("doInBackground: got unexpected error", e);
				return new DeleteFromPhoneOnlyTaskResult(false, false, e);
			} finally {
				dbHelper.cleanup();
			}
		}
		
		@Override
		protected void onPostExecute(DeleteFromPhoneOnlyTaskResult result) {
			log("onPostExecute: entered");
			progress.dismiss();
			if(result.success) {
				showDialog(DIALOG_DELETE_FROM_PHONE_ONLY_TASK_SUCCESS_ID);
			} else if (result.nothingToDelete) {
				showDialog(DIALOG_DELETE_FROM_PHONE_ONLY_TASK_NOTHING_TO_DELETE_ID);
			} else {
				deleteFromPhoneOnlyTaskFailureMsg = getString(R.string.delete_from_phone_only_task_failure_msg, result.error);
				showDialog(DIALOG_DELETE_FROM_PHONE_ONLY_TASK_FAILURE_ID);
			}
			// If the activity is visible, persistence is switched off at once. Otherwise a thread
			// waits until onResume or onDestroy clears stopped.
			if (!stopped) {
				setPersistent(false);
			} else {
				log("onPostExecute: Activity is stopped, so wait till Activity is on again");
				// Polls every 100 ms, and an interrupt does not end the wait. setPersistent(false)
				// is then called from this background thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						while (stopped){
							try {
								Thread.sleep(100L);
							} catch(InterruptedException e){
								/* ignore */
							}
						}
						log("Activity is on now, so making it not persistent");
						setPersistent(false);
					}
				}).start();
			}
		}
		
		/**
		 * Does nothing when storage is not writable or the app images directory is missing. The
		 * catch keeps one failing file from stopping the loop.
		 */
		private void deleteImages(List<File> images) {
			log("deleteImages: entered");
			if(!IOUtils.isSDCardWritable()) {
				log("deleteImages: SDCard is not in writable state, so just do nothing..");
				return;
			}
			if(!IOUtils.isAppImagesDirPresent()) {
				log("deleteImages: AppImagesDir does not exist, so just do nothing..");
				return;
			}
			for(File img : images) {
				// File.equals compares path names, so only files whose parent path matches
				// FILE_IMAGES_DIR exactly are deleted; files in any other directory are kept.
				if(IOUtils.FILE_IMAGES_DIR.equals(img.getParentFile())) {
					try {
						img.delete();
						log("deleteImages: deleted " + img);
					} catch (Exception e) {
						log("deleteImages: failed to delete " + img + ", error: " + e);
					}
				} else {
					log("deleteImages: " + img + " does not belongs to our storage dir, so keeping it present");
				}
			}
			log("deleteImages: passed");
		}
		
		private void log(String msg) {
			Log.d(TAG, msg);
		}
		
		private void log(String msg, Throwable e) {
			Log.e(TAG, msg, e);
		}
	}
	
	/**
	 * Built in only three shapes: (true, false, null) for success, (false, true, null) for nothing
	 * to delete, and (false, false, error) for failure.
	 */
	private static class DeleteFromPhoneOnlyTaskResult {
		// if both success and nothingToDelete are false, failed with some error
		final boolean success;
		// if this is true, nothing to delete at all
		final boolean nothingToDelete;
		// if error is not null, then this is the error
		final Throwable error;
		
		DeleteFromPhoneOnlyTaskResult(boolean s, boolean d, Throwable e) {
			success = s;
			nothingToDelete = d;
			error = e;
		}
	}
	
	/**
	 * Keeps the user-facing text both as the exception message and in its own field, which
	 * getUserMsg returns.
	 */
	public static class UserMessageException extends Exception {
		
		private String userMsg;
		
		public UserMessageException(String userMessage) {
			super(userMessage);
			this.userMsg = userMessage;
		}
		
		public String getUserMsg() {
			return this.userMsg;
		}
	}

	 /**
	  * A dialog already showing is kept, so a second call does not stack another one. A restarted
	  * task after recreation finds the field unset and shows a fresh one.
	  */
	 private void showClearExpensesProgressBar() {
    	log("Entered showClearExpensesProgressBar");
    	if(clearExpensesProgressDialog != null && clearExpensesProgressDialog.isShowing()) {
    		log("already showing showClearExpensesProgressBar");
    		 return;
    	}
    	log("showClearExpensesProgressBar going to show progress bar");
    	ProgressDialog d = new ProgressDialog(this);
        d.setMessage(getString(R.string.clear_expenses_progress_popup_msg));
        d.setIndeterminate(true);
        d.setCancelable(false);
        d.show();
        clearExpensesProgressDialog = d;
     }

     /**
      * Nulls the field after dismissing, so the next show always creates a new dialog.
      */
     private void dismissClearExpensesProgressBar() {
    	 log("Entered dismissClearExpensesProgressBar");
    	 if(clearExpensesProgressDialog != null && clearExpensesProgressDialog.isShowing()) {
    		 clearExpensesProgressDialog.dismiss();
    		 clearExpensesProgressDialog = null;
    		 log("dismissClearExpensesProgressBar showing dismiss it");
    	 } else {
    		 log("dismissClearExpensesProgressBar not showing nothing to dismiss");
    	 }
     }
     
     @Override
     public boolean isStopped() {
    	 return stopped;
     }

     @Override
     public RestoreFromServerTask getRestoreFromServerTask() {
    	 return restoreFromServerTask;
     }
     
     @Override
     public void setRestoreFromServerTask(RestoreFromServerTask t) {
    	 restoreFromServerTask = t;
     }
     
     /**
      * Stores the message before showDialog, because onPrepareDialog reads the field during that
      * call. The stored text is also saved across recreation.
      */
     public void showSuccessDialog(String msg) {
    	 restoreFromServerTaskMsg = msg;
    	 showDialog(DIALOG_RESTORE_FROM_SERVER_SUCCESS_ID);
     }
     
     /**
      * Same order as showSuccessDialog: the error text is stored first, then the failure dialog is
      * shown and prepared with it.
      */
     public void showFailureDialog(String errMsg) {
    	 restoreFromServerTaskErrMsg = errMsg;
    	 showDialog(DIALOG_RESTORE_FROM_SERVER_FAILURE_ID);
     }
}

package com.syvivo.expense.sandbox.serversync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.exception.UserMessageException;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.DeleteQueueHelper;
import com.syvivo.expense.util.LogHelper;
import com.syvivo.expense.util.NotifierHelper;
import com.syvivo.expense.util.validator.CredentialsValidator;

public class OneWayServerSync {
	private static final String TAG = "SyviVo Expense: OneWayServerSync";
	
	public static final String KEY_API_VERSION = "APIVersion",
							   CURRENT_API_VERSION = "2";

	/**
	 * Returns true when the expense object was changed and must be saved locally. A null expense
	 * or invalid credentials return false with no changes.
	 */
	public static boolean syncExpenseWithServer(Context ctx, Expense expense, boolean startedFromSyncLoop) throws Exception {
		Log.i(TAG, "syncExpenseWithServer: entered");
		boolean updated = false;
		if (expense == null) {
			// nothing to sync
		} else {
			if (!CredentialsValidator.isCredentialsValidForSyncLoop(ctx)) {
				// login details must be present and valid to sync
				Log.d(TAG, "syncExpenseWithServer: login details are not valid, aborting sync");
			} else {
				if (isEligibleForSyncWithServer(expense) == true) {
					try {
						if (isNewToServer(expense)) {
							Log.d(TAG, "syncExpenseWithServer: expense is new, add blank");
							// A failed add-blank ends this expense's sync below, so the caller goes
							// on with the next one.
							String idOnServer = addBlankExpense(ctx, startedFromSyncLoop);
							expense.setExpenseIdOnServer(idOnServer);
							// for correct handling of deletes
							if(!TextUtils.isEmpty(idOnServer)) {
								DeleteQueueHelper.onServerIdObtained(idOnServer, expense.getId(), ctx);
							}
							updated = true;
						}
						Log.i(TAG, "syncExpenseWithServer: update the expense details on server, " + LogHelper.getExpenseInfo(expense));
						
						// updating every field
						String editParams = EditParamsHelper.getParams(expense, Settings.getInstance(ctx));
						// Details are sent before the image, since the image upload uses the
						// server ID set above.
						new EditExpenseOnServer(ctx, editParams, startedFromSyncLoop).start();
						
						if (expense.getImagePath() != null) {
							Log.i(TAG, "syncExpenseWithServer: image present");
							if (!expense.isImageUploadedToServer()) {
								Log.i(TAG, "syncExpenseWithServer: update image on server");
								new EditExpenseReceiptImageOnServer(ctx).start(expense.getImagePath(), expense.getExpenseIdOnServer());
								// The flag is set only once the upload returned without throwing.
								expense.setImageUploadedToServer(true);

								// 2 = submit in progress, 7 = waiting for reader result
								if (expense.getReceiptReaderStatus() == 2) {
									expense.setReceiptReaderStatus(7);
									Log.i(TAG, "syncExpenseWithServer: item was in STATUS_SUBMIT_INPROGRESS, changed to STATUS_WAITING_READER_RESULT");
								}
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "syncExpenseWithServer: got exception on one way sync, so returning", e);
						
						if (e instanceof UserMessageException) {
							// if expense was approved or reimbursed, show notification
							UserMessageException ume = (UserMessageException)e;
							if (ume.isApprovedOrReimbursed()) {
								NotifierHelper.sendNotification(
										ctx, 
										4098, 
										null, 
										ctx.getString(R.string.app_name), 
										ume.getMessage(ctx), 
										1, 
										false, 
										false, 
										null
										);
							}
						}
						
						// Returns true if a blank expense was added, so the new server ID is saved
						// while the sync flags stay unset and the expense is retried later.
						return updated;
					}
					Log.d(TAG, "syncExpenseWithServer: updating flags");
					expense.setSyncedWithServer(true);
					// Setting the time to now makes the sync time at least the update time, so the
					// last eligibility clause stays false until the next edit.
					expense.setSyncedWithServerAt(System.currentTimeMillis());
					updated = true;
					Log.i(TAG, "syncExpenseWithServer: passed ok, " + LogHelper.getExpenseInfo(expense));
				} else {
					Log.d(TAG, "syncExpenseWithServer: expense is not eligible for sync");
				}
			}
		}
		return updated;
	}

	private static String addBlankExpense(Context ctx, boolean startedFromSyncLoop) throws Exception {
		AddBlankExpenseToServer addBlankAction = new AddBlankExpenseToServer(ctx, startedFromSyncLoop);
		addBlankAction.start();
		return addBlankAction.getExpenseGUID();
	}

	/**
	 * Determines if this expense should be synced with server (i.e. either a new expense, or modified by the user)
	 * @param expense
	 * @return true if expense should be synced with the server
	 */
	private static boolean isEligibleForSyncWithServer(Expense expense) {
		LogHelper.d(OneWayServerSync.class, expense, "isEligibleForSyncWithServer entered: ");
		// Any one of the three conditions is enough to sync again.
		boolean 
			updated = 
				!expense.isSyncedWithServer()
				||
				// image present but not uploaded yet
				(
						expense.getImagePath() != null && !expense.isImageUploadedToServer()
				)
				||
				// modified since the last sync
				(
						expense.getSyncedWithServerAt() < expense.getUpdatedAt()
				)
			;
		
		return updated;
		
	}
	

	/**
	 * Determines if this expense was already sent to the server
	 * @param expense
	 * @return true if expense has no ID on the server yet
	 */
	private static boolean isNewToServer(Expense expense) {
		// A null or empty server ID means the expense was never added to the server.
		boolean result = TextUtils.isEmpty(expense.getExpenseIdOnServer());
		return result;
	}

}

package com.syvivo.expense.creditcardsync;

import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.exception.InvalidCredentialsException;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;
import com.syvivo.expense.util.NotifierHelper;

/**
 * Runs the card sync from the sync loop only when auto sync is on and all three persisted card
 * fields are set. Every error is logged and swallowed.
 */
public class CreditCardExpensesSyncLoopRequester {

	private static final String TAG = "CreditCardExpensesSyncLoopRequester";
	
	
	
	
	/**
	 * This is intended to be called from the sync loop
	 */
	public static void perform(SyncLoopService context) {

		Settings globalSettings = Settings.getInstance(context);
		
		// (1)
		if (!globalSettings.isAutoSyncCreditCardExpenses()) {

			log("perform: user set to request Manually, so just do nothing");
			return;
		}
		
		// (2)

		CreditCardManager ccManager = CreditCardManager.getInstance(globalSettings);
		CreditCard ccCard = ccManager.getCardByTypeName(CreditCardManager.CARD_TYPE_AMERICAN_EXPRESS);
		
		// The lock pairs with the card's synchronized setters, so the three reads see one state.
		// It is released before the network request.
		synchronized (ccCard) {
			
			// Checks the persisted getters, not the non-persistent copies, so a field blanked by
			// processSaveAttributeStates counts as unconfigured and the card is skipped.
			if ((TextUtils.isEmpty(ccCard.getNumber())) || (TextUtils.isEmpty(ccCard.getUsername())) || (TextUtils.isEmpty(ccCard.getPassword()))) {

				// user has not configured American Express card credentials, which is default situation..
				
				log("perform: some part of card credentials is blank, so just assume user has NOT configured the card and do nothing..");
				return;
			}
		}

		// (3)
		
		log("perform: going to request for CC expenses..");
		
		try {
			
			CreditCardSyncRequestResult requestResult = CreditCardExpensesRequester.perform(globalSettings, context);
			// no error, so continue:

			// Post O/S notification (id 4099, interaction level 1)
			
			ExpenseApplication app = (ExpenseApplication) context.getApplication();
			// Posted for both success and failure results. Only an exception skips the
			// notification.
			NotifierHelper.sendNotification(context, 4099, null,
					context.getString(R.string.app_name), requestResult.getUserMessage(context), 1,
					false, false, null);
			
			// only on success - request an out of order two-way sync run
			if (requestResult.isSuccess()) {
				app.setOutOfOrderTwoWaySyncRequested(true);
			}
			
		} catch (CreditCardExpensesRequesterException cccErr) {
			
			Throwable cause = cccErr.getCause();
			log("perform: got error, just silenly eating it", cause);

			// if running from the two-way sync loop, set unauthorized401Caught if credentials invalid
			if (context instanceof SyncLoopService && cause instanceof InvalidCredentialsException) {
				// Only a cause of InvalidCredentialsException, thrown for HTTP 401, sets this
				// static flag. Other causes are only logged.
				SyncLoopService.unauthorized401Caught = true;
			}
			
		} catch (Throwable err) {
			
			log("perform: got error, just silenly eating it", err);
		}
	}
    
    
    
	
    private static void log(String msg) {
    	Log.d(TAG, msg);
	}
    
	private static void log(String msg, Throwable err) {
		Log.e(TAG, msg, err);
	}
}

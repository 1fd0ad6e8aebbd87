/*
 * Pairs the server's user message with a success flag. getUserMessage puts the message into either
 * the success or the failure string resource, so callers get text ready to show.
 */
package com.syvivo.expense.creditcardsync;

import android.content.Context;

import com.syvivo.expense.R;

public class CreditCardSyncRequestResult {

	private String userMessage;
	private boolean success;
	
	
	
	
	public CreditCardSyncRequestResult(String userMessage, boolean success) {
		
		this.userMessage = userMessage;
		this.success = success;
	}
	
	public String getUserMessage(Context context) {
		
		return(success ? context.getString(R.string.credit_card_sync_request_result_success_msg, userMessage)
				: context.getString(R.string.credit_card_sync_request_result_failure_msg, userMessage));
	}
	
	public boolean isSuccess() {
		return(success);
	}
}

package com.syvivo.expense.creditcardsync;

import android.util.Log;

import com.syvivo.expense.internet.http.util.ResponseParser;

public class CreditCardSyncRequestParser {

	private static final String TAG = "Acme Ledger: CreditCardSyncRequestParser";

	// these are case sensitive!
	
	private static final String USER_MESSAGE = "UserMessage";
	private static final String RETURN_CODE = "ReturnCode";
	
	private static final String NO_ERROR_CODE = "0";
	
	
	
	
    /**
     * Success only when ReturnCode is exactly "0". A different code, or no code at all, counts as
     * failure. Either way, userMessage is kept for display.
     */
    public static CreditCardSyncRequestResult getResult(String response) {
    	
    	// response contains elements like:
    	// <ReturnCode>...</ReturnCode>
    	// <UserMessage>...</UserMessage>
    	
    	// if ReturnCode is zero, then everything is fine (success)
    	// regardless whether failed or successful, userMessage may be shown to the user on UI
    	
    	Log.d(TAG, "getUserMessage: entered");

    	String userMessage = ResponseParser.getElementValueFromResponse(response, USER_MESSAGE);
    	
    	String returnCodeStr = ResponseParser.getElementValueFromResponse(response, RETURN_CODE);
    	
    	boolean success = NO_ERROR_CODE.equals(returnCodeStr);
    	
    	return(new CreditCardSyncRequestResult(userMessage, success));
    }
}

/*
 * Holds either a sync result or the error that stopped it. isSuccess is true whenever no error was
 * given, even when the wrapped result reports failure.
 */
package com.syvivo.expense.creditcardsync;

public class CreditCardSyncRequestTaskResult {
	
	private CreditCardSyncRequestResult result;
	private Throwable error;
	
	
	
	
	public CreditCardSyncRequestTaskResult(CreditCardSyncRequestResult result) {
		
		this.result = result;
	}
	
	public CreditCardSyncRequestTaskResult(Throwable error) {
		
		this.error = error;
	}
	
	
	public CreditCardSyncRequestResult getResult() {
		
		return(result);
	}
	
	public boolean isSuccess() {
		
		return(error == null);
	}
	
	public Throwable getError() {
		
		return(error);
	}
}

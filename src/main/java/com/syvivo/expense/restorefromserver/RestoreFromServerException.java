package com.syvivo.expense.restorefromserver;

/**
 * Wraps any failure of a restore-from-server step; getCause() is the original exception.
 */
public class RestoreFromServerException extends Exception {

	public RestoreFromServerException(Throwable cause) {
		super(cause);
	}

}

package com.syvivo.expense.exception;

/**
 * Generic exception that should be thrown when any problem happens while
 * reading the data from HTTP response.
 */
public class StopReadingTaskException extends Exception {

	/**
	 * The message becomes cause.toString(), or null when the cause is null.
	 */
	public StopReadingTaskException(Throwable cause) {
		super(cause);
	}

}

/*
 * Checked exception that only hands its message string to the Exception constructor.
 */
package com.syvivo.expense.exception;

public class NoInternetException extends Exception {

	public NoInternetException(String message) {
		super(message);
	}

}

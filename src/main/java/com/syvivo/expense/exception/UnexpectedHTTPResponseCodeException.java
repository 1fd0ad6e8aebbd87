/*
 * Checked exception whose only behavior is handing its message to the Exception constructor.
 */
package com.syvivo.expense.exception;

public class UnexpectedHTTPResponseCodeException extends Exception {

	public UnexpectedHTTPResponseCodeException(String userMsg) {
		super(userMsg);
	}
}

/*
 * Checked exception that keeps its message in its own field, which getUserMsg returns unchanged
 * alongside getMessage.
 */
package com.syvivo.expense.exception;

public class PlainUserMessageException extends Exception {

	private String userMsg;
	
	public PlainUserMessageException(String userMsg) {
		super(userMsg);
		this.userMsg = userMsg;
	}
	
	public String getUserMsg() {
		return userMsg;
	}
}

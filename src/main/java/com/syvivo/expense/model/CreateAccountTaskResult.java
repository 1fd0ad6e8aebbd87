/*
 * Reduces either a server reply or a failed task's exception to a success flag and an error
 * message.
 */
package com.syvivo.expense.model;

import com.syvivo.expense.exception.CreateAccountTaskException;
import com.syvivo.expense.internet.http.util.ResponseParser;

public class CreateAccountTaskResult {

	/**
	 * Matched as a raw substring. A reply such as "<Result><ReturnCode>0</ReturnCode>" succeeds,
	 * while "<ReturnCode>10</ReturnCode>" does not. The leading '>' requires another tag to close
	 * right before ReturnCode.
	 */
	private static final String RETURN_CODE_SUCCESS = "><ReturnCode>0</ReturnCode";

	private static final String ERROR_MESSAGE_ELEMENT = "ErrorMessage";

	private boolean success;

	private String errorMessage;

	public CreateAccountTaskResult(String response) {
		success = response.indexOf(RETURN_CODE_SUCCESS) > 0;
		// The ErrorMessage element is read only on failure, so on success errorMessage stays null.
		if (!success) {
			errorMessage = ResponseParser.getElementValueFromResponse(response, ERROR_MESSAGE_ELEMENT);
		}
	}

	public CreateAccountTaskResult(CreateAccountTaskException e) {
		this.success = false;
		this.errorMessage = e.getMessage();
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

}

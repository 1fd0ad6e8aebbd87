package com.syvivo.expense.exception;

/**
 * Generic exception while creating an account.
 * 
 * @see UnencryptedPasswordException
 */
public class CreateAccountTaskException extends Exception {

	/**
	 * The given text becomes getMessage(), and the subclass reuses this constructor.
	 */
	public CreateAccountTaskException(String userMsg) {
		super(userMsg);
	}
}

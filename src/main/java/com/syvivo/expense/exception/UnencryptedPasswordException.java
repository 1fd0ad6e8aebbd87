package com.syvivo.expense.exception;

/**
 * Derived from the @link CreateAccountTaskException and thrown when the user
 * attempts to create account using unencrypted password transfer.
 * 
 * @see CreateAccountTaskException
 */
public class UnencryptedPasswordException extends CreateAccountTaskException {

	/**
	 * A catch of CreateAccountTaskException also takes this one, so catch this type first.
	 */
	public UnencryptedPasswordException(String userMsg) {
		super(userMsg);
	}
}

package com.syvivo.expense.creditcardsync;

/**
 * Thrown when the cipher or key for the credit card data cannot be set up.
 */
public class EncryptorDecryptorInitException extends Exception {

	public EncryptorDecryptorInitException(Throwable cause) {
		super(cause);
	}

}

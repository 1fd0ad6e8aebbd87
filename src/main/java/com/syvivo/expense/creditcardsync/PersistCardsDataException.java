package com.syvivo.expense.creditcardsync;

/**
 * Thrown when the credit card data could not be encrypted or written to Settings.
 */
public class PersistCardsDataException extends Exception {

	public PersistCardsDataException(Throwable cause) {
		super(cause);
	}

}

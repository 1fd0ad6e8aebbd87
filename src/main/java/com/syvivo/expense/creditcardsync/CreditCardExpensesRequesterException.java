package com.syvivo.expense.creditcardsync;

/**
 * Wraps any failure of a credit card transactions sync request; getCause() is the original exception.
 */
public class CreditCardExpensesRequesterException extends Exception {

	public CreditCardExpensesRequesterException(Throwable cause) {
		super(cause);
	}

}

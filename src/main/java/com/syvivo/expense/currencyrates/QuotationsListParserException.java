package com.syvivo.expense.currencyrates;

/**
 * Thrown when the reference-rate XML cannot be parsed; getCause() is the parser's error.
 */
public class QuotationsListParserException extends Exception {

	public QuotationsListParserException(Throwable cause) {
		super(cause);
	}

}

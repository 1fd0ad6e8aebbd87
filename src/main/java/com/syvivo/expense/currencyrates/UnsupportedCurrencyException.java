package com.syvivo.expense.currencyrates;

/**
 * Thrown when a quotations list has no rate for a requested currency.
 */
public class UnsupportedCurrencyException extends Exception {

	public UnsupportedCurrencyException(String currency) {
		super("no rate for currency: " + currency);
	}

}

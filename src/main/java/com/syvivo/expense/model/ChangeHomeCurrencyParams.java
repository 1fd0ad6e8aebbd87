/*
 * Carries a currency string and its list position across an Android state save. saveState writes
 * both into a Bundle under fixed keys, and create rebuilds an instance from those same keys.
 */
package com.syvivo.expense.model;

import android.os.Bundle;

public class ChangeHomeCurrencyParams {

	private static final String STATE_POSITION_KEY = "ChangeHomeCurrencyParams.position";

	private static final String STATE_CURRENCY_KEY = "ChangeHomeCurrencyParams.currency";

	private String currency;

	private int position;

	public ChangeHomeCurrencyParams(String currency, int position) {
		super();
		this.currency = currency;
		this.position = position;
	}

	public String getCurrency() {
		return currency;
	}

	public int getPosition() {
		return position;
	}

	public static ChangeHomeCurrencyParams create(Bundle savedInstanceState) {
		// Expects a Bundle filled by saveState. If the keys are absent, Bundle's defaults give a
		// null currency and position 0.
		return new ChangeHomeCurrencyParams(savedInstanceState.getString(STATE_CURRENCY_KEY), savedInstanceState
				.getInt(STATE_POSITION_KEY));
	}

	public void saveState(Bundle outState) {
		outState.putString(STATE_CURRENCY_KEY, currency);
		outState.putInt(STATE_POSITION_KEY, position);
	}

}

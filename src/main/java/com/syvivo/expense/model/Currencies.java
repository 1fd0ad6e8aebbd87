package com.syvivo.expense.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The currency codes the user can pick from, stored in settings as codes joined by ";". It tracks
 * unsaved changes against a snapshot, like Vendors.
 */
public class Currencies {

	private static final String VALUES_DIVIDER = ";";

	/** The list offered before the user has stored one. */
	private static final String[] DEFAULT_CURRENCIES = { "USD", "EUR", "GBP", "CAD", "AUD", "JPY" };

	private final ArrayList<String> values = new ArrayList<String>();

	private String[] savedValues;

	/**
	 * A null or empty stored string gives the default list. The home and remote currency are
	 * appended when missing, so both can always be selected.
	 */
	public Currencies(String storedStr, String homeCurrency, String remoteCurrency) {
		if (TextUtils.isEmpty(storedStr)) {
			savedValues = new String[0];
			values.addAll(Arrays.asList(DEFAULT_CURRENCIES));
		} else {
			savedValues = TextUtils.split(storedStr, VALUES_DIVIDER);
			values.addAll(Arrays.asList(savedValues));
		}
		addIfMissing(homeCurrency);
		addIfMissing(remoteCurrency);
	}

	private void addIfMissing(String currency) {
		if (!TextUtils.isEmpty(currency) && !values.contains(currency)) {
			values.add(currency);
		}
	}

	/**
	 * The live list: currencies added to or removed from it are kept and noticed by isSaved().
	 */
	public ArrayList<String> getAll() {
		return values;
	}

	public boolean isSaved() {
		return Arrays.equals(values.toArray(new String[values.size()]), savedValues);
	}

	public void markSaved() {
		savedValues = values.toArray(new String[values.size()]);
	}

	public String toSettingsString() {
		return TextUtils.join(VALUES_DIVIDER, values);
	}
}

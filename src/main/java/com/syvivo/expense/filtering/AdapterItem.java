package com.syvivo.expense.filtering;

/**
 * Spinner item pairing a shown label with the type string that settings store. The fields and
 * constructor are package-private.
 */
public class AdapterItem {

	final String label;

	final String type;

	AdapterItem(String label, String type) {
		this.label = label;
		this.type = type;
	}

	/**
	 * ArrayAdapter shows toString(), so the label.
	 */
	@Override
	public String toString() {
		return label;
	}
}

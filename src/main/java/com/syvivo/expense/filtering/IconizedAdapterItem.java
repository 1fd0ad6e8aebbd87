/*
 * AdapterItem that also holds a drawable resource ID, set once at construction.
 */
package com.syvivo.expense.filtering;

public class IconizedAdapterItem extends AdapterItem {

	int iconResId;

	IconizedAdapterItem(int iconResId, String label, String type) {
		super(label, type);
		this.iconResId = iconResId;
	}

}

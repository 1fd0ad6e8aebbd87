/*
 * Immutable list entry that holds an icon, a label, a description and an integer expense type. The
 * first three are served through the IconLabelDescriptionProvider getters so a row can draw them,
 * and the type travels alongside for whoever handles the entry.
 */
package com.syvivo.expense.model;

import android.graphics.drawable.Drawable;

import com.syvivo.expense.util.ui.IconLabelDescriptionProvider;

public class AddExpenseListChoice implements IconLabelDescriptionProvider {

	private Drawable icon;

	private String label;

	/**
	 * Opaque integer that is passed through unchanged and never interpreted here.
	 */
	private int expenseType;

	private String description;

	public AddExpenseListChoice(Drawable icon, String label, String description, int expenseType) {
		super();
		this.icon = icon;
		this.label = label;
		this.description = description;
		this.expenseType = expenseType;
	}

	@Override
	public Drawable getIcon() {
		return icon;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public int getExpenseType() {
		return expenseType;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		// Returning the label means any view that renders items by toString, such as a default
		// ArrayAdapter, shows the label text.
		return label;
	}
}

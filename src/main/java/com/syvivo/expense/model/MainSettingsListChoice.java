/*
 * Immutable settings-menu entry holding an icon, a label, a description and an integer choice
 * type. The first three are served through IconLabelDescriptionProvider, and toString returns the
 * label, so a list that renders items by toString shows it.
 */
package com.syvivo.expense.model;

import android.graphics.drawable.Drawable;

import com.syvivo.expense.util.ui.IconLabelDescriptionProvider;

public class MainSettingsListChoice implements IconLabelDescriptionProvider {

	private Drawable icon;

	private String label;

	private String description;

	/**
	 * Opaque integer kept unchanged for whoever handles the chosen entry.
	 */
	private int choiceType;

	public MainSettingsListChoice(Drawable icon, String label, String description, int choiceType) {
		super();
		this.icon = icon;
		this.label = label;
		this.description = description;
		this.choiceType = choiceType;
	}

	@Override
	public Drawable getIcon() {
		return icon;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public int getChoiceType() {
		return choiceType;
	}

	@Override
	public String toString() {
		return label;
	}
}

/*
 * A labelled list of choices that also remembers the label and values as they were last saved.
 * isSaved reports whether either has changed since construction or the latest markSaved.
 */
package com.syvivo.expense.model;

import android.text.TextUtils;

import com.syvivo.expense.util.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomField implements IComboBoxList {

	private String label;

	private List<String> values;

	private String savedLabel;

	private String[] savedValues;

	public CustomField(String label, String[] values) {
		super();
		this.label = label;
		this.savedLabel = label;
		// Values are copied into a new modifiable list. The given array itself becomes the saved
		// snapshot until markSaved replaces it with a fresh copy.
		this.values = new ArrayList<String>();
		for (String value : values) {
			this.values.add(value);
		}
		this.savedValues = values;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * This returns the live list, so callers that add, remove or reorder entries change what
	 * isSaved compares.
	 */
	@Override
	public List<String> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return "[label: " + StringHelper.getForToString(label) + ", values: "
				+ StringHelper.arrayToString(values.toArray(new String[values.size()])) + "]";
	}

	boolean isSaved() {
		// TextUtils.equals treats two null labels as equal, and Arrays.equals compares values
		// element by element in order, so merely reordering values counts as unsaved.
		return TextUtils.equals(label, savedLabel)
				&& Arrays.equals(values.toArray(new String[values.size()]), savedValues);
	}

	void markSaved() {
		savedLabel = label;
		savedValues = values.toArray(new String[values.size()]);
	}
}

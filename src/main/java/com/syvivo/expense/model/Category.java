package com.syvivo.expense.model;

import com.syvivo.expense.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One category of a custom category set from the server: a label and its options in the order
 * received.
 */
public class Category {

	private String label;

	private final List<String> options = new ArrayList<String>();

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<String> getOptions() {
		return options;
	}

	public void addOption(String option) {
		options.add(option);
	}

	@Override
	public String toString() {
		return "[label: " + StringHelper.getForToString(label) + ", options: "
				+ StringHelper.arrayToString(options.toArray(new String[options.size()])) + "]";
	}
}

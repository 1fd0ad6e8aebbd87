/*
 * Carries an expense id and its image URL across an Android state save. saveToBundle writes both,
 * and the Bundle constructor reads them back under the same two keys.
 */
package com.syvivo.expense.model;

import android.os.Bundle;

public class DeleteExpenseParams {

	private static final String STATE_KEY_ID = "DeleteExpenseParams.id";

	private static final String STATE_KEY_IMAGE = "DeleteExpenseParams.imageUrl";

	private long id;

	private String imageUrl;

	public DeleteExpenseParams(long id, String imageUrl) {
		super();
		this.id = id;
		this.imageUrl = imageUrl;
	}

	public DeleteExpenseParams(Bundle savedInstanceState) {
		// If a Bundle lacks these keys, the id falls back to 0 and the image URL to null.
		this(savedInstanceState.getLong(STATE_KEY_ID), savedInstanceState.getString(STATE_KEY_IMAGE));
	}

	public long getId() {
		return id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void saveToBundle(Bundle outState) {
		outState.putLong(STATE_KEY_ID, id);
		outState.putString(STATE_KEY_IMAGE, imageUrl);
	}

}

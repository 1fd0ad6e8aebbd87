/*
 * Carries an item id and list position for opening an editor and round-trips them through an
 * Android Bundle under fixed keys.
 */
package com.syvivo.expense.model;

import android.os.Bundle;

public class StartEditorParams {
	
	private static final String STATE_POSITION = "StartEditorParams.position";
	private static final String STATE_ID = "StartEditorParams.id";

	public final long id;
	public final int position;
	
	public StartEditorParams(long id, int position) {
		
		this.id = id;
		this.position = position;
	}
	
	public void save(Bundle outState) {
		
		outState.putLong(STATE_ID, id);
		outState.putInt(STATE_POSITION, position);
		
	}

	public static StartEditorParams restore(Bundle savedInstanceState) {

		long id = savedInstanceState.getLong(STATE_ID, -1);
		int position = savedInstanceState.getInt(STATE_POSITION, -1);

		// -1 is the default for a missing key, so a Bundle lacking either key, or holding -1 for
		// either value, restores as null.
		if (id != -1 && position != -1) {

			return new StartEditorParams(id, position);

		} else {

			return null;
		}
	}
}

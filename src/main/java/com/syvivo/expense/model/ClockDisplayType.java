/*
 * Maps the clock display setting between spinner positions and the 12- and 24-hour checks.
 */
package com.syvivo.expense.model;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.syvivo.expense.R;
import com.syvivo.expense.util.ui.SpinnerUtils;

public class ClockDisplayType {

	private static final int TYPE_12_ID = 1;
	private static final int TYPE_24_ID = 0;

	public static ArrayAdapter<String> getSpinnerAdapter(Context context) {
		// Order matters: the 24-hour label sits at index 0 and the 12-hour label at index 1,
		// matching TYPE_24_ID and TYPE_12_ID. A selected spinner position can therefore go
		// straight to is12 or is24; for example, position 1 makes is12 true.
		String[] types = new String[] { context.getString(R.string.clock_display_type_24),
				context.getString(R.string.clock_display_type_12), };
		return SpinnerUtils.getAdapter(context, types);
	}

	public static boolean is12(int id) {
		return id == TYPE_12_ID;
	}

	public static boolean is24(int id) {
		return id == TYPE_24_ID;
	}
}

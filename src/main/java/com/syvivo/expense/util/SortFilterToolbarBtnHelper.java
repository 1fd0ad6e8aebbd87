/*
 * Starts SortFilterActivity from the given Activity with an explicit Intent and keeps no state.
 */
package com.syvivo.expense.util;

import android.app.Activity;
import android.content.Intent;

import com.syvivo.expense.ui.SortFilterActivity;

public class SortFilterToolbarBtnHelper {
	public static void handleClick(final Activity context) {
		context.startActivity(new Intent(context, SortFilterActivity.class));
	}
}

/*
 * Shows short or long toasts from either text or a string resource ID. The resource overloads
 * resolve the ID through the Context and then delegate, so both paths display the same way.
 */
package com.syvivo.expense.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
	/**
	 * Toast.makeText needs a thread that has a Looper, normally the UI thread.
	 */
	public static void showToast(Context context, CharSequence charSequence) {
		Toast.makeText(context, charSequence, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, CharSequence charSequence) {
		Toast.makeText(context, charSequence, Toast.LENGTH_LONG).show();
	}

	public static void showToast(Context context, int stringResourceId) {
		showToast(context, context.getString(stringResourceId));
	}

	public static void showLongToast(Context context, int stringResourceId) {
		showLongToast(context, context.getString(stringResourceId));
	}
}

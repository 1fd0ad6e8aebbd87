package com.syvivo.expense.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.syvivo.expense.R;

/**
 * Wraps operations used for working with dialogs type {@link AlertDialog}.
 */
public class AlertDialogHelper {
	
	/**
	 * An id to use for {@link AlertDialog} which won't be managed by an {@link Activity} via
	 * {@link Activity#showDialog(int)}, {@link Activity#dismissDialog(int)} etc.
	 */
	private static final int UNMANAGED_DIALOG_ID = -1000;
	
	/**
	 * Only these three values pass the check in the CharSequence/CharSequence overload.
	 */
	public static final byte ALERT_ICON = 0;
	public static final byte INFO_ICON  = 1;
	public static final byte NO_ICON    = 2;
	
	private static final String EMPTY = "";
		
	private static final int ICON_ALERT_ID = android.R.drawable.ic_dialog_alert;
	private static final int ICON_INFO_ID  = android.R.drawable.ic_dialog_info;
	
	private static final String NOT_IMPLEMENTED_YET = "Not implemented yet!";
	
	/**
	 * Creates a {@link AlertDialog} with a single button 'Ok'.
	 * 
	 * @param iconType the type of icons which should be used for the built {@link AlertDialog}
	 * @param context the {@link Activity} which is used for building the {@link AlertDialog}
	 * @param dialogId the id of the built {@link AlertDialog}. If you provide {@link #UNMANAGED_DIALOG_ID},
	 * then it's considered that you create personally the dialog (e.g. not via <a href="http://developer.android.com/reference/android/app/Activity.html#showDialog%28int%29">showDialog</a>).
	 * Most of the time you will want to have return dialog id here since that means that Android Activity will manage the dialog
	 * for you, i.e. it will prevent from creating more then one dialog with the same id at the same time and will
	 * correctly save UI on activity/orientation changes.
	 * @param title the title of the built {@link AlertDialog}.
	 * @param message the text message to show within the returned {@link AlertDialog}
	 * @return a dialog which is built properly and is ready to {@link Dialog#show()}
	 * @throws IllegalArgumentException if <code>iconType</code> is unsupported or if <code>dialogId</code> equals to {@link #UNMANAGED_DIALOG_ID}
	 */
	public static AlertDialog getDialog(byte iconType, Activity context, int dialogId, CharSequence title, CharSequence message) {
		if (iconType != ALERT_ICON && iconType != INFO_ICON && iconType != NO_ICON ) {
			throw new IllegalArgumentException("Unsupported iconType for AlertDialogHelper");
		}
		// The reserved id would make the OK button call dialog.dismiss() instead of going through
		// the Activity.
		if (dialogId == UNMANAGED_DIALOG_ID) {
			throw new IllegalArgumentException("Invalid id for AlertDialogHelper. This id is reserved.");
		}
		return getAlertDialog(iconType, context, dialogId, title, message);
	}
	
	/**
	 * These overloads call getAlertDialog directly and skip both checks. An unknown iconType gets
	 * the info icon, and the reserved id is accepted.
	 */
	public static AlertDialog getDialog(byte iconType, Activity context, int dialogId, int title, int messageId) {
		return getAlertDialog(iconType, context, dialogId, context.getString(title), context.getString(messageId));
	}
	
	public static AlertDialog getDialog(byte iconType, Activity context, int dialogId, int title, CharSequence message) {
		return getAlertDialog(iconType, context, dialogId, context.getString(title), message);
	}
	
	public static AlertDialog getDialog(byte iconType, Activity context, int dialogId, CharSequence title, int messageId) {
		return getAlertDialog(iconType, context, dialogId, title, context.getString(messageId));
	}
	
	public static void showNotImplementedDialog(Activity context) {
		// Uses the reserved id so the dialog is shown without the Activity managing it, and OK
		// dismisses it directly.
		getAlertDialog(INFO_ICON, context, UNMANAGED_DIALOG_ID, null, NOT_IMPLEMENTED_YET).show();
	}
	
	private static AlertDialog getAlertDialog(byte iconType, final Activity context, final int id, CharSequence title, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A null message becomes an empty string; the title is passed through as given.
		builder.setMessage(message == null ? EMPTY : message)
               .setTitle(title)
		       .setCancelable(true)
		       .setNeutralButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		        	   // Managed dialogs have to be dismissed through the Activity so it keeps
		        	   // tracking them by id.
		        	   if (id == UNMANAGED_DIALOG_ID) {
		        		   dialog.dismiss();
		        	   } else {
		        		   context.dismissDialog(id);
		        	   }
		           }
		       });
		// Any value other than NO_ICON or ALERT_ICON gets the info icon.
		if (iconType != NO_ICON) {
			builder.setIcon(iconType == ALERT_ICON ? ICON_ALERT_ID : ICON_INFO_ID);
		}
		return builder.create();
	}
}

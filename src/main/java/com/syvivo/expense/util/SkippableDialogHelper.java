/*
 * Shows a one-button info dialog that has a "don't show again" checkbox, and stores that choice
 * for each dialog in Settings. Callers pass one of the dialog constants. isDialogMarkedToSkip
 * reads the stored flag so the caller can decide whether to show the dialog at all, and
 * dialogSkipPreference writes it. The checkbox listener calls dialogSkipPreference on every
 * toggle. The helper holds no state of its own; Settings is the only shared store.
 */
package com.syvivo.expense.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;

public class SkippableDialogHelper {
	// define constants for dialogs
	public static final int DIALOG_LAUNCH_CAMERA_INFO = 0;
	/**
	 * IDs run 0, 1, 2 in order, and both switches below map each one to its own Settings flag, so
	 * a new ID needs a case in both methods.
	 */
	public static final int DIALOG_SUBMITTED_TO_RR_INFO = DIALOG_LAUNCH_CAMERA_INFO + 1;
	public static final int DIALOG_CLEAR_EXPENSES_SUGGESTION = DIALOG_SUBMITTED_TO_RR_INFO + 1;

	/**
	 * An ID with no matching case falls through and returns false, so an unknown dialog is never
	 * treated as skipped.
	 */
	public static boolean isDialogMarkedToSkip(Activity context, int dialogId) {
		Settings settings = Settings.getInstance(context);
		boolean markedToSkip = false;

		switch (dialogId) {
			case DIALOG_LAUNCH_CAMERA_INFO: {
				markedToSkip = settings.isSkipLaunchCameraInfo();
				break;
			}
			case DIALOG_SUBMITTED_TO_RR_INFO: {
				markedToSkip = settings.isSkipSubmittedToRRInfo();
				break;
			}
			case DIALOG_CLEAR_EXPENSES_SUGGESTION: {
				markedToSkip = settings.isSkipClearExpensesSuggestion();
				break;
			}
		}

		return markedToSkip;
	}

	/**
	 * An ID with no matching case stores nothing.
	 */
	public static void dialogSkipPreference(Activity context, int dialogId, boolean markToSkip) {
		Settings settings = Settings.getInstance(context);

		switch (dialogId) {
			case DIALOG_LAUNCH_CAMERA_INFO: {
				settings.setSkipLaunchCameraInfo(markToSkip);
				break;
			}
			case DIALOG_SUBMITTED_TO_RR_INFO: {
				settings.setSkipSubmittedToRRInfo(markToSkip);
				break;
			}
			case DIALOG_CLEAR_EXPENSES_SUGGESTION: {
				settings.setSkipClearExpensesSuggestion(markToSkip);
				break;
			}
		}
	}

	/**
	 * Resolves the message resource through the Activity and hands the text to the CharSequence
	 * overload.
	 */
	public static AlertDialog getSkippableAlertDialog(final Activity context, final int dialogId, int dialogIdAssignedByActivity, int dialogMessage) {
		return getSkippableAlertDialog(context, dialogId, dialogIdAssignedByActivity, context.getString(dialogMessage));
	}

	/**
	 * The checkbox writes its state as soon as it is toggled, not when OK is pressed, so
	 * unchecking it again before closing clears the flag.
	 */
	public static AlertDialog getSkippableAlertDialog(final Activity context, final int dialogId, int dialogIdAssignedByActivity, CharSequence dialogMessage) {

		// prepare custom layout of the dialog
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view is inflated without a parent because the AlertDialog supplies the container
		// through setView.
		View dialogCustomLayout = inflater.inflate(R.layout.skippable_alert_dialog, null);

		TextView dialogMessageTextView = (TextView) dialogCustomLayout.findViewById(R.id.DialogMessageTextView);
		dialogMessageTextView.setText(dialogMessage);

		CheckBox skipDialogCheckBox = (CheckBox) dialogCustomLayout.findViewById(R.id.DontShowAgainCheckBox);
		skipDialogCheckBox.setText(R.string.dont_show_again);
		skipDialogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// context and dialogId are final parameters so this anonymous listener can capture
				// them after the method has returned.
				dialogSkipPreference(context, dialogId, isChecked);
			}
		});

		// now prepare dialog itself
		return new AlertDialog.Builder(context).setTitle(R.string.app_name).setCancelable(false).setView(dialogCustomLayout).setNeutralButton(R.string.ok,
				null).create();
	}
}

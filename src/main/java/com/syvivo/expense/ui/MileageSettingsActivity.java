/*
 * Edits the default from, to and distance values for mileage entries and writes them to settings
 * when the user leaves by Back or presses a toolbar button. The fields are filled from settings
 * only on a clean start; otherwise the views keep their own restored text. While the activity is
 * resumed, a text watcher validates each distance edit. On failure it stores the message, shows a
 * managed dialog and puts back the previous text. The error message is kept in instance state so
 * onPrepareDialog can show it again after recreation.
 */
package com.syvivo.expense.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.util.AlertDialogHelper;
import com.syvivo.expense.util.NumberHelper;
import com.syvivo.expense.util.validator.MileageSettingsValidator;
import com.syvivo.expense.util.validator.ValidationResult;

public class MileageSettingsActivity extends BaseSettingsToolbarActivity {
    private static final int DIALOG_INVALID_DEFAULT_DISTANCE_ID = 1;
	private static final String STATE_DIALOG_MSG_INVALID_DISTANCE =
		"MileageSettingsActivity.defaultDistanceValidationErrMsg";

	private EditText defaultDistanceEditText;
	private EditText defaultFromEditText;

	private EditText defaultToEditText;
	private TextWatcher defaultDistanceEditTextWatcher;

	private String defaultDistanceValidationErrMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mileage_settings_activity);

		defaultFromEditText = (EditText)findViewById(R.id.default_from);
		defaultToEditText = (EditText)findViewById(R.id.default_to);
		defaultDistanceEditText = (EditText)findViewById(R.id.default_distance);
		defaultDistanceEditTextWatcher = new DefaultDistanceWatcher();

    	if (isCleanStart) {
    		//default the mileage values only once for the first Activity instance
    		defaultFromEditText.setText(settings.getMileageDefaultFrom());
    		defaultToEditText.setText(settings.getMileageDefaultTo());
    		double distance = settings.getMileageDefaultDistance();
    		// A stored distance of 0.0 leaves the field empty rather than showing zero.
    		defaultDistanceEditText.setText(distance == 0.0 ? null : 
    			NumberHelper.format(distance));
    	}

		initToolbar();
	}

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
       super.onRestoreInstanceState(savedInstanceState); 
       defaultDistanceValidationErrMsg =
    	   savedInstanceState.getString(STATE_DIALOG_MSG_INVALID_DISTANCE);
   }
   
   @Override
   protected void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       outState.putString(STATE_DIALOG_MSG_INVALID_DISTANCE,
    		   defaultDistanceValidationErrMsg);
   }
  
	@Override
	protected void onResume() {
		super.onResume();
		// Attached only while resumed, so text set in onCreate or restored by the framework is not
		// validated or reverted.
		defaultDistanceEditText.addTextChangedListener(defaultDistanceEditTextWatcher);
	}

	@Override
	protected void onPause() {
		super.onPause();
		defaultDistanceEditText.removeTextChangedListener(defaultDistanceEditTextWatcher);
	}

	@Override
	public void onBackPressed() {
		saveSettings();
		super.onBackPressed();
	}

	@Override
	protected boolean onToolbarBtnClick(View view) {
		super.onToolbarBtnClick(view);
		saveSettings();
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = (id == DIALOG_INVALID_DEFAULT_DISTANCE_ID) ? AlertDialogHelper.getDialog(
			(byte) 0, this, id, R.string.dialog_invalid_default_distance_title, null) :
				super.onCreateDialog(id);
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	    if (id == DIALOG_INVALID_DEFAULT_DISTANCE_ID) {
	    	((AlertDialog) dialog).setMessage(defaultDistanceValidationErrMsg);
	    }
	}

	private void saveSettings() {
		try {
			// All three values are saved in one chained call. A save failure is only logged, and
			// the caller carries on.
			settings.setMileageDefaultFrom(defaultFromEditText.getText().toString().trim())
				.setMileageDefaultTo(defaultToEditText.getText().toString().trim())
				.setMileageDefaultDistance(getDefaultDistance())
			.save();
		} catch (Settings.SettingsNotSavedException e) {
			log("got error saving Settings", e);
		}
	}

	private double getDefaultDistance() {
		return NumberHelper.getDouble(defaultDistanceEditText);
    }

	private class DefaultDistanceWatcher implements TextWatcher {
		/**
		 * Text as it stood before the current edit, captured in beforeTextChanged.
		 */
		private String lastValue;

		public void afterTextChanged(Editable descriptionTextEntry) {
	    	double defaultDistance = NumberHelper.getDouble(descriptionTextEntry.toString());
	    	ValidationResult result = MileageSettingsValidator.validate(MileageSettingsActivity.this,
    			defaultDistance, false);
			if (!result.isValid()) {
				defaultDistanceValidationErrMsg = result.getErrMessage();
				showDialog(DIALOG_INVALID_DEFAULT_DISTANCE_ID);
				// Restoring the old text fires this watcher again, and the restored text goes
				// through the same validation.
				defaultDistanceEditText.setText(lastValue);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			lastValue = s.toString();
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}

/*
 * Settings screen for seven custom expense fields: each field has an editable label, a spinner of
 * allowed values with add, remove and set-default buttons, and a checkbox that chooses whether the
 * field appears in list items. Button clicks map to numbered legacy dialogs. onCreateDialog builds
 * each dialog once, with an OK listener bound to that field's CustomField and spinner, and
 * onPrepareDialog refreshes its message from the current selection or label before each showing.
 * Value inserts and deletes, and the labels on save, are applied locally and then sent through
 * sendChangeToServer when a network is connected. A CustomFieldsSyncTask started on a clean start
 * fills the fields from the server, reporting through the CustomFieldSyncTaskActivity methods
 * implemented here; it is cancelled on state save and restarted from saved params. Leaving by back
 * or the toolbar first requires every label to be non-empty, then writes the labels and the
 * visibility choices to settings.
 */
package com.syvivo.expense.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.model.CustomField;
import com.syvivo.expense.model.CustomFields;
import com.syvivo.expense.util.AlertDialogHelper;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.CustomFieldsListItemVisibilityHelper;
import com.syvivo.expense.util.StringHelper;
import com.syvivo.expense.util.asynctask.CategoryUploader;
import com.syvivo.expense.util.asynctask.fieldsync.CustomFieldSyncTaskActivity;
import com.syvivo.expense.util.asynctask.fieldsync.CustomFieldsSyncTask;
import com.syvivo.expense.util.asynctask.fieldsync.CustomFieldsSyncTaskParams;
import com.syvivo.expense.util.asynctask.fieldsync.CustomFieldsSyncTaskResult;
import com.syvivo.expense.util.asynctask.fieldsync.UpdateCustomFields;
import com.syvivo.expense.util.ui.SpinnerUtils;

import java.util.List;

/**
 * Displays the Custom Field settings.
 */

public class CustomFieldsSettingsActivity extends BaseSettingsToolbarActivity implements View.OnClickListener, CustomFieldSyncTaskActivity {
    /**
     * Each group holds one view, model object or button per custom field, numbered 1 to 7; field N
     * pairs with CustomFields index N-1, with the layout ids ending in _N, and with the Nth id of
     * each dialog block.
     */
    private EditText cf1Label, cf2Label, cf3Label, cf4Label, cf5Label, cf6Label, cf7Label;
    /**
     * These are the CustomField objects from settings.getCustomFields(). Listeners and
     * sendChangeToServer compare against them by reference (==) to tell which field they are
     * acting on.
     */
    private CustomField cf1, cf2, cf3, cf4, cf5, cf6, cf7;
    private Spinner cf1ValuesSpinner, cf2ValuesSpinner, cf3ValuesSpinner, cf4ValuesSpinner, cf5ValuesSpinner, cf6ValuesSpinner, cf7ValuesSpinner;
    private Button cf1AddBtn, cf2AddBtn, cf3AddBtn, cf4AddBtn, cf5AddBtn, cf6AddBtn, cf7AddBtn,
            cf1RemoveBtn, cf2RemoveBtn, cf3RemoveBtn, cf4RemoveBtn, cf5RemoveBtn, cf6RemoveBtn, cf7RemoveBtn,
            cf1DefaultBtn, cf2DefaultBtn, cf3DefaultBtn, cf4DefaultBtn, cf5DefaultBtn, cf6DefaultBtn, cf7DefaultBtn;

    /**
     * Bundle keys for each spinner's selected position, written in onSaveInstanceState and read
     * back in onRestoreInstanceState after onCreate has rebuilt the adapters.
     */
    private static final String STATE_SPINNER_CF1 = "CustomFieldsSettingsActivity.cf1Spinner";
    private static final String STATE_SPINNER_CF2 = "CustomFieldsSettingsActivity.cf2Spinner";
    private static final String STATE_SPINNER_CF3 = "CustomFieldsSettingsActivity.cf3Spinner";
    private static final String STATE_SPINNER_CF4 = "CustomFieldsSettingsActivity.cf4Spinner";
    private static final String STATE_SPINNER_CF5 = "CustomFieldsSettingsActivity.cf5Spinner";
    private static final String STATE_SPINNER_CF6 = "CustomFieldsSettingsActivity.cf6Spinner";
    private static final String STATE_SPINNER_CF7 = "CustomFieldsSettingsActivity.cf7Spinner";
    
    /**
     * Dialog ids form contiguous blocks of seven, so onCreateDialog and onPrepareDialog can pick
     * the dialog kind with a range test: add is 0–6, remove is 7–13, invalid label is 14–20, sync
     * failure is 21 and default is 22–28. Any renumbering must keep each block contiguous and free
     * of overlaps. Example: id 9 falls in 7–13 and is the remove dialog for field 3.
     */
    private static final int DIALOG_ADD_VALUE_1 = 0;
    private static final int DIALOG_ADD_VALUE_2 = 1;
    private static final int DIALOG_ADD_VALUE_3 = 2;
    private static final int DIALOG_ADD_VALUE_4 = 3;
    private static final int DIALOG_ADD_VALUE_5 = 4;
    private static final int DIALOG_ADD_VALUE_6 = 5;
    private static final int DIALOG_ADD_VALUE_7 = 6;

    private static final int DIALOG_REMOVE_VALUE_1 = 7;
    private static final int DIALOG_REMOVE_VALUE_2 = 8;
    private static final int DIALOG_REMOVE_VALUE_3 = 9;
    private static final int DIALOG_REMOVE_VALUE_4 = 10;
    private static final int DIALOG_REMOVE_VALUE_5 = 11;
    private static final int DIALOG_REMOVE_VALUE_6 = 12;
    private static final int DIALOG_REMOVE_VALUE_7 = 13;
    
    private static final int DIALOG_INVALID_LABEL_1 = 14;
    private static final int DIALOG_INVALID_LABEL_2 = 15;
    private static final int DIALOG_INVALID_LABEL_3 = 16;
    private static final int DIALOG_INVALID_LABEL_4 = 17;
    private static final int DIALOG_INVALID_LABEL_5 = 18;
    private static final int DIALOG_INVALID_LABEL_6 = 19;
    private static final int DIALOG_INVALID_LABEL_7 = 20;

    /**
     * A single id outside every per-field block, so it matches none of the range tests and gets
     * its own branch.
     */
    private static final int DIALOG_CUSTOM_FIELD_SYNC_FAIL_ID = 21;
    
    private static final int DIALOG_DEFAULT_VALUE_1 = 22;
    private static final int DIALOG_DEFAULT_VALUE_2 = 23;
    private static final int DIALOG_DEFAULT_VALUE_3 = 24;
    private static final int DIALOG_DEFAULT_VALUE_4 = 25;
    private static final int DIALOG_DEFAULT_VALUE_5 = 26;
    private static final int DIALOG_DEFAULT_VALUE_6 = 27;
    private static final int DIALOG_DEFAULT_VALUE_7 = 28;
    
    /**
     * Serves as the placeholder dialog message until onPrepareDialog replaces it, clears the add
     * text box, replaces a null sync message, and is the lone entry kept in an emptied value list.
     */
    private static final String EMPTY = "";

    /**
     * Bundle flag, set only when a sync task was still unfinished at state save;
     * restoreCustomFieldSyncTaskState restarts the task when it reads true.
     */
    private static final String CUSTOM_FIELD_SYNC_TASK_INPROGRESS = "CustomFieldsSyncTask.inprogress";

    /**
     * Message stored by setCustomFieldSyncTaskUserMsg and appended to the sync failure text; once
     * set it is never null, because null is replaced by EMPTY.
     */
    private String customFieldSyncTaskUSerMessage;
    /**
     * The sync task started here. It is set to null when cancelled at state save or destroy, and
     * onResume checks for null to decide whether to start a replacement.
     */
    private CustomFieldsSyncTask customFieldSyncTask;
    /**
     * Created on demand by showCustomFieldSyncTaskProgressPopup and set to null after dismissal,
     * so a non-null dialog that is showing means the popup is up.
     */
    private ProgressDialog customFieldSyncTaskProgressDialog;
    /**
     * Result handed over by setCustomFieldSyncTaskUserMsg and read later by
     * showCustomFieldSyncTaskSuccessDialog.
     */
    private CustomFieldsSyncTaskResult customFieldsSyncTaskResult;

    /**
     * Params of a sync task cancelled while saving state, so onResume can restart it when the
     * activity returns without being recreated.
     */
    private CustomFieldsSyncTaskParams interruptedSyncTaskParams;
    
    private CheckBox cf1VisibilityCheckbox;
    private CheckBox cf2VisibilityCheckbox;
    private CheckBox cf3VisibilityCheckbox;
    private CheckBox cf4VisibilityCheckbox;
    private CheckBox cf5VisibilityCheckbox;
    private CheckBox cf6VisibilityCheckbox;
    private CheckBox cf7VisibilityCheckbox;

    /**
     * Position i in this array is the 0-based field index used by
     * CustomFieldsListItemVisibilityHelper, both when onCreate restores the checks and when
     * saveSettings encodes them with generateSettingsData. The entries must therefore stay in
     * field order.
     */
    private CheckBox[] visibilityCheckboxes;

    /**
     * Binds the views for all seven fields, restores the visibility checks from stored data,
     * routes every add, remove and default button to onClick, and loads labels and value lists
     * from settings before the sync decision below.
     */
    @Override protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_fields_settings_activity);
        cf1Label = (EditText) findViewById(R.id.custom_field_label_1);
        cf2Label = (EditText) findViewById(R.id.custom_field_label_2);
        cf3Label = (EditText) findViewById(R.id.custom_field_label_3);
        cf4Label = (EditText) findViewById(R.id.custom_field_label_4);
        cf5Label = (EditText) findViewById(R.id.custom_field_label_5);
        cf6Label = (EditText) findViewById(R.id.custom_field_label_6);
        cf7Label = (EditText) findViewById(R.id.custom_field_label_7);
        cf1ValuesSpinner = (Spinner) findViewById(R.id.custom_field_values_1);
        cf2ValuesSpinner = (Spinner) findViewById(R.id.custom_field_values_2);
        cf3ValuesSpinner = (Spinner) findViewById(R.id.custom_field_values_3);
        cf4ValuesSpinner = (Spinner) findViewById(R.id.custom_field_values_4);
        cf5ValuesSpinner = (Spinner) findViewById(R.id.custom_field_values_5);
        cf6ValuesSpinner = (Spinner) findViewById(R.id.custom_field_values_6);
        cf7ValuesSpinner = (Spinner) findViewById(R.id.custom_field_values_7);
        cf1AddBtn = (Button) findViewById(R.id.addBtn_1);
        cf2AddBtn = (Button) findViewById(R.id.addBtn_2);
        cf3AddBtn = (Button) findViewById(R.id.addBtn_3);
        cf4AddBtn = (Button) findViewById(R.id.addBtn_4);
        cf5AddBtn = (Button) findViewById(R.id.addBtn_5);
        cf6AddBtn = (Button) findViewById(R.id.addBtn_6);
        cf7AddBtn = (Button) findViewById(R.id.addBtn_7);
        cf1RemoveBtn = (Button) findViewById(R.id.removeBtn_1);
        cf2RemoveBtn = (Button) findViewById(R.id.removeBtn_2);
        cf3RemoveBtn = (Button) findViewById(R.id.removeBtn_3);
        cf4RemoveBtn = (Button) findViewById(R.id.removeBtn_4);
        cf5RemoveBtn = (Button) findViewById(R.id.removeBtn_5);
        cf6RemoveBtn = (Button) findViewById(R.id.removeBtn_6);
        cf7RemoveBtn = (Button) findViewById(R.id.removeBtn_7);
        cf1DefaultBtn = (Button) findViewById(R.id.defaultBtn_1);
        cf2DefaultBtn = (Button) findViewById(R.id.defaultBtn_2);
        cf3DefaultBtn = (Button) findViewById(R.id.defaultBtn_3);
        cf4DefaultBtn = (Button) findViewById(R.id.defaultBtn_4);
        cf5DefaultBtn = (Button) findViewById(R.id.defaultBtn_5);
        cf6DefaultBtn = (Button) findViewById(R.id.defaultBtn_6);
        cf7DefaultBtn = (Button) findViewById(R.id.defaultBtn_7);
        
        cf1VisibilityCheckbox = (CheckBox) findViewById(R.id.custom_field_1_visibility_checkbox);
        cf2VisibilityCheckbox = (CheckBox) findViewById(R.id.custom_field_2_visibility_checkbox);
        cf3VisibilityCheckbox = (CheckBox) findViewById(R.id.custom_field_3_visibility_checkbox);
        cf4VisibilityCheckbox = (CheckBox) findViewById(R.id.custom_field_4_visibility_checkbox);
        cf5VisibilityCheckbox = (CheckBox) findViewById(R.id.custom_field_5_visibility_checkbox);
        cf6VisibilityCheckbox = (CheckBox) findViewById(R.id.custom_field_6_visibility_checkbox);
        cf7VisibilityCheckbox = (CheckBox) findViewById(R.id.custom_field_7_visibility_checkbox);

        visibilityCheckboxes = new CheckBox[]{
                cf1VisibilityCheckbox,
                cf2VisibilityCheckbox,
                cf3VisibilityCheckbox,
                cf4VisibilityCheckbox,
                cf5VisibilityCheckbox,
                cf6VisibilityCheckbox,
                cf7VisibilityCheckbox
        };
        // Field indexes currently flagged as visible, decoded from the stored visibility data
        // string.
        int[] visibilityIndexes = CustomFieldsListItemVisibilityHelper.getFieldIndexes(settings.getCustomFieldsListItemVisibilityData());

        // This loop only checks boxes; a box whose index is absent keeps the state the layout
        // gives it. Example: if the indexes come back as 0 and 2, the boxes for fields 1 and 3 are
        // checked.
        for (int i=0; i<visibilityCheckboxes.length; ++i) {
            if (CustomFieldsListItemVisibilityHelper.isFieldIndexPresent(i, visibilityIndexes)) {
                visibilityCheckboxes[i].setChecked(true);
            }
        }

        cf1AddBtn.setOnClickListener(this);
        cf2AddBtn.setOnClickListener(this);
        cf3AddBtn.setOnClickListener(this);
        cf4AddBtn.setOnClickListener(this);
        cf5AddBtn.setOnClickListener(this);
        cf6AddBtn.setOnClickListener(this);
        cf7AddBtn.setOnClickListener(this);
        cf1RemoveBtn.setOnClickListener(this);
        cf2RemoveBtn.setOnClickListener(this);
        cf3RemoveBtn.setOnClickListener(this);
        cf4RemoveBtn.setOnClickListener(this);
        cf5RemoveBtn.setOnClickListener(this);
        cf6RemoveBtn.setOnClickListener(this);
        cf7RemoveBtn.setOnClickListener(this);
        cf1DefaultBtn.setOnClickListener(this);
        cf2DefaultBtn.setOnClickListener(this);
        cf3DefaultBtn.setOnClickListener(this);
        cf4DefaultBtn.setOnClickListener(this);
        cf5DefaultBtn.setOnClickListener(this);
        cf6DefaultBtn.setOnClickListener(this);
        cf7DefaultBtn.setOnClickListener(this);

        // Indexes 0 to 6 are read, and cf1..cf7 keep references to these objects for the life of
        // the activity.
        CustomFields customFields = settings.getCustomFields();

        cf1 = customFields.getField(0);
        cf2 = customFields.getField(1);
        cf3 = customFields.getField(2);
        cf4 = customFields.getField(3);
        cf5 = customFields.getField(4);
        cf6 = customFields.getField(5);
        cf7 = customFields.getField(6);

        cf1Label.setText(cf1.getLabel());
        cf2Label.setText(cf2.getLabel());
        cf3Label.setText(cf3.getLabel());
        cf4Label.setText(cf4.getLabel());
        cf5Label.setText(cf5.getLabel());
        cf6Label.setText(cf6.getLabel());
        cf7Label.setText(cf7.getLabel());

        // Each spinner lists its field's current values through getSpinnerAdapter.
        cf1ValuesSpinner.setAdapter(getSpinnerAdapter(cf1));
        cf2ValuesSpinner.setAdapter(getSpinnerAdapter(cf2));
        cf3ValuesSpinner.setAdapter(getSpinnerAdapter(cf3));
        cf4ValuesSpinner.setAdapter(getSpinnerAdapter(cf4));
        cf5ValuesSpinner.setAdapter(getSpinnerAdapter(cf5));
        cf6ValuesSpinner.setAdapter(getSpinnerAdapter(cf6));
        cf7ValuesSpinner.setAdapter(getSpinnerAdapter(cf7));

        initToolbar();

        // A clean start downloads the server's labels and values (forceAll: progress popup, and
        // the result goes to showCustomFieldSyncTaskSuccessDialog); a recreation restarts an
        // interrupted download in onRestoreInstanceState instead.
        if (isCleanStart) {
            customFieldSyncTask = (CustomFieldsSyncTask) new CustomFieldsSyncTask(this, this, new CustomFieldsSyncTaskParams(this, true)).execute();
        }
    }

    /**
     * Any unfinished sync is cancelled first and its params go into the bundle; then the seven
     * spinner positions are recorded.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveCustomFieldSyncTaskState(outState);
        // getSelectedItemPosition is the 0-based index into the adapter built from the field's
        // value list.
        outState.putInt(STATE_SPINNER_CF1, cf1ValuesSpinner.getSelectedItemPosition());
        outState.putInt(STATE_SPINNER_CF2, cf2ValuesSpinner.getSelectedItemPosition());
        outState.putInt(STATE_SPINNER_CF3, cf3ValuesSpinner.getSelectedItemPosition());
        outState.putInt(STATE_SPINNER_CF4, cf4ValuesSpinner.getSelectedItemPosition());
        outState.putInt(STATE_SPINNER_CF5, cf5ValuesSpinner.getSelectedItemPosition());
        outState.putInt(STATE_SPINNER_CF6, cf6ValuesSpinner.getSelectedItemPosition());
        outState.putInt(STATE_SPINNER_CF7, cf7ValuesSpinner.getSelectedItemPosition());
    }

    /**
     * Runs after onCreate, so the adapters already exist when the saved positions are applied; a
     * sync interrupted by the save is restarted from the bundle here.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreCustomFieldSyncTaskState(savedInstanceState);
        // Positions map onto adapters rebuilt from settings in onCreate, so they point at the same
        // values only while the lists are unchanged.
        cf1ValuesSpinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_CF1));
        cf2ValuesSpinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_CF2));
        cf3ValuesSpinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_CF3));
        cf4ValuesSpinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_CF4));
        cf5ValuesSpinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_CF5));
        cf6ValuesSpinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_CF6));
        cf7ValuesSpinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_CF7));
    }

    /**
     * Covers the case where state was saved but the activity was not recreated: the params kept by
     * saveCustomFieldSyncTaskState restart the task. The null check on customFieldSyncTask stops a
     * second task from starting when onRestoreInstanceState already restarted one. The params are
     * cleared on every path, so a later resume cannot restart the task again.
     */
    @Override protected void onResume() {
        super.onResume();
        if (interruptedSyncTaskParams != null && customFieldSyncTask == null) {
            customFieldSyncTask = (CustomFieldsSyncTask) new CustomFieldsSyncTask(this, this, interruptedSyncTaskParams).execute();
        }
        interruptedSyncTaskParams = null;
    }

    /**
     * Back is swallowed while any label is empty: areLabelsValid shows the validation dialog and
     * the activity stays open. Settings are saved only when all labels are valid, and only then
     * does the activity close.
     */
    @Override public void onBackPressed() {
        if (areLabelsValid()) {
            saveSettings();
            super.onBackPressed();
        }
    }

    /**
     * Returns true only after the labels were validated and the settings saved; false keeps the
     * user on this screen with the invalid-label dialog showing.
     */
    @Override protected boolean onToolbarBtnClick(View v) {
        super.onToolbarBtnClick(v);
        if (areLabelsValid()) {
            saveSettings();
            return true;
        }
        return false;
    }

    /**
     * The legacy showDialog mechanism calls this once per id and caches the result. Text that
     * changes per showing is therefore filled in by onPrepareDialog, and each listener built here
     * stays bound to one field's CustomField and spinner.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        if (id >= DIALOG_ADD_VALUE_1 && id <= DIALOG_ADD_VALUE_7) {
            LayoutInflater factory = LayoutInflater.from(this);
            // This text box belongs to the cached dialog, so the add listener receives it and
            // clears it after each OK.
            final View textEntryView = factory.inflate(R.layout.add_custom_fields_value_text_edit, null);
            dialog = new AlertDialog.Builder(this)
                .setMessage(EMPTY)
                .setView(textEntryView)
                .setPositiveButton(R.string.ok, getAddDialogPositiveBtnOnClickListener(id, (EditText)textEntryView.findViewById(R.id.add_custom_fields_value_text_edit)))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel does nothing, so any text typed before cancelling stays in the cached
                    // box.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        }
        else if (id >= DIALOG_REMOVE_VALUE_1 && id <= DIALOG_REMOVE_VALUE_7) {
            dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.confirm_removal))
                .setMessage(EMPTY)
                .setPositiveButton(R.string.ok, getRemoveDialogPositiveBtnOnClickListener(id))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        }
        else if (id >= DIALOG_DEFAULT_VALUE_1 && id <= DIALOG_DEFAULT_VALUE_7) {
            dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.confirm_default))
                .setMessage(EMPTY)
                .setPositiveButton(R.string.ok, getDefaultDialogPositiveBtnOnClickListener(id))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        }
        else if (id >= DIALOG_INVALID_LABEL_1 && id <= DIALOG_INVALID_LABEL_7) {
            // Each label dialog carries the 1-based field number in its message. Example: id 17
            // leads to getCFLabelValidationAlert(4).
            String msg = "";

            switch (id) {
                case DIALOG_INVALID_LABEL_1 :
                    msg = getCFLabelValidationAlert(1);
                    break;
                case DIALOG_INVALID_LABEL_2 :
                    msg = getCFLabelValidationAlert(2);
                    break;
                case DIALOG_INVALID_LABEL_3 :
                    msg = getCFLabelValidationAlert(3);
                    break;
                case DIALOG_INVALID_LABEL_4 :
                    msg = getCFLabelValidationAlert(4);
                    break;
                case DIALOG_INVALID_LABEL_5 :
                    msg = getCFLabelValidationAlert(5);
                    break;
                case DIALOG_INVALID_LABEL_6 :
                    msg = getCFLabelValidationAlert(6);
                    break;
                case DIALOG_INVALID_LABEL_7 :
                    msg = getCFLabelValidationAlert(7);
                    break;
            }

            dialog = AlertDialogHelper.getDialog((byte) 0, this, id, R.string.validation_failed, msg);
        }
        else if (id == DIALOG_CUSTOM_FIELD_SYNC_FAIL_ID) {
            // The text is composed when the dialog is first created, from the message that
            // setCustomFieldSyncTaskUserMsg stored beforehand.
            dialog = AlertDialogHelper.getDialog((byte) 0, this, id, R.string.custom_field_sync_title, getString(R.string.custom_field_sync_fail) + ' ' + customFieldSyncTaskUSerMessage);
        }
        else {
            // Ids outside every block are handed to the base class.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before every showing of a cached dialog and replaces the EMPTY placeholder message with
     * text for the current state.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The add prompt names the field with the label currently typed in its EditText, not with
        // the saved label.
        if (id >= DIALOG_ADD_VALUE_1 && id <= DIALOG_ADD_VALUE_7) {
            EditText fieldLabel = null;

            switch(id) {
                case DIALOG_ADD_VALUE_1 :
                    fieldLabel = cf1Label;
                    break;
                case DIALOG_ADD_VALUE_2 :
                    fieldLabel = cf2Label;
                    break;
                case DIALOG_ADD_VALUE_3 :
                    fieldLabel = cf3Label;
                    break;
                case DIALOG_ADD_VALUE_4 :
                    fieldLabel = cf4Label;
                    break;
                case DIALOG_ADD_VALUE_5 :
                    fieldLabel = cf5Label;
                    break;
                case DIALOG_ADD_VALUE_6 :
                    fieldLabel = cf6Label;
                    break;
                case DIALOG_ADD_VALUE_7 :
                    fieldLabel = cf7Label;
                    break;
            }

            ((AlertDialog)dialog).setMessage(this.getString(R.string.custom_field_settings_new_value_msg, fieldLabel.getText().toString()));
        }
        else if (id >= DIALOG_REMOVE_VALUE_1 && id <= DIALOG_REMOVE_VALUE_7) {
            // The remove and default confirmations append the spinner's current selection to the
            // message, which is the same item their OK listeners act on.
            Spinner spinner = null;

            switch (id) {
            case DIALOG_REMOVE_VALUE_1 :
                spinner = cf1ValuesSpinner;
                break;
            case DIALOG_REMOVE_VALUE_2 :
                spinner = cf2ValuesSpinner;
                break;
            case DIALOG_REMOVE_VALUE_3 :
                spinner = cf3ValuesSpinner;
                break;
            case DIALOG_REMOVE_VALUE_4 :
                spinner = cf4ValuesSpinner;
                break;
            case DIALOG_REMOVE_VALUE_5 :
                spinner = cf5ValuesSpinner;
                break;
            case DIALOG_REMOVE_VALUE_6 :
                spinner = cf6ValuesSpinner;
                break;
            case DIALOG_REMOVE_VALUE_7 :
                spinner = cf7ValuesSpinner;
                break;
            }

            ((AlertDialog)dialog).setMessage(getString(R.string.custom_field_settings_remove_value_msg) + spinner.getSelectedItem());
        }
        else if (id >= DIALOG_DEFAULT_VALUE_1 && id <= DIALOG_DEFAULT_VALUE_7) {
            Spinner spinner = null;

            switch (id) {
            case DIALOG_DEFAULT_VALUE_1 :
                spinner = cf1ValuesSpinner;
                break;
            case DIALOG_DEFAULT_VALUE_2 :
                spinner = cf2ValuesSpinner;
                break;
            case DIALOG_DEFAULT_VALUE_3 :
                spinner = cf3ValuesSpinner;
                break;
            case DIALOG_DEFAULT_VALUE_4 :
                spinner = cf4ValuesSpinner;
                break;
            case DIALOG_DEFAULT_VALUE_5 :
                spinner = cf5ValuesSpinner;
                break;
            case DIALOG_DEFAULT_VALUE_6 :
                spinner = cf6ValuesSpinner;
                break;
            case DIALOG_DEFAULT_VALUE_7 :
                spinner = cf7ValuesSpinner;
                break;
            }

            ((AlertDialog)dialog).setMessage(getString(R.string.custom_field_settings_default_value_msg) + spinner.getSelectedItem());
        }
    }

    /**
     * Dismisses the progress popup and cancels a running sync so that neither outlives the
     * activity.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        cancelCustomFieldSyncTaskState();
    }

    /**
     * Matches the clicked view by identity against each stored button; a view that matches none of
     * the 21 buttons does nothing.
     */
    public void onClick(View v) {
        if (v == cf1AddBtn)
            showDialog(DIALOG_ADD_VALUE_1);
        else if (v == cf2AddBtn)
            showDialog(DIALOG_ADD_VALUE_2);
        else if (v == cf3AddBtn)
            showDialog(DIALOG_ADD_VALUE_3);
        else if (v == cf4AddBtn)
            showDialog(DIALOG_ADD_VALUE_4);
        else if (v == cf5AddBtn)
            showDialog(DIALOG_ADD_VALUE_5);
        else if (v == cf6AddBtn)
            showDialog(DIALOG_ADD_VALUE_6);
        else if (v == cf7AddBtn)
            showDialog(DIALOG_ADD_VALUE_7);
        else if (v == cf1RemoveBtn)
            showDialog(DIALOG_REMOVE_VALUE_1);
        else if (v == cf2RemoveBtn)
            showDialog(DIALOG_REMOVE_VALUE_2);
        else if (v == cf3RemoveBtn)
            showDialog(DIALOG_REMOVE_VALUE_3);
        else if (v == cf4RemoveBtn)
            showDialog(DIALOG_REMOVE_VALUE_4);
        else if (v == cf5RemoveBtn)
            showDialog(DIALOG_REMOVE_VALUE_5);
        else if (v == cf6RemoveBtn)
            showDialog(DIALOG_REMOVE_VALUE_6);
        else if (v == cf7RemoveBtn)
            showDialog(DIALOG_REMOVE_VALUE_7);
        else if (v == cf1DefaultBtn)
            showDialog(DIALOG_DEFAULT_VALUE_1);
        else if (v == cf2DefaultBtn)
            showDialog(DIALOG_DEFAULT_VALUE_2);
        else if (v == cf3DefaultBtn)
            showDialog(DIALOG_DEFAULT_VALUE_3);
        else if (v == cf4DefaultBtn)
            showDialog(DIALOG_DEFAULT_VALUE_4);
        else if (v == cf5DefaultBtn)
            showDialog(DIALOG_DEFAULT_VALUE_5);
        else if (v == cf6DefaultBtn)
            showDialog(DIALOG_DEFAULT_VALUE_6);
        else if (v == cf7DefaultBtn)
            showDialog(DIALOG_DEFAULT_VALUE_7);
    }

    /**
     * Rebuilds all seven spinners and label texts from cf1..cf7; it is called after a sync result
     * is applied. Label edits not yet saved are overwritten in the text boxes.
     */
    public void refreshViews() {
        cf1ValuesSpinner.setAdapter(getSpinnerAdapter(cf1));
        cf2ValuesSpinner.setAdapter(getSpinnerAdapter(cf2));
        cf3ValuesSpinner.setAdapter(getSpinnerAdapter(cf3));
        cf4ValuesSpinner.setAdapter(getSpinnerAdapter(cf4));
        cf5ValuesSpinner.setAdapter(getSpinnerAdapter(cf5));
        cf6ValuesSpinner.setAdapter(getSpinnerAdapter(cf6));
        cf7ValuesSpinner.setAdapter(getSpinnerAdapter(cf7));
        cf1Label.setText(cf1.getLabel());
        cf2Label.setText(cf2.getLabel());
        cf3Label.setText(cf3.getLabel());
        cf4Label.setText(cf4.getLabel());
        cf5Label.setText(cf5.getLabel());
        cf6Label.setText(cf6.getLabel());
        cf7Label.setText(cf7.getLabel());
    }

    /**
     * Shows the cached failure dialog, whose message includes the stored user message.
     */
    @Override public void showCustomFieldSyncTaskFailureDialog() {
        log("showCustomFieldSyncTaskFailureDialog: entered");
        showDialog(DIALOG_CUSTOM_FIELD_SYNC_FAIL_ID);
        log("showCustomFieldSyncTaskFailureDialog: passed");
    }

    /**
     * Shows no dialog; it applies the result stored by setCustomFieldSyncTaskUserMsg. When no
     * result was stored, it only logs.
     */
    @Override public void showCustomFieldSyncTaskSuccessDialog() {
        log("showCustomFieldSyncTaskSuccessDialog: entered");
        if (customFieldsSyncTaskResult == null) {
            log("customFieldsSyncTaskResult is null");
        }
        else {
            // The update is skipped only when all seven value arrays are null; a single non-null
            // array is enough to apply the whole result.
            if (customFieldsSyncTaskResult.getValueArrayField1()            == null
                && customFieldsSyncTaskResult.getValueArrayField2()         == null
                && customFieldsSyncTaskResult.getValueArrayField3()         == null
                && customFieldsSyncTaskResult.getValueArrayField4()         == null
                && customFieldsSyncTaskResult.getValueArrayField5()         == null
                && customFieldsSyncTaskResult.getValueArrayField6()         == null
                && customFieldsSyncTaskResult.getValueArrayField7()         == null) {
                log("All values are null");
            }
            else {
                log("At least one field is not null so replace");

                // Fields are updated by 0-based index while the getters are 1-based, so index 0
                // takes ValueArrayField1 and Label1. All seven indexes are passed, including any
                // whose array is null.
                UpdateCustomFields updateCustomFields = new UpdateCustomFields(this);

                updateCustomFields.updateField(0, customFieldsSyncTaskResult.getValueArrayField1(), customFieldsSyncTaskResult.getLabel1());
                updateCustomFields.updateField(1, customFieldsSyncTaskResult.getValueArrayField2(), customFieldsSyncTaskResult.getLabel2());
                updateCustomFields.updateField(2, customFieldsSyncTaskResult.getValueArrayField3(), customFieldsSyncTaskResult.getLabel3());
                updateCustomFields.updateField(3, customFieldsSyncTaskResult.getValueArrayField4(), customFieldsSyncTaskResult.getLabel4());
                updateCustomFields.updateField(4, customFieldsSyncTaskResult.getValueArrayField5(), customFieldsSyncTaskResult.getLabel5());
                updateCustomFields.updateField(5, customFieldsSyncTaskResult.getValueArrayField6(), customFieldsSyncTaskResult.getLabel6());
                updateCustomFields.updateField(6, customFieldsSyncTaskResult.getValueArrayField7(), customFieldsSyncTaskResult.getLabel7());

                refreshViews();
            }

            log("showCustomFieldSyncTaskSuccessDialog: passed");
        }
    }

    /**
     * A popup that is already showing is reused, so repeated calls don't stack dialogs. It is
     * indeterminate and not cancelable, so the user cannot close it while it is up.
     */
    @Override public void showCustomFieldSyncTaskProgressPopup() {
        log("showCustomFieldSyncTaskProgressPopup: entered");
        if (customFieldSyncTaskProgressDialog != null && customFieldSyncTaskProgressDialog.isShowing()) {
            log("customFieldSyncTaskProgressDialog is showing");
        }
        else {
            log("customFieldSyncTaskProgressDialog create and display");
            customFieldSyncTaskProgressDialog = new ProgressDialog(this);
            customFieldSyncTaskProgressDialog.setMessage(this.getString(R.string.custom_field_sync_progress_popup_msg));
            customFieldSyncTaskProgressDialog.setIndeterminate(true);
            customFieldSyncTaskProgressDialog.setCancelable(false);
            customFieldSyncTaskProgressDialog.show();
        }
        log("customFieldSyncTaskProgressDialog: passed");
    }

    /**
     * The reference is cleared after dismissing, so the next showCustomFieldSyncTaskProgressPopup
     * builds a fresh dialog.
     */
    @Override public void dismissCustomFieldSyncTaskProgressPopup() {
        log("dismissCustomFieldSyncTaskProgressPopup: entered");
        if (customFieldSyncTaskProgressDialog != null && customFieldSyncTaskProgressDialog.isShowing()) {
            log("dismissing customFieldSyncTaskProgressDialog");
            customFieldSyncTaskProgressDialog.dismiss();
            customFieldSyncTaskProgressDialog = null;
        }
        else {
            log("customFieldSyncTaskProgressDialog not displayed");
        }

        log("customFieldSyncTaskProgressDialog: passed");
    }

    /**
     * Stores both values for the later failure or success handling. A null message becomes EMPTY,
     * so the failure text never ends in the word null that string concatenation would produce.
     */
    @Override public void setCustomFieldSyncTaskUserMsg(String userMessage, CustomFieldsSyncTaskResult result) {
        customFieldSyncTaskUSerMessage = (userMessage == null) ? EMPTY : userMessage;
        customFieldsSyncTaskResult = result;
    }

    /**
     * The field number is passed as a format argument of the alert string.
     */
    private String getCFLabelValidationAlert(int cfNum) {
        return this.getString(R.string.custom_field_label_validation_alert_msg, cfNum);
    }

    /**
     * Maps an add-dialog id to its field and spinner; the EditText comes from the dialog's own
     * layout. An id outside 0–6 leaves the field and spinner null.
     */
    private DialogInterface.OnClickListener getAddDialogPositiveBtnOnClickListener(int id, EditText textEntryView) {
        CustomField customField = null;
        Spinner     spinner     = null;

        switch (id) {
        case DIALOG_ADD_VALUE_1 :
            customField = cf1;
            spinner     = cf1ValuesSpinner;
            break;
        case DIALOG_ADD_VALUE_2 :
            customField = cf2;
            spinner     = cf2ValuesSpinner;
            break;
        case DIALOG_ADD_VALUE_3 :
            customField = cf3;
            spinner     = cf3ValuesSpinner;
            break;
        case DIALOG_ADD_VALUE_4 :
            customField = cf4;
            spinner     = cf4ValuesSpinner;
            break;
        case DIALOG_ADD_VALUE_5 :
            customField = cf5;
            spinner     = cf5ValuesSpinner;
            break;
        case DIALOG_ADD_VALUE_6 :
            customField = cf6;
            spinner     = cf6ValuesSpinner;
            break;
        case DIALOG_ADD_VALUE_7 :
            customField = cf7;
            spinner     = cf7ValuesSpinner;
            break;
        }

        return new AddDialogPositiveBtnOnClickListener(customField, spinner, textEntryView);
    }
    
    /**
     * Uses the same mapping as the add case, for ids 7–13.
     */
    private DialogInterface.OnClickListener getRemoveDialogPositiveBtnOnClickListener(int id) {
        CustomField customField = null;
        Spinner     spinner     = null;

        switch (id) {
        case DIALOG_REMOVE_VALUE_1 :
            customField = cf1;
            spinner     = cf1ValuesSpinner;
            break;
        case DIALOG_REMOVE_VALUE_2 :
            customField = cf2;
            spinner     = cf2ValuesSpinner;
            break;
        case DIALOG_REMOVE_VALUE_3 :
            customField = cf3;
            spinner     = cf3ValuesSpinner;
            break;
        case DIALOG_REMOVE_VALUE_4 :
            customField = cf4;
            spinner     = cf4ValuesSpinner;
            break;
        case DIALOG_REMOVE_VALUE_5 :
            customField = cf5;
            spinner     = cf5ValuesSpinner;
            break;
        case DIALOG_REMOVE_VALUE_6 :
            customField = cf6;
            spinner     = cf6ValuesSpinner;
            break;
        case DIALOG_REMOVE_VALUE_7 :
            customField = cf7;
            spinner     = cf7ValuesSpinner;
            break;
        }

        return new RemoveDialogPositiveBtnOnClickListener(customField, spinner);
    }

    /**
     * Sends one change for a custom field, identified by a 1-based number found by comparing cf
     * with cf2..cf7; cf1 and any other object get 1. Example: cf == cf4 gives cfId 4. Without a
     * connected network the change is only logged, while the caller's local change stays in place.
     */
    public void sendChangeToServer(String value, String action, CustomField cf) {
        if (!ConnectivityHelper.isAnyNetworkConnected(getApplicationContext())) {
            log("download: no internet detected, so not syncing category");
        } else {
            int cfId = 1;
            if (cf==cf2) {
                cfId = 2;
            } else if (cf==cf3) {
                cfId = 3;
            } else if (cf==cf4) {
                cfId = 4;
            } else if (cf==cf5) {
                cfId = 5;
            } else if (cf==cf6) {
                cfId = 6;
            } else if (cf==cf7) {
                cfId = 7;
            }

            CategoryUploader.uploadChange(cfId, value, action, settings.getLogin(), settings.getPassword());
        }
        
    }

    /**
     * Uses the same mapping as the add case, for ids 22–28.
     */
    private DialogInterface.OnClickListener getDefaultDialogPositiveBtnOnClickListener(int id) {
        CustomField customField = null;
        Spinner     spinner     = null;

        switch (id) {
        case DIALOG_DEFAULT_VALUE_1 :
            customField = cf1;
            spinner     = cf1ValuesSpinner;
            break;
        case DIALOG_DEFAULT_VALUE_2 :
            customField = cf2;
            spinner     = cf2ValuesSpinner;
            break;
        case DIALOG_DEFAULT_VALUE_3 :
            customField = cf3;
            spinner     = cf3ValuesSpinner;
            break;
        case DIALOG_DEFAULT_VALUE_4 :
            customField = cf4;
            spinner     = cf4ValuesSpinner;
            break;
        case DIALOG_DEFAULT_VALUE_5 :
            customField = cf5;
            spinner     = cf5ValuesSpinner;
            break;
        case DIALOG_DEFAULT_VALUE_6 :
            customField = cf6;
            spinner     = cf6ValuesSpinner;
            break;
        case DIALOG_DEFAULT_VALUE_7 :
            customField = cf7;
            spinner     = cf7ValuesSpinner;
            break;
        }

        return new DefaultDialogPositiveBtnOnClickListener(customField, spinner);
    }

    /**
     * Builds a new adapter on each call from the field's current value list; callers set it again
     * after every add or remove so the spinner shows the change.
     */
    private ArrayAdapter<String> getSpinnerAdapter(CustomField cf) {
        return SpinnerUtils.getAdapter(this, cf.getValues());
    }

    /**
     * Checks labels 1 to 7 in order and writes each result of StringHelper.squish back into its
     * EditText. At the first empty label it shows that field's invalid-label dialog, focuses the
     * field and returns false, leaving the later labels untouched. Example: labels 1 and 2 are
     * filled and label 3 is empty after squish, so dialog id 16 appears, field 3 gets focus and
     * the result is false. It returns true only when all seven labels are non-empty.
     */
    private boolean areLabelsValid() {
        boolean valid = false;
        String label  = StringHelper.squish(cf1Label.getText().toString());

        cf1Label.setText(label);

        if (label.length() == 0) {
            showDialog(DIALOG_INVALID_LABEL_1);
            cf1Label.requestFocus();
        }
        else {
            label = StringHelper.squish(cf2Label.getText().toString());
            cf2Label.setText(label);

            if (label.length() == 0) {
                showDialog(DIALOG_INVALID_LABEL_2);
                cf2Label.requestFocus();
            }
            else {
                label = StringHelper.squish(cf3Label.getText().toString());
                cf3Label.setText(label);

                if (label.length() == 0) {
                    showDialog(DIALOG_INVALID_LABEL_3);
                    cf3Label.requestFocus();
                }
                else {
                    label = StringHelper.squish(cf4Label.getText().toString());
                    cf4Label.setText(label);

                    if (label.length() == 0) {
                        showDialog(DIALOG_INVALID_LABEL_4);
                        cf4Label.requestFocus();
                    }
                    else {
                        label = StringHelper.squish(cf5Label.getText().toString());
                        cf5Label.setText(label);

                        if (label.length() == 0) {
                            showDialog(DIALOG_INVALID_LABEL_5);
                            cf5Label.requestFocus();
                        }
                        else {
                            label = StringHelper.squish(cf6Label.getText().toString());
                            cf6Label.setText(label);

                            if (label.length() == 0) {
                                showDialog(DIALOG_INVALID_LABEL_6);
                                cf6Label.requestFocus();
                            }
                            else {
                                label = StringHelper.squish(cf7Label.getText().toString());
                                cf7Label.setText(label);

                                if (label.length() == 0) {
                                    showDialog(DIALOG_INVALID_LABEL_7);
                                    cf7Label.requestFocus();
                                }
                                else {
                                    valid = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return valid;
    }
    
    /**
     * Copies the labels from the text boxes into cf1..cf7 and reports all seven to the server with
     * action LABEL on every save, whether changed or not. It then stores the visibility choices
     * and tells the app whether they changed.
     */
    private void saveSettings() {
        String cflabel;

        cflabel = cf1Label.getText().toString();
        cf1.setLabel(cflabel);

        cflabel = cf2Label.getText().toString();
        cf2.setLabel(cflabel);

        cflabel = cf3Label.getText().toString();
        cf3.setLabel(cflabel);

        cflabel = cf4Label.getText().toString();
        cf4.setLabel(cflabel);

        cflabel = cf5Label.getText().toString();
        cf5.setLabel(cflabel);

        cflabel = cf6Label.getText().toString();
        cf6.setLabel(cflabel);

        cflabel = cf7Label.getText().toString();
        cf7.setLabel(cflabel);

        sendChangeToServer(cf1Label.getText().toString(), "LABEL", cf1);
        sendChangeToServer(cf2Label.getText().toString(), "LABEL", cf2);
        sendChangeToServer(cf3Label.getText().toString(), "LABEL", cf3);
        sendChangeToServer(cf4Label.getText().toString(), "LABEL", cf4);
        sendChangeToServer(cf5Label.getText().toString(), "LABEL", cf5);
        sendChangeToServer(cf6Label.getText().toString(), "LABEL", cf6);
        sendChangeToServer(cf7Label.getText().toString(), "LABEL", cf7);

        // When CustomFields reports that it is not saved, the filter spinners are flagged for an
        // update and the categories' last-updated stamp is set.
        CustomFields customFields = settings.getCustomFields();
        if(!customFields.isSaved()){
            customFields.setNeedUpdateFilterSpinners(true);

            settings.setCategoriesLastUpdated();
        }
                
        boolean updateUI = false;
        
        // The old string is kept so a change in visibility can be detected after saving.
        String oldVisibilityData = settings.getCustomFieldsListItemVisibilityData();
        String visibilityData = CustomFieldsListItemVisibilityHelper.generateSettingsData(visibilityCheckboxes);
        // A failed save is only logged and does not stop the method.
        try {
            settings.setCustomFieldsListItemVisibilityData(visibilityData).save();
        }
        catch (Settings.SettingsNotSavedException e) {
            log ("got error saving Settings", e);
        }
        // TextUtils.equals treats two nulls as equal, so only a real difference in the encoded
        // data marks the list UI for an update.
        if (!TextUtils.equals(oldVisibilityData, visibilityData)) {
            updateUI = true;
        }
        
        // The flag is passed to the app whether it is true or false.
        getApp().setUpdateCustomFieldsVisibilityOnUIList(updateUI);
    }

    /**
     * Only an unfinished task, pending or running, is cancelled. Its params are kept in two
     * places: in interruptedSyncTaskParams for onResume when the activity survives, and in the
     * bundle with the in-progress flag for a recreated instance.
     */
    private void saveCustomFieldSyncTaskState(Bundle outState) {
        log("saveCustomFieldSyncTaskState: entered");
        CustomFieldsSyncTask cvt = customFieldSyncTask;

        if (cvt != null && cvt.getStatus() != AsyncTask.Status.FINISHED) {
            CustomFieldsSyncTaskParams params = cvt.getParams();
            cvt.cancel(true);
            // Setting the field to null is what lets onResume start a replacement task.
            customFieldSyncTask = null;
            interruptedSyncTaskParams = params;
            outState.putBoolean(CUSTOM_FIELD_SYNC_TASK_INPROGRESS, true);
            params.saveToState(outState);
            log("saveCustomFieldSyncTaskState: state saved");
        }
        else {
            log("saveCustomFieldSyncTaskState: CustomFieldsSyncTask is null");
        }

        log("saveCustomFieldSyncTaskState: passed");
    }

    /**
     * The new task is built from params read back from the bundle, not from the cancelled
     * instance.
     */
    private void restoreCustomFieldSyncTaskState(Bundle inState) {
        log("restoreCustomFieldSyncTaskState: entered");
        if (inState.getBoolean(CUSTOM_FIELD_SYNC_TASK_INPROGRESS)) {
            log("CustomFieldsSyncTask restarting");
            customFieldSyncTask = (CustomFieldsSyncTask)new CustomFieldsSyncTask(this, this, new CustomFieldsSyncTaskParams(this, inState)).execute();
        } else {
            log("CustomFieldsSyncTask not restarting");
        }
        log("restoreCustomFieldSyncTaskState: passeded");
    }

    /**
     * The popup is dismissed whatever the task state; only a task in RUNNING status is cancelled.
     */
    private void cancelCustomFieldSyncTaskState() {
        log("cancelCustomFieldSyncTaskState: entered");

        dismissCustomFieldSyncTaskProgressPopup();

        if (customFieldSyncTask != null && customFieldSyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            log("CustomFieldsSyncTask canceled");
            customFieldSyncTask.cancel(true);
            customFieldSyncTask = null;
        }
        log("cancelCustomFieldSyncTaskState: passed");
    }

    /**
     * OK handler of an add dialog, bound to one field's CustomField and spinner and to the
     * dialog's text box.
     */
    private class AddDialogPositiveBtnOnClickListener implements DialogInterface.OnClickListener {

        private CustomField cf;
        private Spinner     spinner;
        private EditText    textEntryView;

        public AddDialogPositiveBtnOnClickListener(CustomField cf, Spinner spinner, EditText textEntryView) {
            this.cf            = cf;
            this.spinner       = spinner;
            this.textEntryView = textEntryView;
        }

        /**
         * Adds the squished input when it is non-empty and not already in the list, using an exact
         * equals match through contains. Example: with values [Hotel], input Hotel changes
         * nothing, while input Taxi gives [Hotel, Taxi], rebuilds the spinner and sends INSERT.
         * The box is cleared in every case because the cached dialog reuses it.
         */
        @Override public void onClick(DialogInterface dialog, int whichButton) {
            String    value      = StringHelper.squish(textEntryView.getText().toString());
            // The list returned by getValues is changed in place and then read back by
            // getSpinnerAdapter.
            List<String> values     = cf.getValues();

            if (value.length() > 0 && !values.contains(value)) {
                values.add(value);
                spinner.setAdapter(getSpinnerAdapter(cf));
                sendChangeToServer(value, "INSERT", cf);        
            }
            textEntryView.setText(EMPTY);
        }
    }

    /**
     * OK handler of a remove dialog; it acts on the spinner's current selection.
     */
    private class RemoveDialogPositiveBtnOnClickListener implements DialogInterface.OnClickListener {

        private CustomField cf;
        private Spinner     spinner;

        public RemoveDialogPositiveBtnOnClickListener(CustomField cf, Spinner spinner) {
            this.cf      = cf;
            this.spinner = spinner;
        }

        /**
         * List.remove(Object) drops the first equal entry and returns false when nothing matches,
         * in which case neither the spinner nor the server is touched. Example: removing Hotel
         * from [Hotel] leaves a list holding only EMPTY, rebuilds the spinner and sends DELETE for
         * Hotel.
         */
        @Override public void onClick(DialogInterface dialog, int whichButton) {
            String    value  = spinner.getSelectedItem().toString();
            List<String> values = cf.getValues();

            if (values.remove(value)) {
                // keep at least one entry so the spinner is never empty
                if (values.size() == 0) {
                    values.add(EMPTY);
                }
                spinner.setAdapter(getSpinnerAdapter(cf));
                sendChangeToServer(value, "DELETE", cf);
            }
        }
    }

    /**
     * OK handler of a default dialog; it stores the spinner's current selection as the field's
     * default in settings.
     */
    private class DefaultDialogPositiveBtnOnClickListener implements DialogInterface.OnClickListener {

        private CustomField cf;
        private Spinner spinner;

        public DefaultDialogPositiveBtnOnClickListener(CustomField cf, Spinner spinner) {
            this.cf      = cf;
            this.spinner = spinner;
        }

        /**
         * The field is identified by reference against cf1..cf7, and each one maps to its own
         * setter. Any other object throws, so a new field needs a branch here.
         */
        @Override public void onClick(DialogInterface dialog, int whichButton) {
            String    value    = spinner.getSelectedItem().toString();
            Settings appSettings = settings;

            if (cf == cf1) {
                appSettings.setCf1DefaultValue(value);
            }
            else if (cf == cf2) {
                appSettings.setCf2DefaultValue(value);
            }
            else if (cf == cf3) {
                appSettings.setCf3DefaultValue(value);
            }
            else if (cf == cf4) {
                appSettings.setCf4DefaultValue(value);
            }
            else if (cf == cf5) {
                appSettings.setCf5DefaultValue(value);
            }
            else if (cf == cf6) {
                appSettings.setCf6DefaultValue(value);
            }
            else if (cf == cf7) {
                appSettings.setCf7DefaultValue(value);
            }
            else {
                throw new RuntimeException("CustomFieldsSettingsActivity.DefaultDialogPositiveBtnOnClickListener should be updated to support new custom field");
            }
        }
    }
}

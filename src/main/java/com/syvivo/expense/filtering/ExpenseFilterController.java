/*
 * Builds and runs the filter panel of the sort and filter screen. It inflates a layout into the
 * activity's container and fills the time-range, secondary-filter and seven custom-field spinners
 * from FilterUtils. It then loads their selections, the custom date range and the business
 * workflow checkboxes from Settings. Each later user change goes straight back to Settings through
 * listeners, which are attached only in onResume and removed in onPause. Before attaching them,
 * onResume records every spinner's current position in the lastSelected fields, so a callback that
 * reports an unchanged position writes nothing, while saveState and restoreState carry spinner
 * positions through a Bundle.
 */
package com.syvivo.expense.filtering;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.model.CustomFields;
import com.syvivo.expense.ui.SortFilterActivity;
import com.syvivo.expense.util.DateHelper;
import com.syvivo.expense.util.StringHelper;

public class ExpenseFilterController {

	/**
	 * Bundle keys under which saveState writes and restoreState reads each spinner's selected
	 * position; each spinner has its own key so the nine positions never overwrite one another.
	 */
	private static final String STATE_SPINNER_TIME_RANGE = "ExpenseFilterController.timeRangeSpinner";
	private static final String STATE_SPINNER_SEC_FILTER = "ExpenseFilterController.secondaryFilterSpinner";
	private static final String STATE_SPINNER_CF1 = "ExpenseFilterController.cf1Spinner";
	private static final String STATE_SPINNER_CF2 = "ExpenseFilterController.cf2Spinner";
	private static final String STATE_SPINNER_CF3 = "ExpenseFilterController.cf3Spinner";
	private static final String STATE_SPINNER_CF4 = "ExpenseFilterController.cf4Spinner";
	private static final String STATE_SPINNER_CF5 = "ExpenseFilterController.cf5Spinner";
	private static final String STATE_SPINNER_CF6 = "ExpenseFilterController.cf6Spinner";
	private static final String STATE_SPINNER_CF7 = "ExpenseFilterController.cf7Spinner";
	
	/**
	 * Log tags for the individual listeners; initViews also stores the custom-field tags on their
	 * spinners, and CustomFieldSpinnerListener reads them back from there.
	 */
	private static final String TIME_RANGE_SPINNER_LISTENER_TAG = "SyviVo Expense: ExpenseFilterController.TimeRangeSpinnerListener";
	private static final String SEC_FILTER_SPINNER_LISTENER_TAG = "SyviVo Expense: ExpenseFilterController.SecondaryFilterSpinnerListener";
	private static final String CF1_SPINNER_LISTENER_TAG = "SyviVo Expense: ExpenseFilterController.cf1SpinnerListenter";
	private static final String CF2_SPINNER_LISTENER_TAG = "SyviVo Expense: ExpenseFilterController.cf2SpinnerListenter";
	private static final String CF3_SPINNER_LISTENER_TAG = "SyviVo Expense: ExpenseFilterController.cf3SpinnerListenter";
	private static final String CF4_SPINNER_LISTENER_TAG = "SyviVo Expense: ExpenseFilterController.cf4SpinnerListenter";
	private static final String CF5_SPINNER_LISTENER_TAG = "SyviVo Expense: ExpenseFilterController.cf5SpinnerListenter";
	private static final String CF6_SPINNER_LISTENER_TAG = "SyviVo Expense: ExpenseFilterController.cf6SpinnerListenter";
	private static final String CF7_SPINNER_LISTENER_TAG = "SyviVo Expense: ExpenseFilterController.cf7SpinnerListenter";
	private static final String BW_CHECKBOXES_LISTENER_TAG = "SyviVo Expense: ExpenseFilterController.BusinessWorkflowCheckboxesListener";
	
	private static final String TAG = "SyviVo Expense: ExpenseFilterController";

	// These fields are provided to the constructor
	private SortFilterActivity contextActivity;
	/**
	 * Taken from the activity; initState reads every filter value from it, and every listener
	 * writes changes back to it at once.
	 */
	private Settings settings;
	/**
	 * Activity layout that receives filterView as the constructor's last step; the lookup casts it
	 * to LinearLayout, so the layout must provide that type.
	 */
	private ViewGroup container;
	
	// These fields are handled internally
	private View filterView;
	/**
	 * Holds the from and to date rows; the time-range listener shows it only while a custom-date
	 * filter type is selected and removes it from layout (GONE) otherwise.
	 */
	private TableLayout customDateView;
	private TextView dateFromTxt;
	private Button dateFromBtn;
	private TextView dateToTxt;
	private Button dateToBtn;
	private Spinner timeRangeSpinner;
	private Spinner secondaryFilterSpinner;
	/**
	 * Areas that wrap each custom field's label and spinner; the secondary-filter listener sets
	 * their visibility from the selected position.
	 */
	private TableLayout cf1View;
	private TableLayout cf2View;
	private TableLayout cf3View;
	private TableLayout cf4View;
	private TableLayout cf5View;
	private TableLayout cf6View;
	private TableLayout cf7View;
	private TextView cf1Label;
	private TextView cf2Label;
	private TextView cf3Label;
	private TextView cf4Label;
	private TextView cf5Label;
	private TextView cf6Label;
	private TextView cf7Label;
	private Spinner cf1Spinner;
	private Spinner cf2Spinner;
	private Spinner cf3Spinner;
	private Spinner cf4Spinner;
	private Spinner cf5Spinner;
	private Spinner cf6Spinner;
	private Spinner cf7Spinner;
	/**
	 * One checkbox per business workflow state; bwCheckboxesListener maps each one by identity to
	 * its own settings setter.
	 */
	private CheckBox checkboxNew;
	private CheckBox checkboxDeleted;
	private CheckBox checkboxApproved;
	private CheckBox checkboxDenied;
	private CheckBox checkboxArchived;
	private CheckBox checkboxSubmitted;
	private CheckBox checkboxReimbursed;
	
	/**
	 * Current bounds of the custom date range, loaded in initState and replaced by the date
	 * pickers; they feed the labels and the dialogs' preset dates and are saved to settings on
	 * each pick.
	 */
	private long customDateFrom;
	private long customDateTo;
	
	/**
	 * Position each spinner had when its listener last accepted a change or when onResume recorded
	 * it. Listeners write to settings only when the reported position differs, so callbacks that
	 * report the position already in place cause no write.
	 */
	private int lastSelectedTimeRangePosition;
	private int lastSelectedSecondaryFilterPosition;
	private int lastSelectedCF1;
	private int lastSelectedCF2;
	private int lastSelectedCF3;
	private int lastSelectedCF4;
	private int lastSelectedCF5;
	private int lastSelectedCF6;
	private int lastSelectedCF7;
	
	/**
	 * Created once in the constructor and reused every time setListeners(true) runs, so attach and
	 * detach always use the same instances.
	 */
	private CustomFieldSpinnerListener cf1SpinnerListener;
	private CustomFieldSpinnerListener cf2SpinnerListener;
	private CustomFieldSpinnerListener cf3SpinnerListener;
	private CustomFieldSpinnerListener cf4SpinnerListener;
	private CustomFieldSpinnerListener cf5SpinnerListener;
	private CustomFieldSpinnerListener cf6SpinnerListener;
	private CustomFieldSpinnerListener cf7SpinnerListener;
	
	
	/**
	 * Order matters: views must exist before adapters are filled, adapters before selections are
	 * set, and the spinner fields before the custom-field listeners are built. No listener is
	 * attached here; that waits for onResume.
	 */
	public ExpenseFilterController (SortFilterActivity contextActivity) {
		container = (LinearLayout) contextActivity.findViewById(R.id.filter_view_container);
		this.contextActivity = contextActivity;
		this.settings = contextActivity.getSettings();
		// Inflates filterView and assigns every view field; all later steps read those fields.
		initViews(contextActivity);
		// Fills adapters, labels and prompts; initState can only select positions after the
		// adapters are set.
		updateFilterData();
		// Must follow initViews because the listener's constructor reads the spinner's tag and
		// compares the spinner with the cf fields to choose its helper.
		cf1SpinnerListener = new CustomFieldSpinnerListener(cf1Spinner);
		cf2SpinnerListener = new CustomFieldSpinnerListener(cf2Spinner);
		cf3SpinnerListener = new CustomFieldSpinnerListener(cf3Spinner);
		cf4SpinnerListener = new CustomFieldSpinnerListener(cf4Spinner);
		cf5SpinnerListener = new CustomFieldSpinnerListener(cf5Spinner);
		cf6SpinnerListener = new CustomFieldSpinnerListener(cf6Spinner);
		cf7SpinnerListener = new CustomFieldSpinnerListener(cf7Spinner);
		// Runs while no listeners are attached, so its setSelection and setChecked calls only set
		// up the UI and do not write to settings.
		initState();
		
		// The panel becomes visible only after it is fully filled and its selections are set.
		container.addView(filterView);
		
	}
	
	/**
	 * Records current positions as the baseline, attaches listeners, then rebuilds the
	 * custom-field spinners if settings flagged a change while this screen was away.
	 */
	public void onResume () {
		Log.d(TAG, "onResume: entered");
		// Recorded before setListeners(true), so a callback that reports these same positions
		// after attach is treated as no change.
		lastSelectedTimeRangePosition = timeRangeSpinner.getSelectedItemPosition();
		lastSelectedSecondaryFilterPosition = secondaryFilterSpinner.getSelectedItemPosition();
		lastSelectedCF1 = cf1Spinner.getSelectedItemPosition();
		lastSelectedCF2 = cf2Spinner.getSelectedItemPosition();
		lastSelectedCF3 = cf3Spinner.getSelectedItemPosition();
		lastSelectedCF4 = cf4Spinner.getSelectedItemPosition();
		lastSelectedCF5 = cf5Spinner.getSelectedItemPosition();
		lastSelectedCF6 = cf6Spinner.getSelectedItemPosition();
		lastSelectedCF7 = cf7Spinner.getSelectedItemPosition();
		Log.d(TAG, "onResume: going to set listeners");
		setListeners(true);
		

		CustomFields customFields = settings.getCustomFields();
		// The flag is cleared before the rebuild, so a later onResume does not rebuild again
		// unless settings set the flag anew.
		if (customFields.needUpdateFilterSpinners()) {
			customFields.setNeedUpdateFilterSpinners(false);
			updateSpinnersAfterCustomFieldsSettingsChange();
		}
	}
	
	/**
	 * With listeners detached, selection or check changes made while paused, such as restoring
	 * saved positions, reach no settings setter.
	 */
	public void onPause () {
		Log.d(TAG, "onPause: going to remove listeners");
		setListeners(false);
	}
	
	/**
	 * Stores spinner positions only; the date range and checkboxes are left out because their
	 * listeners write them to settings when they change, and initState reloads them from there.
	 */
	public void saveState (Bundle outState) {
		Log.d(TAG, "saveState");
		outState.putInt(STATE_SPINNER_TIME_RANGE, timeRangeSpinner.getSelectedItemPosition());
		outState.putInt(STATE_SPINNER_SEC_FILTER, secondaryFilterSpinner.getSelectedItemPosition());
		outState.putInt(STATE_SPINNER_CF1, cf1Spinner.getSelectedItemPosition());
		outState.putInt(STATE_SPINNER_CF2, cf2Spinner.getSelectedItemPosition());
		outState.putInt(STATE_SPINNER_CF3, cf3Spinner.getSelectedItemPosition());
		outState.putInt(STATE_SPINNER_CF4, cf4Spinner.getSelectedItemPosition());
		outState.putInt(STATE_SPINNER_CF5, cf5Spinner.getSelectedItemPosition());
		outState.putInt(STATE_SPINNER_CF6, cf6Spinner.getSelectedItemPosition());
		outState.putInt(STATE_SPINNER_CF7, cf7Spinner.getSelectedItemPosition());
	}
	
	/**
	 * Bundle.getInt returns 0 for a missing key, so a Bundle without these entries selects the
	 * first item of each spinner. If this runs before onResume, onResume then records the restored
	 * positions as the baseline, and no listener writes them to settings.
	 */
	public void restoreState (Bundle savedInstanceState) {
		Log.d(TAG, "restoreState: entered");
		timeRangeSpinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_TIME_RANGE));
		secondaryFilterSpinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_SEC_FILTER));
		cf1Spinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_CF1));
		cf2Spinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_CF2));
		cf3Spinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_CF3));
		cf4Spinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_CF4));
		cf5Spinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_CF5));
		cf6Spinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_CF6));
		cf7Spinner.setSelection(savedInstanceState.getInt(STATE_SPINNER_CF7));
	}
	
	/**
	 * Entry point for callers whose custom-field values changed; it runs the same rebuild that
	 * onResume uses.
	 */
	public void customFieldValuesChangedNotify () {
		updateSpinnersAfterCustomFieldsSettingsChange();
	}
	
	/**
	 * Replaces the secondary-filter and custom-field adapters with fresh ones built from current
	 * settings and then tries to put each spinner back on its earlier choice. In onResume it runs
	 * after listeners are attached, so any selection change it causes reaches the listeners and is
	 * compared against lastSelected.
	 */
	private void updateSpinnersAfterCustomFieldsSettingsChange () {
		Log.d(TAG, "updateSpinnersAfterCustomFieldsSettingsChange: entered");
		// Positions are read before any adapter is replaced, because the new adapters no longer
		// hold the old selection.
		int oldFilterSpinnerPosition = secondaryFilterSpinner.getSelectedItemPosition();
		int oldCF1SpinnerPosition = cf1Spinner.getSelectedItemPosition();
		int oldCF2SpinnerPosition = cf2Spinner.getSelectedItemPosition();
		int oldCF3SpinnerPosition = cf3Spinner.getSelectedItemPosition();
		int oldCF4SpinnerPosition = cf4Spinner.getSelectedItemPosition();
		int oldCF5SpinnerPosition = cf5Spinner.getSelectedItemPosition();
		int oldCF6SpinnerPosition = cf6Spinner.getSelectedItemPosition();
		int oldCF7SpinnerPosition = cf7Spinner.getSelectedItemPosition();
		// The selected text is kept as well as the position, so that restoreSpinner can look for
		// the same value in the new list even if its index moved. The cast assumes the
		// custom-field adapters hold Strings.
		String oldCF1SpinnerSelectedItem = (String)cf1Spinner.getSelectedItem();
		String oldCF2SpinnerSelectedItem = (String)cf2Spinner.getSelectedItem();
		String oldCF3SpinnerSelectedItem = (String)cf3Spinner.getSelectedItem();
		String oldCF4SpinnerSelectedItem = (String)cf4Spinner.getSelectedItem();
		String oldCF5SpinnerSelectedItem = (String)cf5Spinner.getSelectedItem();
		String oldCF6SpinnerSelectedItem = (String)cf6Spinner.getSelectedItem();
		String oldCF7SpinnerSelectedItem = (String)cf7Spinner.getSelectedItem();
		{
			// Rebuilt with the same spp provider that updateFilterData passes, so the new adapter
			// can still ask for the current selection.
			secondaryFilterSpinner.setAdapter(FilterUtils.getSecondaryFilterSpinnerAdapter(contextActivity, spp));
			
			// Labels and prompts are refreshed with the adapters, so a renamed field shows its new
			// name.
			cf1Label.setText(FilterUtils.getCustomField1Label(settings) + ":");
			cf1Spinner.setAdapter(FilterUtils.getCustomField1ValuesAdapter(contextActivity));
			cf1Spinner.setPrompt(FilterUtils.getCustomField1Prompt(settings, contextActivity));
			
			cf2Label.setText(FilterUtils.getCustomField2Label(settings) + ":");
			cf2Spinner.setAdapter(FilterUtils.getCustomField2ValuesAdapter(contextActivity));
			cf2Spinner.setPrompt(FilterUtils.getCustomField2Prompt(settings, contextActivity));
			
			cf3Label.setText(FilterUtils.getCustomField3Label(settings) + ":");
			cf3Spinner.setAdapter(FilterUtils.getCustomField3ValuesAdapter(contextActivity));
			cf3Spinner.setPrompt(FilterUtils.getCustomField3Prompt(settings, contextActivity));
			
			cf4Label.setText(FilterUtils.getCustomField4Label(settings) + ":");
			cf4Spinner.setAdapter(FilterUtils.getCustomField4ValuesAdapter(contextActivity));
			cf4Spinner.setPrompt(FilterUtils.getCustomField4Prompt(settings, contextActivity));
			
			cf5Label.setText(FilterUtils.getCustomField5Label(settings) + ":");
			cf5Spinner.setAdapter(FilterUtils.getCustomField5ValuesAdapter(contextActivity));
			cf5Spinner.setPrompt(FilterUtils.getCustomField5Prompt(settings, contextActivity));
			
			cf6Label.setText(FilterUtils.getCustomField6Label(settings) + ":");
			cf6Spinner.setAdapter(FilterUtils.getCustomField6ValuesAdapter(contextActivity));
			cf6Spinner.setPrompt(FilterUtils.getCustomField6Prompt(settings, contextActivity));
			
			cf7Label.setText(FilterUtils.getCustomField7Label(settings) + ":");
			cf7Spinner.setAdapter(FilterUtils.getCustomField7ValuesAdapter(contextActivity));
			cf7Spinner.setPrompt(FilterUtils.getCustomField7Prompt(settings, contextActivity));
			
			// The secondary filter is restored by position only, with the animate flag set; its
			// items are not matched by value.
			secondaryFilterSpinner.setSelection(oldFilterSpinnerPosition, true);  
			// restoreSpinner receives the old position, the old text and the new value list from
			// settings; how it picks the final position is decided inside FilterUtils.
			FilterUtils.restoreSpinner(cf1Spinner, oldCF1SpinnerPosition, oldCF1SpinnerSelectedItem, FilterUtils.getCustomField1Values(settings));
			FilterUtils.restoreSpinner(cf2Spinner, oldCF2SpinnerPosition, oldCF2SpinnerSelectedItem, FilterUtils.getCustomField2Values(settings));
			FilterUtils.restoreSpinner(cf3Spinner, oldCF3SpinnerPosition, oldCF3SpinnerSelectedItem, FilterUtils.getCustomField3Values(settings));
			FilterUtils.restoreSpinner(cf4Spinner, oldCF4SpinnerPosition, oldCF4SpinnerSelectedItem, FilterUtils.getCustomField4Values(settings));
			FilterUtils.restoreSpinner(cf5Spinner, oldCF5SpinnerPosition, oldCF5SpinnerSelectedItem, FilterUtils.getCustomField5Values(settings));
			FilterUtils.restoreSpinner(cf6Spinner, oldCF6SpinnerPosition, oldCF6SpinnerSelectedItem, FilterUtils.getCustomField6Values(settings));
			FilterUtils.restoreSpinner(cf7Spinner, oldCF7SpinnerPosition, oldCF7SpinnerSelectedItem, FilterUtils.getCustomField7Values(settings));
		}
		
	}
	
	/**
	 * Inflates the filter layout and caches every child view in fields, then tags the custom-field
	 * spinners so their shared listener class can log under a per-spinner tag.
	 */
	private void initViews (SortFilterActivity contextActivity) {
		Log.d(TAG, "initViews: entered");
		
		LayoutInflater inflater = (LayoutInflater) contextActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root, so the root's layout attributes are not applied here; the
		// constructor attaches the view later with container.addView.
		filterView = inflater.inflate(R.layout.filter_view, null);
		
		timeRangeSpinner = (Spinner) filterView.findViewById(R.id.time_range_spinner);
		secondaryFilterSpinner = (Spinner) filterView.findViewById(R.id.secondary_filter_spinner);
		customDateView = (TableLayout) filterView.findViewById(R.id.filter_custom_date_view);
		dateFromTxt = (TextView) filterView.findViewById(R.id.filter_date_from_text);
		dateFromBtn = (Button) filterView.findViewById(R.id.filter_date_from_button);
		dateToTxt = (TextView) filterView.findViewById(R.id.filter_date_to_text);
		dateToBtn = (Button) filterView.findViewById(R.id.filter_date_to_button);
		cf1View = (TableLayout) filterView.findViewById(R.id.custom_field1_area);
		cf2View = (TableLayout) filterView.findViewById(R.id.custom_field2_area);
		cf3View = (TableLayout) filterView.findViewById(R.id.custom_field3_area);
		cf4View = (TableLayout) filterView.findViewById(R.id.custom_field4_area);
		cf5View = (TableLayout) filterView.findViewById(R.id.custom_field5_area);
		cf6View = (TableLayout) filterView.findViewById(R.id.custom_field6_area);
		cf7View = (TableLayout) filterView.findViewById(R.id.custom_field7_area);
		cf1Label = (TextView) filterView.findViewById(R.id.filter_custom_field1_label);
		cf2Label = (TextView) filterView.findViewById(R.id.filter_custom_field2_label);
		cf3Label = (TextView) filterView.findViewById(R.id.filter_custom_field3_label);
		cf4Label = (TextView) filterView.findViewById(R.id.filter_custom_field4_label);
		cf5Label = (TextView) filterView.findViewById(R.id.filter_custom_field5_label);
		cf6Label = (TextView) filterView.findViewById(R.id.filter_custom_field6_label);
		cf7Label = (TextView) filterView.findViewById(R.id.filter_custom_field7_label);
		cf1Spinner = (Spinner) filterView.findViewById(R.id.filter_custom_field1_values);
		cf2Spinner = (Spinner) filterView.findViewById(R.id.filter_custom_field2_values);
		cf3Spinner = (Spinner) filterView.findViewById(R.id.filter_custom_field3_values);
		cf4Spinner = (Spinner) filterView.findViewById(R.id.filter_custom_field4_values);
		cf5Spinner = (Spinner) filterView.findViewById(R.id.filter_custom_field5_values);
		cf6Spinner = (Spinner) filterView.findViewById(R.id.filter_custom_field6_values);
		cf7Spinner = (Spinner) filterView.findViewById(R.id.filter_custom_field7_values);
		
		// initialize the tag field for spinner - this allows same spinner listener be used for many spinners
		cf1Spinner.setTag(CF1_SPINNER_LISTENER_TAG);
		cf2Spinner.setTag(CF2_SPINNER_LISTENER_TAG);
		cf3Spinner.setTag(CF3_SPINNER_LISTENER_TAG);
		cf4Spinner.setTag(CF4_SPINNER_LISTENER_TAG);
		cf5Spinner.setTag(CF5_SPINNER_LISTENER_TAG);
		cf6Spinner.setTag(CF6_SPINNER_LISTENER_TAG);
		cf7Spinner.setTag(CF7_SPINNER_LISTENER_TAG);

		// Checkbox states are set later by initState from settings, not here.
		checkboxNew = (CheckBox) filterView.findViewById(R.id.business_workflow_new_checkbox);
		checkboxDeleted = (CheckBox) filterView.findViewById(R.id.business_workflow_deleted_checkbox);
		checkboxApproved = (CheckBox) filterView.findViewById(R.id.business_workflow_approved_checkbox);
		checkboxDenied = (CheckBox) filterView.findViewById(R.id.business_workflow_denied_checkbox);
		checkboxArchived = (CheckBox) filterView.findViewById(R.id.business_workflow_archived_checkbox);
		checkboxSubmitted = (CheckBox) filterView.findViewById(R.id.business_workflow_submitted_checkbox);
		checkboxReimbursed = (CheckBox) filterView.findViewById(R.id.business_workflow_reimbursed_checkbox);
	}
	
	/**
	 * Called only from the constructor. Unlike the custom-field rebuild it also sets the
	 * time-range adapter and does not try to keep selections, because initState sets every
	 * position right after.
	 */
	private void updateFilterData () {
		Log.d(TAG, "updateFilterData: entered");
		
		timeRangeSpinner.setAdapter(FilterUtils.getTimeRangeSpinnerAdapter(contextActivity));
		// spp is already assigned here, because field initializers run before the constructor
		// body.
		secondaryFilterSpinner.setAdapter(FilterUtils.getSecondaryFilterSpinnerAdapter(contextActivity, spp));
		
		cf1Label.setText(FilterUtils.getCustomField1Label(settings) + ":");
		cf1Spinner.setAdapter(FilterUtils.getCustomField1ValuesAdapter(contextActivity));
		cf1Spinner.setPrompt(FilterUtils.getCustomField1Prompt(settings, contextActivity));
		
		cf2Label.setText(FilterUtils.getCustomField2Label(settings) + ":");
		cf2Spinner.setAdapter(FilterUtils.getCustomField2ValuesAdapter(contextActivity));
		cf2Spinner.setPrompt(FilterUtils.getCustomField2Prompt(settings, contextActivity));
		
		cf3Label.setText(FilterUtils.getCustomField3Label(settings) + ":");
		cf3Spinner.setAdapter(FilterUtils.getCustomField3ValuesAdapter(contextActivity));
		cf3Spinner.setPrompt(FilterUtils.getCustomField3Prompt(settings, contextActivity));
		
		cf4Label.setText(FilterUtils.getCustomField4Label(settings) + ":");
		cf4Spinner.setAdapter(FilterUtils.getCustomField4ValuesAdapter(contextActivity));
		cf4Spinner.setPrompt(FilterUtils.getCustomField4Prompt(settings, contextActivity));
		
		cf5Label.setText(FilterUtils.getCustomField5Label(settings) + ":");
		cf5Spinner.setAdapter(FilterUtils.getCustomField5ValuesAdapter(contextActivity));
		cf5Spinner.setPrompt(FilterUtils.getCustomField5Prompt(settings, contextActivity));
		
		cf6Label.setText(FilterUtils.getCustomField6Label(settings) + ":");
		cf6Spinner.setAdapter(FilterUtils.getCustomField6ValuesAdapter(contextActivity));
		cf6Spinner.setPrompt(FilterUtils.getCustomField6Prompt(settings, contextActivity));
		
		cf7Label.setText(FilterUtils.getCustomField7Label(settings) + ":");
		cf7Spinner.setAdapter(FilterUtils.getCustomField7ValuesAdapter(contextActivity));
		cf7Spinner.setPrompt(FilterUtils.getCustomField7Prompt(settings, contextActivity));
	}
	
	/**
	 * Lets the secondary-filter adapter ask for the spinner's current position. It reads
	 * secondaryFilterSpinner only when called, so it may be created before initViews assigns that
	 * field, as long as it is not called earlier.
	 */
	private SecondaryFilterSpinnerAdapter.ISelectedPositionProvider spp = new SecondaryFilterSpinnerAdapter.ISelectedPositionProvider () {
		@Override
		public int getSelectedPosition () {
			return secondaryFilterSpinner.getSelectedItemPosition();
		}
	};
	
	/**
	 * Moves the UI to the stored filter state: FilterUtils turns each stored value into a spinner
	 * index, the date fields and their labels are loaded together, and the checkboxes take the
	 * workflow flags.
	 */
	private void initState () {
		Log.d(TAG, "initState: entered");
		timeRangeSpinner.setSelection(FilterUtils.getTimeRangeFilterTypeIndex(settings));
		secondaryFilterSpinner.setSelection(FilterUtils.getSecondaryFilterTypeIndex(settings));
		
		cf1Spinner.setSelection(FilterUtils.getCustomField1ValueIndex(settings));
		cf2Spinner.setSelection(FilterUtils.getCustomField2ValueIndex(settings));
		cf3Spinner.setSelection(FilterUtils.getCustomField3ValueIndex(settings));
		cf4Spinner.setSelection(FilterUtils.getCustomField4ValueIndex(settings));
		cf5Spinner.setSelection(FilterUtils.getCustomField5ValueIndex(settings));
		cf6Spinner.setSelection(FilterUtils.getCustomField6ValueIndex(settings));
		cf7Spinner.setSelection(FilterUtils.getCustomField7ValueIndex(settings));
		
		// Each label is refreshed right after its field is loaded, because the labels are drawn
		// from these fields, not from settings.
		customDateFrom = settings.getCustomDateFrom();
		updateCustomDateFromLabel();
		customDateTo = settings.getCustomDateTo();
		updateCustomDateToLabel();
		
		// The struct flags map one to one onto the seven checkboxes; bwCheckboxesListener writes
		// each one back with its own setter.
		BusinessWorkflowStatesStruct data = settings.getBusinessWorkflowStates();
		checkboxNew.setChecked(data.newStateEnabled);
		checkboxDeleted.setChecked(data.deletedStateEnabled);
		checkboxApproved.setChecked(data.approvedStatedEnabled);
		checkboxDenied.setChecked(data.deniedStateEnabled);
		checkboxArchived.setChecked(data.archivedStateEnabled);
		checkboxSubmitted.setChecked(data.submittedStateEnabled);
		checkboxReimbursed.setChecked(data.reimbursedStateEnabled);
	}
	
	/**
	 * Attaches every listener when enabled is true and clears them all by passing null when false;
	 * onResume and onPause are its only callers, so listeners are live only while the screen is
	 * resumed.
	 */
	private void setListeners (boolean enabled) {
		Log.d(TAG, "setListeners: entered, enabled = " + enabled);
		timeRangeSpinner.setOnItemSelectedListener(enabled ? timeRangeSpinnerListener : null);
		secondaryFilterSpinner.setOnItemSelectedListener(enabled ? secondaryFilterSpinnerListener : null);
		cf1Spinner.setOnItemSelectedListener(enabled ? cf1SpinnerListener : null);
		cf2Spinner.setOnItemSelectedListener(enabled ? cf2SpinnerListener : null);
		cf3Spinner.setOnItemSelectedListener(enabled ? cf3SpinnerListener : null);
		cf4Spinner.setOnItemSelectedListener(enabled ? cf4SpinnerListener : null);
		cf5Spinner.setOnItemSelectedListener(enabled ? cf5SpinnerListener : null);
		cf6Spinner.setOnItemSelectedListener(enabled ? cf6SpinnerListener : null);
		cf7Spinner.setOnItemSelectedListener(enabled ? cf7SpinnerListener : null);
		dateFromBtn.setOnClickListener(enabled ? dateFromBtnListener : null);
		dateToBtn.setOnClickListener(enabled ? dateToBtnListener : null);
		dateToBtn.setOnClickListener(enabled ? dateToBtnListener : null);
		
		// All seven checkboxes share one listener that tells them apart by the buttonView it
		// receives.
		checkboxNew.setOnCheckedChangeListener(enabled ? bwCheckboxesListener : null);
		checkboxDeleted.setOnCheckedChangeListener(enabled ? bwCheckboxesListener : null);
		checkboxApproved.setOnCheckedChangeListener(enabled ? bwCheckboxesListener : null);
		checkboxDenied.setOnCheckedChangeListener(enabled ? bwCheckboxesListener : null);
		checkboxArchived.setOnCheckedChangeListener(enabled ? bwCheckboxesListener : null);
		checkboxSubmitted.setOnCheckedChangeListener(enabled ? bwCheckboxesListener : null);
		checkboxReimbursed.setOnCheckedChangeListener(enabled ? bwCheckboxesListener : null);
	}
	
	/**
	 * Shows or hides the custom date table for the chosen time range and saves the range type to
	 * settings when the position changes.
	 */
	private AdapterView.OnItemSelectedListener timeRangeSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
			// Items of this adapter are AdapterItem objects; their type string, not the position,
			// is what settings stores.
			AdapterItem item = (AdapterItem) timeRangeSpinner.getItemAtPosition(position);
			String filterType = item.type;
			Log.d(TIME_RANGE_SPINNER_LISTENER_TAG, "onItemSelected: selected filterType = " + StringHelper.getForToString(filterType));
			// Visibility is updated on every callback, even for an unchanged position, so the
			// table matches the selection as soon as listeners attach.
			customDateView.setVisibility(FilterUtils.isCustomDateFilterTypeSelected(filterType) ? View.VISIBLE : View.GONE);
			// Example: onResume records position 2; a callback with position 2 only sets
			// visibility, while a later pick of 3 updates the baseline to 3 and saves that item's
			// type.
			if (position != lastSelectedTimeRangePosition) {
				lastSelectedTimeRangePosition = position;
				settings.setTimeRangeFilterType(filterType);
			}
		}
	
		@Override
		public void onNothingSelected (AdapterView<?> parent) {
		}
	};
	
	/**
	 * Shows the area of each custom field that matches the chosen secondary filter and saves the
	 * filter type when the position changes.
	 */
	private AdapterView.OnItemSelectedListener secondaryFilterSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
			AdapterItem item = (AdapterItem) secondaryFilterSpinner.getItemAtPosition(position);
			String filterType = item.type;
			Log.d(SEC_FILTER_SPINNER_LISTENER_TAG, "onItemSelected: selected filterType = " + StringHelper.getForToString(filterType));
			// Area visibility is decided from the position, while settings receives the item's
			// type string.
			cf1View.setVisibility(FilterUtils.isCustomField1FilterTypeSelected(position) ? View.VISIBLE : View.GONE);
			cf2View.setVisibility(FilterUtils.isCustomField2FilterTypeSelected(position) ? View.VISIBLE : View.GONE);
			cf3View.setVisibility(FilterUtils.isCustomField3FilterTypeSelected(position) ? View.VISIBLE : View.GONE);
			cf4View.setVisibility(FilterUtils.isCustomField4FilterTypeSelected(position) ? View.VISIBLE : View.GONE);
			cf5View.setVisibility(FilterUtils.isCustomField5FilterTypeSelected(position) ? View.VISIBLE : View.GONE);
			cf6View.setVisibility(FilterUtils.isCustomField6FilterTypeSelected(position) ? View.VISIBLE : View.GONE);
			cf7View.setVisibility(FilterUtils.isCustomField7FilterTypeSelected(position) ? View.VISIBLE : View.GONE);
			
			// The baseline test keeps callbacks that repeat the current position from writing to
			// settings.
			if (position != lastSelectedSecondaryFilterPosition) {
				lastSelectedSecondaryFilterPosition = position;
				settings.setSecondaryFilterType(filterType);
			}
		}
	
		@Override
		public void onNothingSelected (AdapterView<?> parent) {
			
		}
	};
	
	/**
	 * One listener class serves all seven custom-field spinners. At construction it binds a helper
	 * to the matching setter and lastSelectedCF field, so onItemSelected can run the same
	 * compare-and-save code for any spinner.
	 */
	private class CustomFieldSpinnerListener implements AdapterView.OnItemSelectedListener {
		private Spinner spinner;
		private String tag;
		private CustomFieldSpinnerListenerHelper helper;
		public CustomFieldSpinnerListener (Spinner spinner) {
			this.spinner = spinner;
			// The tag is read once here, so initViews must set it before this listener is built.
			tag = (String) spinner.getTag();
			
			// Chosen by reference identity against the cf fields, which is why the constructor
			// builds these listeners only after initViews assigned them.
			if (spinner == cf1Spinner) {
				helper = new CustomFieldSpinnerListenerHelper () {
					@Override
					public void updateSettings (String value) {
						settings.setCustomField1FilterType(value);
					}
					@Override
					public int getLastSelected () {
						return lastSelectedCF1;
					}
					@Override
					public void setLastSelected (int value) {
						lastSelectedCF1 = value;
					}
				};
			}
			else if (spinner == cf2Spinner) {
				helper = new CustomFieldSpinnerListenerHelper () {
					@Override
					public void updateSettings (String value) {
						settings.setCustomField2FilterType(value);
					}
					@Override
					public int getLastSelected () {
						return lastSelectedCF2;
					}
					@Override
					public void setLastSelected (int value) {
						lastSelectedCF2 = value;
					}
				};
			}
			else if (spinner == cf3Spinner) {
				helper = new CustomFieldSpinnerListenerHelper () {
					@Override
					public void updateSettings (String value) {
						settings.setCustomField3FilterType(value);
					}
					@Override
					public int getLastSelected () {
						return lastSelectedCF3;
					}
					@Override
					public void setLastSelected (int value) {
						lastSelectedCF3 = value;
					}
				};
			}
			else if (spinner == cf4Spinner) {
				helper = new CustomFieldSpinnerListenerHelper () {
					@Override
					public void updateSettings (String value) {
						settings.setCustomField4FilterType(value);
					}
					@Override
					public int getLastSelected () {
						return lastSelectedCF4;
					}
					@Override
					public void setLastSelected (int value) {
						lastSelectedCF4 = value;
					}
				};
			}
			else if (spinner == cf5Spinner) {
				helper = new CustomFieldSpinnerListenerHelper () {
					@Override
					public void updateSettings (String value) {
						settings.setCustomField5FilterType(value);
					}
					@Override
					public int getLastSelected () {
						return lastSelectedCF5;
					}
					@Override
					public void setLastSelected (int value) {
						lastSelectedCF5 = value;
					}
				};
			}
			else if (spinner == cf6Spinner) {
				helper = new CustomFieldSpinnerListenerHelper () {
					@Override
					public void updateSettings (String value) {
						settings.setCustomField6FilterType(value);
					}
					@Override
					public int getLastSelected () {
						return lastSelectedCF6;
					}
					@Override
					public void setLastSelected (int value) {
						lastSelectedCF6 = value;
					}
				};
			}
			else if (spinner == cf7Spinner) {
				helper = new CustomFieldSpinnerListenerHelper () {
					@Override
					public void updateSettings (String value) {
						settings.setCustomField7FilterType(value);
					}
					@Override
					public int getLastSelected () {
						return lastSelectedCF7;
					}
					@Override
					public void setLastSelected (int value) {
						lastSelectedCF7 = value;
					}
				};
			}
			
		}
		
		@Override
		public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
			// Custom-field items are plain Strings; the selected text itself is what settings
			// stores for the field.
			String selectedValue = (String) spinner.getSelectedItem();
			Log.i(tag, "onItemSelected: position changed to " + position + ", selectedValue = " + StringHelper.getForToString(selectedValue));
			// Same baseline test as the other spinners: the helper reads and updates only this
			// spinner's lastSelectedCF field, then saves the value.
			if (position != helper.getLastSelected()) {
				helper.setLastSelected(position);
				helper.updateSettings(selectedValue);
			}
		}
	
		@Override
		public void onNothingSelected (AdapterView<?> parent) {
		}
	}
	
	/**
	 * Gives the shared custom-field listener access to its spinner's own settings setter and
	 * lastSelected field, so the one listener class can serve every field.
	 */
	private interface CustomFieldSpinnerListenerHelper {
		public void updateSettings (String value);
		public int getLastSelected ();
		public void setLastSelected (int value);
	}
	
	/**
	 * Both labels show their date through DateHelper.formatShortly and are refreshed after each
	 * load or pick.
	 */
	private void updateCustomDateFromLabel () {
		dateFromTxt.setText(DateHelper.formatShortly(customDateFrom));
	}
	
	private void updateCustomDateToLabel () {
		dateToTxt.setText(DateHelper.formatShortly(customDateTo));
	}
	
	/**
	 * Opens a date dialog preset to the current start date; on confirmation it moves the start to
	 * the beginning of the picked day, refreshes its label and saves it.
	 */
	private View.OnClickListener dateFromBtnListener = new View.OnClickListener () {
		@Override
		public void onClick (View v) {
			DatePickerDialog pickerDialog = new DatePickerDialog(contextActivity, new DatePickerDialog.OnDateSetListener () {
				@Override
				public void onDateSet (DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// The start is snapped to the beginning of the picked day, so the range begins
					// at that day's first moment.
					customDateFrom = DateHelper.getStartOfTheDay(DateHelper.getDate(year, monthOfYear, dayOfMonth));
					updateCustomDateFromLabel();
					settings.setCustomDateFrom(customDateFrom);
				}
			}, DateHelper.getYear(customDateFrom), DateHelper.getMonthOfYear(customDateFrom), DateHelper.getDayOfMonth(customDateFrom));
			pickerDialog.show();
		}
	};
	
	/**
	 * Same flow as the start button, but for the end date.
	 */
	private View.OnClickListener dateToBtnListener = new View.OnClickListener () {
		@Override
		public void onClick (View v) {
			DatePickerDialog pickerDialog = new DatePickerDialog(contextActivity, new DatePickerDialog.OnDateSetListener () {
				@Override
				public void onDateSet (DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// The end is snapped to the end of the picked day; picking the same day for
					// both bounds therefore gives a range that covers that whole day.
					customDateTo = DateHelper.getEndOfTheDay(DateHelper.getDate(year, monthOfYear, dayOfMonth));
					updateCustomDateToLabel();
					settings.setCustomDateTo(customDateTo);
				}
			}, DateHelper.getYear(customDateTo), DateHelper.getMonthOfYear(customDateTo), DateHelper.getDayOfMonth(customDateTo));
			pickerDialog.show();
		}
	};
	
	/**
	 * Writes a checkbox's new state to settings at once; it only fires while listeners are
	 * attached, so initState's setChecked calls do not reach it.
	 */
	private CompoundButton.OnCheckedChangeListener bwCheckboxesListener = new CompoundButton.OnCheckedChangeListener () {
		@Override
		public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
			Log.d(BW_CHECKBOXES_LISTENER_TAG, "onCheckedChanged: isChecked = " + isChecked);
			// Dispatch is by reference identity; a view that matches none of the seven checkboxes
			// is logged and otherwise ignored.
			if (buttonView == checkboxNew) {
				settings.setBusinessForkflowFilterNewStateEnabled(isChecked);
			}
			else if (buttonView == checkboxDeleted) {
				settings.setBusinessForkflowFilterDeletedStateEnabled(isChecked);
			}
			else if (buttonView == checkboxApproved) {
				settings.setBusinessForkflowFilterApprovedStateEnabled(isChecked);
			}
			else if (buttonView == checkboxDenied) {
				settings.setBusinessForkflowFilterDeniedStateEnabled(isChecked);
			}
			else if (buttonView == checkboxArchived) {
				settings.setBusinessForkflowFilterArchivedStateEnabled(isChecked);
			}
			else if (buttonView == checkboxSubmitted) {
				settings.setBusinessForkflowFilterSubmittedStateEnabled(isChecked);
			}
			else if (buttonView == checkboxReimbursed) {
				settings.setBusinessForkflowFilterReimbursedStateEnabled(isChecked);
			}
		}
	};
}

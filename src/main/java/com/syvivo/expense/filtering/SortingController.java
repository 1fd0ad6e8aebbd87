/*
 * Shows the sort-order choice of the sort/filter screen as a spinner and writes the chosen sort
 * key to Settings. The constructor inflates the spinner, fills it through initSpinner and adds it
 * to the activity's container. initSpinner builds twenty entries, labelled from resources and the
 * six custom-field labels, and preselects the saved sort key. The host must call onResume and
 * onPause, so the selection listener is attached only while resumed; onResume also rebuilds the
 * entries when a custom-field label has changed. saveState and restoreState carry the spinner
 * position across recreation.
 */
package com.syvivo.expense.filtering;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.model.CustomFields;
import com.syvivo.expense.ui.SortFilterActivity;
import com.syvivo.expense.util.StringHelper;
import com.syvivo.expense.util.ui.SpinnerUtils;

public class SortingController {
    private static final String TAG = "SyviVo Expense: SortingController";
	
	/**
	 * Bundle key under which saveState stores the spinner position and restoreState reads it back.
	 */
	private static final String STATE_SPINNER = "NewSortingController.spinner";
	
	private Settings settings;
	
	private AdapterItem[] filterTypes;
	private Spinner spinner;
	
	private SpinnerOnItemSelectedListener listener;
	
	/**
	 * Labels of custom fields 1 to 6 as they were when buildFilterTypes last ran;
	 * isAnyCustomFieldNameChanged compares them with the current labels to decide whether the
	 * entries must be rebuilt.
	 */
	private String lastCF1Label;
	private String lastCF2Label;
	private String lastCF3Label;
	private String lastCF4Label;
	private String lastCF5Label;
	private String lastCF6Label;
	
	private ArrayAdapter<AdapterItem> adapter;
	
	/**
	 * Position the listener treats as already applied; onResume sets it from the current selection
	 * before attaching the listener, and each accepted selection updates it.
	 */
	private int lastSelected;
	
	/**
	 * Expects the activity's layout to contain a LinearLayout with id sorter_view_container. The
	 * spinner is inflated without a parent and attached only after initSpinner has given it
	 * entries and a selection; no listener is attached yet, so that initial selection writes
	 * nothing to Settings.
	 */
	public SortingController(SortFilterActivity context) {
		settings = context.getSettings();
		
		listener = new SpinnerOnItemSelectedListener();
	
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.sorter_view, null);
        spinner = (Spinner) view.findViewById(R.id.sort_spinner);
		
        initSpinner(context);
        
        LinearLayout container = (LinearLayout) context.findViewById(R.id.sorter_view_container);
        container.addView(view);        
	}
	
	public void saveState(Bundle outState) {
		outState.putInt(STATE_SPINNER, spinner.getSelectedItemPosition());
		
		Log.d(TAG, "saveState: sortType = " + StringHelper.getForToString(getSortType()));
	}
	
	/**
	 * The stored position is applied to the current entries as is; buildFilterTypes always yields
	 * the same twenty keys in the same order, so a saved position still names the same sort key.
	 */
	public void restoreState(Bundle savedInstanceState) {
		spinner.setSelection(savedInstanceState.getInt(STATE_SPINNER));
		
		Log.d(TAG, "restoreState: restored sortType = " + StringHelper.getForToString(getSortType()));
	}

	public void onResume(Activity contextActivity) {
    	Log.d(TAG, "onResume: entered");
		
    	// Rebuilding replaces the adapter, refreshes the cached labels and resets the selection to
    	// the key stored in Settings.
    	if (isAnyCustomFieldNameChanged()) {
    		initSpinner(contextActivity);
    	}
    	
    	Log.d(TAG, "onResume: setting OnItemSelectedListener..");
    	
    	// Recording the current position first means a selection callback for the item already
    	// shown is ignored by the listener instead of rewriting Settings.
    	lastSelected = spinner.getSelectedItemPosition();
    	spinner.setOnItemSelectedListener(listener);
	}
	
	public void onPause() {
    	Log.d(TAG, "onPause: removing OnItemSelectedListener");
    	// With the listener detached, selections made by restoreState or initSpinner while paused
    	// are not written to Settings.
    	spinner.setOnItemSelectedListener(null);
	}
	
    /**
     * Reads the labels of fields 0 to 5, so CustomFields must provide six fields; TextUtils.equals
     * treats two nulls as equal and null against text as a change.
     */
    private boolean isAnyCustomFieldNameChanged() {
        CustomFields customFields = settings.getCustomFields();
        
        return !TextUtils.equals(lastCF1Label, customFields.getField(0).getLabel()) ||
               !TextUtils.equals(lastCF2Label, customFields.getField(1).getLabel()) ||
               !TextUtils.equals(lastCF3Label, customFields.getField(2).getLabel()) ||
               !TextUtils.equals(lastCF4Label, customFields.getField(3).getLabel()) ||
               !TextUtils.equals(lastCF5Label, customFields.getField(4).getLabel()) ||
               !TextUtils.equals(lastCF6Label, customFields.getField(5).getLabel());
    }
	
	private void initSpinner(Activity context) {
		Log.d(TAG, "initSpinner");
		
		filterTypes = buildFilterTypes(context);
		adapter = SpinnerUtils.getAdapter(context, filterTypes);
		
		spinner.setAdapter(adapter);
		// The selection comes from Settings, not from the spinner's previous position, so a
		// rebuild always shows the stored sort key.
		spinner.setSelection(getSortingTypePosition(settings.getSortingType()));
	}
	
	private String getSortType() {
    	// Returns the entry's type key, not its shown label; the key is what Settings stores.
    	return ((AdapterItem) spinner.getSelectedItem()).type;
    }
	
	/**
	 * Maps a stored sort key to its index in filterTypes, falling back to the default position
	 * when the key is empty or matches no entry. For example "By Field3 (Z-A)" gives 11, while an
	 * empty or unknown key gives 5, the index of DATE_DESC.
	 */
	private int getSortingTypePosition(String sortingType) {
    	int sortingTypePosition;
    	if (TextUtils.isEmpty(sortingType)) {
    		sortingTypePosition = getDefaultSortingTypePosition(); 
    	}
    	else {
    		sortingTypePosition = -1;
    		for (int i = 0, len = filterTypes.length; i < len; i++) {
    			if (sortingType.equals(filterTypes[i].type)) {
    				sortingTypePosition = i;
    				break;
    			}
    		}
    		
    		if (sortingTypePosition == -1) {
    			sortingTypePosition = getDefaultSortingTypePosition();
    		}
    	}    	
    	
    	return sortingTypePosition;
    }

	/**
	 * Stays 0, the first entry, if no entry carries DEFAULT_SORTING_TYPE.
	 */
	private int getDefaultSortingTypePosition() {
		int defaultSortingTypePos = 0;
    	for (int i = 0, len = filterTypes.length; i < len; i++) {
    		if (DEFAULT_SORTING_TYPE.equals(filterTypes[i].type)) {
    			defaultSortingTypePos = i;
    			break;
    		}
    	}
		
		return defaultSortingTypePos;
	}
	
	/**
	 * These strings are the keys persisted through Settings.setSortingType and matched by
	 * getSortingTypePosition; shown labels come from resources, so changing a key makes stored
	 * values fall back to the default order.
	 */
	public static final String AMOUNT_ASC = "By Amount (0-9)";
	public static final String AMOUNT_DESC = "By Amount (9-0)";
	
	public static final String MERCHANT_ASC = "By Merchant (A-Z)";
	public static final String MERCHANT_DESC = "By Merchant (Z-A)";
	
	public static final String DATE_ASC = "By Date (0-9)";
	public static final String DATE_DESC = "By Date (9-0)";
	
	public static final String DEFAULT_SORTING_TYPE = DATE_DESC;
	
	public static final String FIELD1_ASC = "By Field1 (A-Z)";
	public static final String FIELD1_DESC = "By Field1 (Z-A)";
	
	public static final String FIELD2_ASC = "By Field2 (A-Z)";
	public static final String FIELD2_DESC = "By Field2 (Z-A)";
	
	public static final String FIELD3_ASC = "By Field3 (A-Z)";
	public static final String FIELD3_DESC = "By Field3 (Z-A)";
	
	public static final String FIELD4_ASC = "By Field4 (A-Z)";
	public static final String FIELD4_DESC = "By Field4 (Z-A)";

	public static final String FIELD5_ASC = "By Field5 (A-Z)";
	public static final String FIELD5_DESC = "By Field5 (Z-A)";
	
	public static final String FIELD6_ASC = "By Field6 (A-Z)";
	public static final String FIELD6_DESC = "By Field6 (Z-A)";
	
	public static final String DESCRIPTION_ASC = "By Description (A-Z)";
    public static final String DESCRIPTION_DESC = "By Description (Z-A)";
    
    /**
     * Entry order fixes the positions saved by saveState: 0 to 5 are amount, merchant and date, 6
     * to 17 are ascending/descending pairs for custom fields 1 to 6, and 18 to 19 are description.
     * Caching the labels here keeps isAnyCustomFieldNameChanged comparing against what the entries
     * show.
     */
    private AdapterItem[] buildFilterTypes(Context context) {
        CustomFields customFields = settings.getCustomFields();
        
        String cf1name = customFields.getField(0).getLabel();
        String cf2name = customFields.getField(1).getLabel();
        String cf3name = customFields.getField(2).getLabel();
        String cf4name = customFields.getField(3).getLabel();
        String cf5name = customFields.getField(4).getLabel();
        String cf6name = customFields.getField(5).getLabel();

        lastCF1Label = cf1name; 
        lastCF2Label = cf2name; 
        lastCF3Label = cf3name;
        lastCF4Label = cf4name;
        lastCF5Label = cf5name;
        lastCF6Label = cf6name;
        
        return new AdapterItem[] {
                new AdapterItem(context.getString(R.string.sorting_controller_amount_asc), AMOUNT_ASC),
                new AdapterItem(context.getString(R.string.sorting_controller_amount_desc), AMOUNT_DESC),
    	        new AdapterItem(context.getString(R.string.sorting_controller_merchant_asc), MERCHANT_ASC),
    	        new AdapterItem(context.getString(R.string.sorting_controller_merchant_desc), MERCHANT_DESC),
    	        new AdapterItem(context.getString(R.string.sorting_controller_date_asc), DATE_ASC),
    	        new AdapterItem(context.getString(R.string.sorting_controller_date_desc), DATE_DESC),
    	        new AdapterItem(buildFilterType(context, cf1name, true), FIELD1_ASC),
    	        new AdapterItem(buildFilterType(context, cf1name,false), FIELD1_DESC),
    	        new AdapterItem(buildFilterType(context, cf2name, true), FIELD2_ASC),
    	        new AdapterItem(buildFilterType(context, cf2name, false), FIELD2_DESC),
    	        new AdapterItem(buildFilterType(context, cf3name, true), FIELD3_ASC),
    	        new AdapterItem(buildFilterType(context, cf3name, false), FIELD3_DESC),
    	        new AdapterItem(buildFilterType(context, cf4name, true), FIELD4_ASC),
    	        new AdapterItem(buildFilterType(context, cf4name, false), FIELD4_DESC),
    	        new AdapterItem(buildFilterType(context, cf5name, true), FIELD5_ASC),
    	        new AdapterItem(buildFilterType(context, cf5name, false), FIELD5_DESC),
    	        new AdapterItem(buildFilterType(context, cf6name, true), FIELD6_ASC),
    	        new AdapterItem(buildFilterType(context, cf6name, false), FIELD6_DESC),
    	        new AdapterItem(context.getString(R.string.sorting_controller_description_asc), DESCRIPTION_ASC),
                new AdapterItem(context.getString(R.string.sorting_controller_description_desc), DESCRIPTION_DESC),  
        };
    }

    /**
     * Passes the field label as the format argument of the ascending or descending resource
     * string.
     */
    private static String buildFilterType(Context context, String fieldName, boolean sortOrderASC) {
    	return sortOrderASC ? context.getString(R.string.sorting_controller_field_asc, fieldName) :
    	                      context.getString(R.string.sorting_controller_field_desc, fieldName);
    }

    /**
     * Writes the newly selected sort key to Settings; it is attached only between onResume and
     * onPause.
     */
    private class SpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String sortType = getSortType();
            
        	Log.d(TAG, "onItemSelected: position = " + position +
        			   ", sortType = " + StringHelper.getForToString(sortType));
        	
        	// ignore re-selection of the already selected item
        	if (position == lastSelected) {
        		return;
        	}
        	lastSelected = position;
        	
            Log.d(TAG, "onItemSelected: going to resort..");
        	settings.setSortingType(sortType);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }
}

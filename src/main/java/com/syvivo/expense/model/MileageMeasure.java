/*
 * Maps a mileage unit id (0 for mile, 1 for kilometer) to a fixed internal name, to localized
 * display names for plain and total contexts, and to a spinner adapter whose item positions match
 * those ids.
 */
package com.syvivo.expense.model;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.syvivo.expense.R;
import com.syvivo.expense.util.ui.SpinnerUtils;

public class MileageMeasure {

	private static final int MILE_ID = 0;
	private static final int KM_ID = 1;

	private static final String [] MEASURES_LIST_INTERNAL = {
		"Mile",
		"Kilometer"
		};

	public static String getInternalNameById(int mileageMeasureId) {
		
		// Ids outside 0..1 throw ArrayIndexOutOfBoundsException, here and in the other array
		// lookups.
		return MEASURES_LIST_INTERNAL[mileageMeasureId];
		
	}
	
	public static String getNameById(int mileageMeasureId, Context context) {
		
		return getLocalizedTypes(context)[mileageMeasureId];
		
	}

	public static String getNameByIdForTotal(int mileageMeasureId, Context context) {

		final String [] types = {
				context.getString(R.string.mileage_measure_mile_total),			
				context.getString(R.string.mileage_measure_km_total)			
				};

		return types[mileageMeasureId];
		
	}

	public static ArrayAdapter<String> getSpinnerAdapter(Context context) {
		
		return SpinnerUtils.getAdapter(context, getLocalizedTypes(context));
	}

	public static boolean isMile(int measure) {
		
		return measure == MILE_ID;
	}
	
	/**
	 * The order must stay mile then kilometer so that a spinner position equals the measure id
	 * used elsewhere.
	 */
	private static String [] getLocalizedTypes(Context context) {
		
		final String [] types = {
				context.getString(R.string.mileage_measure_mile),			
				context.getString(R.string.mileage_measure_km)			
				};
		
		return types;

	}

}

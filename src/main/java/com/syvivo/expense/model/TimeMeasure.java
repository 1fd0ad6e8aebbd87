/*
 * Maps a time unit id (0 hour, 1 day, 2 minute) to an internal name, to localized plain and total
 * labels, and to a spinner adapter; it also converts a millisecond interval into the chosen unit.
 * The label lookups throw IllegalStateException for unknown ids, while getInternalNameById relies
 * on the array bounds instead. The spinner lists hour, day and minute in id order, so a selected
 * position can be used directly as the id.
 */
package com.syvivo.expense.model;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.syvivo.expense.R;
import com.syvivo.expense.util.ui.SpinnerUtils;

public class TimeMeasure {

	private static final int HOUR_ID = 0;
	private static final int DAY_ID = 1;
	private static final int MIN_ID = 2;
	
	private static final String [] MEASURES_LIST = {
		"Hour",
		"Day",
		"Minute"
		};
	public static String getInternalNameById(int timeMeasureId) {
		
		// An id outside 0..2 throws ArrayIndexOutOfBoundsException rather than
		// IllegalStateException.
		return MEASURES_LIST[timeMeasureId];
		
	}
	
	public static String getNameById(int timeMeasureId, Context context) {

		String result = null;
		
		switch (timeMeasureId) {
		
		case HOUR_ID:			
			result = context.getString(R.string.time_measure_hour);
			break;
			
		case DAY_ID:
			result = context.getString(R.string.time_measure_day);
			break;
			
		case MIN_ID:
			result = context.getString(R.string.time_measure_minute);
			break;
			
		default:
			throw new IllegalStateException("unsupported time measure id (" + timeMeasureId + ")");
		}

		return result;
	}

	public static String getNameByIdForTotal(int timeMeasureId, Context context) {

		String result = null;
		
		switch (timeMeasureId) {
		
		case HOUR_ID:			
			result = context.getString(R.string.time_measure_hour_total);
			break;
			
		case DAY_ID:
			result = context.getString(R.string.time_measure_day_total);
			break;
			
		case MIN_ID:
			result = context.getString(R.string.time_measure_minute_total);
			break;
			
		default:
			throw new IllegalStateException("unsupported time measure id (" + timeMeasureId + ")");
		}

		return result;
	}

	public static ArrayAdapter<String> getSpinnerAdapter(Context context) {
		
		final String [] measuresList = {
				context.getString(R.string.time_measure_hour),
				context.getString(R.string.time_measure_day),
				context.getString(R.string.time_measure_minute)
		};
		
		return SpinnerUtils.getAdapter(context, measuresList);
	}

	/**
	 * A stop earlier than start yields a negative result, since no ordering check is made.
	 */
	public static double millisecondsToTimeMeasure(long start, long stop, int timeMeasureId) {
		
		// Long division truncates to whole seconds before the double conversion: start 0 and stop
		// 90500 give 90 seconds, which becomes 1.5 for minutes or 0.025 for hours.
		final double duration = (stop - start) / 1000;
		double result = duration;
		
		if (isMinute(timeMeasureId)) {
			
			result = duration / 60;
			
		} else if (isHour(timeMeasureId)) {
			
			result = duration / (60 * 60);
				
		} else if (isDay(timeMeasureId)) {
			
			// A day is 86400 seconds, so 43200 seconds give 0.5.
			result = duration / (60 * 60 * 24);
			
		} else {
			
			throw new IllegalStateException("unsupported time measure id (" + timeMeasureId + ")"); 
		}
		
		return result;
	}

	public static boolean isHour(int timeMeasureId) {
		
		return HOUR_ID == timeMeasureId;
	}	
	
	public static boolean isMinute(int timeMeasureId) {
		
		return MIN_ID == timeMeasureId;
	}	

	public static boolean isDay(int timeMeasureId) {
		
		return DAY_ID == timeMeasureId;
	}
	
}

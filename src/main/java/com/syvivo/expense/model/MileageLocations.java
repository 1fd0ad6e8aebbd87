/*
 * Holds an editable list of mileage location strings and converts it to and from a single settings
 * string in which each entry is Base64-encoded and entries are joined by ';'. An instance built by
 * fromSettingsString starts with its saved snapshot equal to its loaded values. Callers then edit
 * the live list from getValues, use isSaved to detect unsaved changes, and call markSaved after
 * persisting the output of toSettingsString.
 */
package com.syvivo.expense.model;

import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.util.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MileageLocations implements IComboBoxList {
	
	private static final String TAG = "SyviVo Expense: MileageLocations";

	private static final String VALUES_DIVIDER = ";";
	
	/**
	 * Live list handed out by getValues; edits made through it are what isSaved compares against
	 * the snapshot.
	 */
	private final List<String> values = new ArrayList<String>();
	
	/**
	 * Snapshot of the last saved contents; it starts as the array the instance was built from.
	 */
	private String [] savedValues;
	
	private MileageLocations(String [] values) {
		
		for (String value : values) {
			
			this.values.add(value);

		}
		
		savedValues = values;
	}
	
	public List<String> getValues() {
		
		return values;
	}
	
	
	@Override
	public String toString() {

		return "[values: " + StringHelper.arrayToString(values.toArray(new String[values.size()])) + "]";
		
	}
	
	public boolean isSaved() {
		
		// Comparison is element by element, so order matters: ["a","b"] against a snapshot of
		// ["b","a"] counts as unsaved.
		return Arrays.equals(values.toArray(new String[values.size()]), savedValues);
		
	}
	
	public void markSaved() {
		
		savedValues = values.toArray(new String[values.size()]);
		
	}
	
	/**
	 * A null or empty bundle yields a list with one empty string rather than an empty list;
	 * otherwise each ';'-separated piece is Base64-decoded and kept in order.
	 */
	public static MileageLocations fromSettingsString(String bundle) {

		log("fromSettingsString: bundle = '" + bundle + "'");
		
		List<String> result = new ArrayList<String>();
		
		if (!TextUtils.isEmpty(bundle)) {
			
			String [] valuesArray = TextUtils.split(bundle, VALUES_DIVIDER);
			
			// Fallback that keeps the one-empty-entry result if splitting produces no pieces.
			if (valuesArray.length == 0) {
				
				result.add("");
				
				log("fromSettingsString: just adding the only EMPTY string");
				
			} else {
				
				for (String encodedValue : valuesArray) {
					
					String decodedValue = StringHelper.decodeBase64(encodedValue);
				
					result.add(decodedValue);
					
					log("fromSettingsString: adding '" + decodedValue + "'");

				}
				
			}
			
		} else {
			
			result.add("");
			
			log("fromSettingsString: bundle is empty, so just adding the only EMPTY string");

		}
		
		return new MileageLocations(result.toArray(new String[result.size()]));

	}

	/**
	 * Example: values ["a","b"] give encode("a") + ";" + encode("b"), while an empty list gives
	 * "", which fromSettingsString reads back as one empty entry rather than none.
	 */
	public String toSettingsString() {
		
		StringBuffer sb = new StringBuffer(100);
		
		final int size = values.size();
		
		log("toSettingsString: size = " + size);

		for (int i = 0; i < size; i++) {

			final String value = values.get(i);

			log("toSettingsString: processing value = '" + value + "'");
			
			final String encodedValue = StringHelper.encodeBase64(value);
			
			log("toSettingsString: encodedValue = '" + encodedValue + "'");
			
			sb.append(encodedValue);
			
			// The divider goes only between entries, so the result has no leading or trailing ';'.
			if (i != size - 1) {
				
				sb.append(VALUES_DIVIDER);
				
			}
			
		}
		
		log("toSettingsString: going to return:\n" + sb);

		return sb.toString();
	}

	private static void log(String msg) {
		
		Log.d(TAG, msg);

	}
	
	
}

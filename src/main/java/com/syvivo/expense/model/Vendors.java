/*
 * Keeps an editable list of vendor strings and converts it to and from one settings string of
 * Base64-encoded entries separated by ';'. An instance made by fromSettingsString starts with its
 * saved snapshot equal to its values. Callers edit the list from getValues, check isSaved for
 * pending changes, and call markSaved once the toSettingsString output has been stored.
 */
package com.syvivo.expense.model;

import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.util.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Vendors implements IComboBoxList {
	
	private static final String TAG = "SyviVo Expense: Vendors";

	private static final String VALUES_DIVIDER = ";";
	
	/**
	 * Wrapped with Collections.synchronizedList, so each single call on the list, including calls
	 * made through getValues, locks the list.
	 */
	private final List<String> values = Collections.synchronizedList(new ArrayList<String>());
	
	/**
	 * Last-saved contents; compared element by element in isSaved and replaced by markSaved.
	 */
	private String [] savedValues;
	
	private Vendors(String [] values) {
		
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
		
		return Arrays.equals(values.toArray(new String[values.size()]), savedValues);
		
	}
	
	public void markSaved() {
		
		savedValues = values.toArray(new String[values.size()]);
		
	}
	
	/**
	 * Null or empty input gives one empty entry; otherwise each ';'-separated piece is
	 * Base64-decoded in order, so encode("x") + ";" + encode("y") gives ["x", "y"].
	 */
	public static Vendors fromSettingsString(String bundle) {

		log("fromSettingsString: bundle = '" + bundle + "'");
		
		List<String> result = new ArrayList<String>();
		
		if (!TextUtils.isEmpty(bundle)) {
			
			String [] valuesArray = TextUtils.split(bundle, VALUES_DIVIDER);
			
			// Fallback that still leaves one empty entry when splitting returns no pieces.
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
		
		return new Vendors(result.toArray(new String[result.size()]));

	}

	/**
	 * An empty list produces "", which reads back as a single empty entry, so a round trip does
	 * not keep an empty list empty.
	 */
	public String toSettingsString() {
		
		StringBuilder sb = new StringBuilder();
		
		final int size = values.size();
		
		log("toSettingsString: size = " + size);

		for (int i = 0; i < size; i++) {

			final String value = values.get(i);

			log("toSettingsString: processing value = '" + value + "'");
			
			// Encoding stops a ';' inside a vendor name from being taken for the divider, since
			// Base64 output contains no ';'.
			final String encodedValue = StringHelper.encodeBase64(value);
			
			log("toSettingsString: encodedValue = '" + encodedValue + "'");
			
			sb.append(encodedValue);
			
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

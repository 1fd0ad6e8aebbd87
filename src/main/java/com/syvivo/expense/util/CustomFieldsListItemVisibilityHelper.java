/*
 * Stores which list fields are visible as a comma-separated string of field positions and reads it
 * back. generateSettingsData and getDefaultSettingsData write that string, getFieldIndexes turns
 * it into an int array, and isFieldIndexPresent checks an index against that array, so the string
 * format is what links writer and reader.
 */
package com.syvivo.expense.util;

import android.text.TextUtils;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles logic of expense fields visibility.
 */
public class CustomFieldsListItemVisibilityHelper {
    
    /**
     * Generates settings data
     * 
     * @param visibilityCheckboxes current checkboxes selection
     * 
     * @return settings data for store to the preferences
     */
    public static String generateSettingsData(CheckBox[] visibilityCheckboxes) {
        // Collects the positions of checked boxes in array order. For example, boxes 0, 2 and 3
        // checked gives "0,2,3", and no box checked gives an empty string.
        List<Integer> tmp = new ArrayList<Integer>();
        int size = visibilityCheckboxes.length;
        for (int i = 0; i < size; i++) {
            if (visibilityCheckboxes[i].isChecked()) {
                tmp.add(i);
            }
        }
        
        StringBuilder sb = new StringBuilder();
        size = tmp.size();
        for (int i = 0; i < size; i++) {
            sb.append(tmp.get(i));
            // The separator goes only between entries, so there is no trailing comma to split into
            // an empty, unparsable part.
            if (i != (size - 1)) {
                sb.append(JOINER);
            }
        }
        
        return sb.toString();
    }
    
    private static final String JOINER = ",";

    /**
     * @return default settings for custom fields visibility
     */
    public static String getDefaultSettingsData() {
        // All seven positions are visible, giving "0,1,2,3,4,5,6".
        int[] fields = new int[] {0, 1, 2, 3, 4, 5, 6};
        StringBuilder sb = new StringBuilder();
        int size = fields.length;
        for (int i = 0; i < size; i++) {
            sb.append(fields[i]);
            if (i != (size - 1)) {
                sb.append(JOINER);
            }
        }
        return sb.toString();
    }

    /**
     * Parses settings data into the list of visible field indexes.
     */
    public static int[] getFieldIndexes(String settingsData) {
        int[] result;
        if (settingsData != null && settingsData.length() != 0) {
            String[] valuesArray = TextUtils.split(settingsData, JOINER);
            int size = valuesArray.length;
            if (size == 0) {
                result = new int[0];
            } else {
                result = new int[size];
                for (int i = 0; i < size; i++) {
                    // A part that is not a plain integer makes Integer.parseInt throw
                    // NumberFormatException out of this method.
                    result[i] = Integer.parseInt(valuesArray[i]);
                }
            }
        } else {
            result = new int[0];
        }
        return result;
    }

    /**
     * Checks is specified field index written in settings data.
     */
    public static boolean isFieldIndexPresent(int fieldIndex, int[] currentSettings) {
        boolean result = false;
        // A linear scan; the first match ends it, so duplicate entries do not matter.
        for (int val : currentSettings) {
            if (val == fieldIndex) {
                result = true;
                break;
            }
        }
        return result;
    }

}

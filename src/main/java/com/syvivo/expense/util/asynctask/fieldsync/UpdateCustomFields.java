package com.syvivo.expense.util.asynctask.fieldsync;

import android.content.Context;

import com.syvivo.expense.Settings;
import com.syvivo.expense.model.CustomField;
import com.syvivo.expense.model.CustomFields;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes downloaded labels and values into the CustomFields taken from Settings at construction.
 */
public class UpdateCustomFields {

    private CustomFields customFields;

    public UpdateCustomFields(Context context) {
        Settings s = Settings.getInstance(context);
        this.customFields = s.getCustomFields();
    }

    /**
     * Replace the labels and values of the customfield.
     *
     * @param fieldNumber      Index of the custom field.
     * @param newCfValues      New values that will be used to replace the current values.
     * @param label            The label of the custom field number indicated by index.
     * @return                 Whether the replacement is executed or not.
     */

    public boolean updateField(int fieldNumber, ArrayList<String> newCfValues, String label) {
        boolean updated = false;
        // A null list or a negative index leaves the field, label included, unchanged and returns
        // false. An empty list leaves only the empty entry; the label is set when the download has one
        // (a field's label must not be empty).
        if (newCfValues != null && fieldNumber >= 0) {
            CustomField cf = this.customFields.getField(fieldNumber);
            List<String> cfValues = cf.getValues();
            if (label != null && label.length() > 0) {
                cf.setLabel(label);
            }
            // Passing the list to its own removeAll empties it. It is then refilled with the new
            // values.
            cfValues.removeAll(cfValues);
            cfValues.addAll(newCfValues);
            // a field without values keeps the empty entry, as CustomFieldsSynchronizer gives it
            if (cfValues.isEmpty()) {
                cfValues.add("");
            }
            this.customFields.setNeedUpdateFilterSpinners(true);
            updated = true;
        }
        return updated;
    }
}

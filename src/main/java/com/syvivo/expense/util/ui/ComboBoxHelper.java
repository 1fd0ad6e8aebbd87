/*
 * Wires combo-box widgets and grows their value lists. The two init methods give an auto-complete
 * field an adapter built by getValues, fill in the current text, and make the side button open a
 * dialog by id. The two update methods add a newly typed value to the settings lists, with empty
 * values going first. The custom-field update also sends the insert through CategoryUploader.
 */
package com.syvivo.expense.util.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.model.CustomField;
import com.syvivo.expense.model.CustomFields;
import com.syvivo.expense.model.IComboBoxList;
import com.syvivo.expense.model.Vendors;
import com.syvivo.expense.ui.BaseExpenseEditorActicvity;
import com.syvivo.expense.util.asynctask.CategoryUploader;

import java.util.ArrayList;
import java.util.List;

public class ComboBoxHelper {

    private static final String EMPTY_STR = "";

    //TODO: add unit tests
    public static void initCustomFieldComboBox(final BaseExpenseEditorActicvity ctx, final TextView cfLabel, 
            final AutoCompleteTextView cfTextView, final Button cfButton, final String cfValue, final CustomField cf, final int dialogId) {

        cfLabel.setText(cf.getLabel() + ':');
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, R.layout.combo_box_list_item, getValues(cfValue, cf));
        cfTextView.setAdapter(adapter);

        cfTextView.setText(cfValue);

        cfButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ctx.showDialog(dialogId);
            }
        });
    }

    //TODO: add unit tests
    public static void initMerchantComboBox(final BaseExpenseEditorActicvity ctx, final AutoCompleteTextView merchantTextView, 
            final Button comboBoxButton, final String merchant, final Vendors vendors, final int dialogId) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, R.layout.combo_box_list_item, getValues(merchant, vendors));
        merchantTextView.setAdapter(adapter);

        merchantTextView.setText(merchant);

        comboBoxButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ctx.showDialog(dialogId);
            }
        });
    }
    
    //TODO: add unit test
    public static ArrayList<String> getValues (String selected, IComboBoxList comboBoxList) {
        List<String> values = comboBoxList.getValues();
        final int valuesLen = values.size();
        ArrayList<String> tmp = new ArrayList<String>(valuesLen + 2);
        tmp.addAll(values);

        if (EMPTY_STR.equals(selected) && !tmp.contains(EMPTY_STR)){
            tmp.add(EMPTY_STR);
        }

        if (!TextUtils.isEmpty(selected) && !tmp.contains(selected)) {
            tmp.add(selected);
        }
        return tmp;
    }

    //TODO: add unit tests
    //TODO: think about including this functionality in CustomFields class
    public static void updateCustomFieldsSettings(final Settings settings, final int cfIndex, final String cfValue) {

        // The seven custom fields are addressed by index 0 to 6, and a null value is rejected as
        // well.
        if (cfIndex < 0 || cfIndex > 6 || cfValue == null) {
            throw new IllegalArgumentException ();
        }

        final CustomFields cfs = settings.getCustomFields();

        final CustomField cf = cfs.getField(cfIndex);
        final List<String> values = cf.getValues();

        // When the value is already known, nothing happens, not even the upload.
        if (!values.contains(cfValue)) {
            // empty elements end up in the front
            if (cfValue.length() == 0) {
                values.add(0, cfValue);
            } else {
                values.add(cfValue);
            }
            
            if(!cfs.isSaved()) {
                // if values are not saved yet, the filter spinners need to be updated
                cfs.setNeedUpdateFilterSpinners(true);
            }

            // The uploader numbers fields from 1, so index 0 is sent as field 1.
            CategoryUploader.uploadChange(cfIndex + 1, cfValue, "INSERT", 
                    settings.getLogin(), settings.getPassword());

        }
    }

    //TODO: add unit tests
    public static void updateVendorSettings(final Settings settings, final String merchant) {
        final List<String> vendors = settings.getVendors().getValues();

        if (!vendors.contains(merchant)) {
            // Marks the lists as changed before the new merchant is inserted.
            settings.setCategoriesLastUpdated();

            // empty elements end up in the front
            if (merchant.length() == 0) {
                vendors.add(0, merchant);
            } else {
                vendors.add(merchant);
            }
        }
    }

}

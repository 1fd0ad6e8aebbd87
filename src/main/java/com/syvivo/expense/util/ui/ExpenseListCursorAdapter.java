/*
 * Sets up the expense list adapter. Six cursor columns are mapped to the row's checkbox, merchant,
 * amount, date, icon and custom-field container, and all binding is handed to an
 * ExpenseListViewBinder. The adapter only passes on that binder's bulk-edit switch listener and
 * its visibility refresh.
 */
package com.syvivo.expense.util.ui;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;

import java.util.List;

/**
 * Used to customize expense list view
 */

public class ExpenseListCursorAdapter extends SimpleCursorAdapter {
    private ExpenseListViewBinder viewBinder;
    private IBulkEditEnabledChangeListener bulkEditEnabledListener;

    public ExpenseListCursorAdapter(final Context context, final Cursor cursor, final Settings settings, 
            final List<Long> bulkEditSelectedItemIds, final ICustomFieldsAreaClickListener customFieldsAreaClickListener) {

        super(context, R.layout.expenses_list_item, cursor,
                new String[] {"_id", "merchant", 
                "amount_in_cents", "date", 
                "receipt_reader_Status", "custom_field1_value"}, 
                new int[] {R.id.bulk_edit_checkbox, R.id.expense_list_item_merchant, 
                R.id.expense_list_item_amount, R.id.expense_list_item_date, R.id.expence_list_item_icon, R.id.custom_fields_container});
        
        this.viewBinder =  new ExpenseListViewBinder(context, settings, bulkEditSelectedItemIds, customFieldsAreaClickListener);
        // Fetched once here, so every caller of the getter gets the same listener, tied to this
        // binder.
        bulkEditEnabledListener = this.viewBinder.getBulkEditEnabledChangeListener();
        setViewBinder(this.viewBinder);
    }

    public IBulkEditEnabledChangeListener getBulkEditEnabledChangeListener() {
        return bulkEditEnabledListener;
    }
    
    public void onCustomFieldVisibilityChanged() {
        // Rows show the new visibility as they are bound again.
        viewBinder.onCustomFieldVisibilityChanged();
     }
}

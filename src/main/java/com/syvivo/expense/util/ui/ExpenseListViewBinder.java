/*
 * Decides how each expense row is drawn from its cursor row. Column 0 drives the bulk-edit
 * checkbox, which a BulkEditCheckBoxlistener keeps in step with a shared selection list. The other
 * views are matched by view id and filled from fixed cursor positions, and the type in column 21
 * chooses the merchant text and the icon. Two pieces of state shape the output: the bulk-edit
 * flag, switched through getBulkEditEnabledChangeListener, and the custom-field visibility flags,
 * rebuilt from settings. Both take effect only as rows are bound again.
 */
package com.syvivo.expense.util.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.CustomFieldsListItemVisibilityHelper;
import com.syvivo.expense.util.DateStorageHelper;
import com.syvivo.expense.util.NumberHelper;

import java.util.List;

/**
 * Used to customize expense list view
 */

public class ExpenseListViewBinder implements SimpleCursorAdapter.ViewBinder {

    private static final String TAG = "ExpenseListViewBinder";

    // cursor column indexes of the custom field values 1..7
    public static final int[] CF_DB_INDEXES = {
        13,
        14, 
        15, 
        16,

        49, 
        50, 
        51
    };
    
    private static final String EMPTY = ""; //$NON-NLS-1$

    private Context context;
    private Settings settings;
    private List<Long> bulkEditSelectedItemIds;
    private BulkEditCheckBoxlistener bulkEditCheckBoxlistener;
    /**
     * Written by the change listener and read at every checkbox bind; volatile makes each write
     * visible to later binds on any thread.
     */
    private volatile boolean bulkEditEnabled;
    /**
     * Holds one flag per entry of CF_DB_INDEXES, true when that field is set to show in list rows.
     */
    private boolean cfVisibles[];
    private boolean anyCFVisible;
    private ICustomFieldsAreaClickListener customFieldsAreaClickListener;
    
    public ExpenseListViewBinder(final Context context, final Settings settings, final List<Long> bulkEditSelectedItemIds, 
            final ICustomFieldsAreaClickListener customFieldsAreaClickListener) {
        this.context = context;
        this.settings = settings;
        this.bulkEditSelectedItemIds = bulkEditSelectedItemIds;
        this.bulkEditCheckBoxlistener = new BulkEditCheckBoxlistener(this.bulkEditSelectedItemIds);
        this.customFieldsAreaClickListener = customFieldsAreaClickListener;
        
        bulkEditEnabled = settings.isBulkEditEnabled();
        initCustomFieldVisibilityData();
    }

    public void onCustomFieldVisibilityChanged() {
        initCustomFieldVisibilityData();
    }

    /**
     * Returns true for each view it fills itself; false hands the view back to
     * SimpleCursorAdapter's default binding.
     */
    public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
        final boolean result;
        
        if (columnIndex == 0) {

            if (bulkEditEnabled) {

                ViewVisibilityHelper.ensureVisible(view);

                final long id = cursor.getLong(columnIndex);

                final CheckBox checkbox =  (CheckBox) view;

                // This way we make sure that for each check box listener is set only once
                if (checkbox.getTag(R.integer.check_box_listener_tag_id) == null) {
                    checkbox.setOnCheckedChangeListener(this.bulkEditCheckBoxlistener);
                    checkbox.setTag(R.integer.check_box_listener_tag_id, this.bulkEditCheckBoxlistener);
                }
                
                // Set before any setChecked below, because the listener reads the row id from this
                // tag; a recycled checkbox gets the new row's id here.
                checkbox.setTag(R.integer.item_db_id_tag_id, new Long(id));

                // The checkbox is made to match the selection list, not the other way round. Only
                // a mismatch triggers setChecked, and the id marked in the listener makes it skip
                // that event. Resetting the mark to -1 lets the user's own taps be recorded again.
                if (bulkEditSelectedItemIds.contains(id)) {
                    if (!checkbox.isChecked()) {
                        bulkEditCheckBoxlistener.setCurrentViewBinderItemId(id);
                        checkbox.setChecked(true);
                        bulkEditCheckBoxlistener.setCurrentViewBinderItemId(-1);
                    }
                } else if (checkbox.isChecked()) {
                    bulkEditCheckBoxlistener.setCurrentViewBinderItemId(id);
                    checkbox.setChecked(false);
                    bulkEditCheckBoxlistener.setCurrentViewBinderItemId(-1);
                }

            } else {
                // Making sure bulk edit checkbox is not visible, because if it's not made explicitly not visible here,
                // it can be visible due to the layout reuse by Android
                ViewVisibilityHelper.ensureGone(view);
            }
            result = true;

        } else {

            final int viewId = view.getId();
            final int expenseType = cursor.getInt(21);

            // Amounts are stored in cents, so 1250 becomes 12.5 before formatting, and the
            // workflow state is appended in parentheses.
            if(viewId == R.id.expense_list_item_amount) {
                ((TextView)view).setText(
                        addWorkflowState(NumberHelper.formatForList(
                                cursor.getLong(columnIndex) / 100.0), cursor));
                result = true;
            } else if(viewId == R.id.expense_list_item_date) {
                ((TextView)view).setText(DateStorageHelper.toListFormat(
                        settings.getDateFormatId(), 
                        cursor.getString(columnIndex)));
                result = true;
            } else if(viewId == R.id.expense_list_item_merchant) {
                final String text;

                // Type 1 joins distance, unit, from and to, leaving out each empty part. The unit
                // goes with the distance, so an empty distance drops the unit too. For example,
                // distance 12 with unit setting 1, from A and to B gives 12, the km label, then
                // the from and to strings. Trim removes the trailing space when to is empty.
                if (expenseType == 1) {
                    final String from = cursor.getString(27);
                    final String to = cursor.getString(28);
                    final String distance = cursor.getString(25);

                    text = ((TextUtils.isEmpty(distance) ? EMPTY : (distance + ' ') + 
                            (settings.getDistanceMeasure() == 1 ? 
                                    context.getString(R.string.mileage_measure_km_total) : 
                                    context.getString(R.string.mileage_measure_mile_total)) + ' ') + 
                            (TextUtils.isEmpty(from) ? EMPTY : context.getString(R.string.expense_list_view_binder_from, 
                                    from) + ' ') + 
                                    (TextUtils.isEmpty(to) ? EMPTY : context.getString(R.string.expense_list_view_binder_to, 
                                            to))).trim();
                } else if (expenseType == 2 || expenseType == 4) {
                    text = cursor.getString(columnIndex);
                } else {
                    final int status = cursor.getInt(12);

                    // Other statuses put the receipt reader status string in front of the text,
                    // and trim drops the space when either part is empty.
                    if(1 != status && 5 != status) {
                        text = (Expense.getReceiptReaderStatusString(status, context) + ' ' + cursor.getString(columnIndex)).trim();
                    } else {
                        // For these statuses the status string is not displayed in the list,
                        // because it is displayed by the image
                        text = cursor.getString(columnIndex);
                    }
                }

                ((TextView)view).setText(text);
                result = true;
            } else if(viewId == R.id.expence_list_item_icon) {

                final int imgId;

                // When columns 37 and 36 are both 1, a review icon wins over the type icons. It is
                // the add-picture variant when this column is 5 or column 7 is empty.
                if (cursor.getInt(37) == 1 && 
                        cursor.getInt(36) == 1) {
                    if (cursor.getInt(columnIndex) == 5 ||
                            TextUtils.isEmpty(cursor.getString(7))) {
                        imgId = R.drawable.add_picture_review;
                    } else {
                        imgId = R.drawable.receipt_review;
                    }
                } else if (expenseType == 1) { 
                    imgId = R.drawable.mileage;
                } else if (expenseType == 2) { 
                    imgId = R.drawable.time_tracking_expense_icon;
                } else if (expenseType == 4) {
                    imgId = R.drawable.income;
                } else {
                    // For the remaining types, status 1 together with column 35 equal to 1 shows
                    // the receipt review icon; any other status takes its icon from
                    // Expense.getIconId.
                    final int receiptReaderStatus = cursor.getInt(columnIndex);
                    if (receiptReaderStatus == 1 &&
                            cursor.getInt(35) == 1) {
                        imgId = R.drawable.receipt_review;
                    } else {
                        imgId = Expense.getIconId(receiptReaderStatus);
                    }
                }
                
                ((ImageView)view).setImageResource(imgId);
                result = true;
            } else if(viewId == R.id.custom_fields_container) {
                
                if (anyCFVisible) {
                    ViewVisibilityHelper.ensureVisible(view);
                    // The container's parent has to be a HorizontalScrollView, or this cast fails;
                    // a recycled row may still carry the previous row's scroll offset.
                    HorizontalScrollView hsv = (HorizontalScrollView) view.getParent();
                    if (hsv.getScrollX() > 0) {//it could be scrolled => position it at the beginning
                        hsv.scrollTo(0, 0);
                    }
                    
                    if (customFieldsAreaClickListener != null) {
                        // The position is captured at bind time, and each bind replaces the
                        // listener, so a recycled row reports its current position.
                        final int position = cursor.getPosition();
                        view.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                customFieldsAreaClickListener.onClick(position);
                            }
                        });
                    }

                    // Ordered to line up with CF_DB_INDEXES and cfVisibles: index i is custom
                    // field i + 1.
                    final TextView[] cfViews = {
                            (TextView) view.findViewById(R.id.cf1), 
                            (TextView) view.findViewById(R.id.cf2), 
                            (TextView) view.findViewById(R.id.cf3), 
                            (TextView) view.findViewById(R.id.cf4), 

                            (TextView) view.findViewById(R.id.cf5), 
                            (TextView) view.findViewById(R.id.cf6), 
                            (TextView) view.findViewById(R.id.cf7)
                    };
                    
                    final int len = ExpenseListViewBinder.CF_DB_INDEXES.length;
                    for (int i = 0; i < len; i++) {
                        final TextView cfView = cfViews[i];
                        if (cfVisibles[i]) {
                            String v = cursor.getString(CF_DB_INDEXES[i]);
                            // A visible field with an empty value is hidden as well, so only
                            // filled fields take up space.
                            if (TextUtils.isEmpty(v)) {
                                ViewVisibilityHelper.ensureGone(cfView);
                            } else {
                                cfView.setText(v);
                                ViewVisibilityHelper.ensureVisible(cfView);
                            }
                        } else {
                            ViewVisibilityHelper.ensureGone(cfView);
                        }
                    }

                } else {//none of the custom field is visible => don't show the container view (which holds several TextViews)
                    ViewVisibilityHelper.ensureGone(view);
                    // Cleared only when a listener exists, since no click listener is attached
                    // otherwise.
                    if (customFieldsAreaClickListener != null) {
                        view.setOnClickListener(null);
                    }
                }

                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    public IBulkEditEnabledChangeListener getBulkEditEnabledChangeListener() {
        // Each call returns a new listener, but all of them write this binder's flag.
        return new IBulkEditEnabledChangeListener() {
            public void onChange(final boolean bulkEditEnabled) {
                Log.i(TAG, ">>>>>>>>>>>> bulkEditEnabled changed to " + bulkEditEnabled); //$NON-NLS-1$
                ExpenseListViewBinder.this.bulkEditEnabled = bulkEditEnabled;
            }
        };
    }

    /**
     * Builds "amount (state)" with the state read from column 34; for example, 12.50 with state
     * text X gives "12.50 (X)".
     */
    private String addWorkflowState(final String amount, final Cursor cursor) {
        final int updateWorkflowState = cursor.getInt(34);
        final StringBuilder s = new StringBuilder(32);
        s.append(amount);
        s.append(' ').append('(');//FIXME - localize
        s.append(Expense.getBusinessWorkflowStateStr(updateWorkflowState, context));
        s.append(')');
        return s.toString();
    }
    
    /**
     * Parses the settings string into visible field indexes and sets cfVisibles[i] when index i is
     * among them. A new array replaces the old one, and anyCFVisible starts false, so it turns
     * true only if some field is visible.
     */
    private void initCustomFieldVisibilityData() {
        final String settingsData = settings.getCustomFieldsListItemVisibilityData();
        int visibleFieldIndexes[] = CustomFieldsListItemVisibilityHelper.getFieldIndexes(settingsData);

        int len = CF_DB_INDEXES.length;
        this.cfVisibles = new boolean[len];
        anyCFVisible = false;
        boolean visible;
        for (int i = 0; i < len; i++) {
            visible = CustomFieldsListItemVisibilityHelper.isFieldIndexPresent(i, visibleFieldIndexes);
            this.cfVisibles[i] = visible;
            if (visible) {
                anyCFVisible = true;
            }
        }
    }
}

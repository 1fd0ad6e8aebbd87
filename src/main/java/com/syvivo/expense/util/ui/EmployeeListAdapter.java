/*
 * Binds a list of employee maps to rows showing a name, an email and a pending-approval expense
 * count. Each row reuses a recycled view when one is given and reads the "First", "Last" and
 * "Email" keys. It then opens its own database helper to count that employee's pending expenses by
 * email.
 */
package com.syvivo.expense.util.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvivo.expense.R;
import com.syvivo.expense.util.db.DBHelper;

import java.util.List;
import java.util.Map;

public class EmployeeListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List <Map<String, String>> employeeList;

    private Context context;

    public EmployeeListAdapter(Context context, List<Map<String, String>> employeeList) {
        this.inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.employeeList = employeeList;
        this.context = context;
    }

    public View getView(final int position,final View convertView,final ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.employee_list_item, parent, false);
        } else {  
            view = convertView;  
        } 
        final TextView employeeNameLabel = (TextView)view.findViewById(R.id.employee_name);
        final TextView employeeEmailLabel = (TextView)view.findViewById(R.id.employee_email);
        final TextView pendingApprovalExpenseCountLabel = (TextView)view.findViewById(R.id.employee_pending_approval_count_label);
        final Map<String, String> employeeMap = employeeList.get(position);
        employeeNameLabel.setText(employeeMap.get("First") + " " + employeeMap.get("Last")); //$NON-NLS-1$
        employeeEmailLabel.setText(employeeMap.get("Email")); //$NON-NLS-1$

        // A new helper is opened and cleaned up for every row bound, so the count is read again
        // each time the row is drawn.
        DBHelper dbHelper = new DBHelper(context);
        try {
            dbHelper.establishDb(false);
            final int expenseCount = dbHelper.getPendingApprovalExpenseCount(this, employeeMap.get("Email")); //$NON-NLS-1$
            // A zero or negative count hides the label instead of showing 0. Because views are
            // recycled, the label is made visible again whenever a count is shown.
            if (expenseCount <= 0) {
                pendingApprovalExpenseCountLabel.setVisibility(View.GONE);
            } else {
                pendingApprovalExpenseCountLabel.setText(String.valueOf(expenseCount));
                pendingApprovalExpenseCountLabel.setVisibility(View.VISIBLE);
            }
        } catch (DBHelper.EstablishDBException e) {
            Log.e("EmployeeListAdapter", "failed to establish Db", e); //$NON-NLS-1$ //$NON-NLS-2$
            // If the database cannot be opened, the count is hidden so that a recycled row does
            // not keep another employee's number.
            pendingApprovalExpenseCountLabel.setVisibility(View.GONE);
        } finally {
            // Runs on success and on failure, so the helper is released after every row.
            dbHelper.cleanup();
        }

        return view;
    }

    public int getCount() {
        return this.employeeList.size();
    } 

    public Map<String, String> getItem(final int position) {
        return this.employeeList.get(position);
    } 

    public long getItemId(final int position) {
        // Rows have no id of their own, so the list position serves as the id.
        return position;
    }

}

/*
 * Backs a list view with a list of Expense items, one row per expense. Each row shows a 1-based
 * item number, the merchant, and the amount followed by the home currency. The list is stored as
 * given, not copied, so the count, items and ids are all read from it directly.
 */
package com.syvivo.expense.util.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvivo.expense.R;
import com.syvivo.expense.model.Expense;

import java.util.List;

public class SplitExpenseItemListAdapter extends BaseAdapter {

  private LayoutInflater inflater;
  private List<Expense> childExpenseList;
  private Context context;

  public SplitExpenseItemListAdapter(final Context context, final List<Expense> expenses) {
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.childExpenseList = expenses;
    this.context = context;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    // reuses the view passed, if any
    // assigns values based on the expense in the list at the int position
    if (convertView == null) {
      // attachToRoot is false because the list view attaches rows itself. A recycled row skips
      // inflation and only has its three labels rewritten.
      convertView = this.inflater.inflate(R.layout.split_expense_list_item, parent, false);
    }

    final TextView itemNumberLabel = (TextView) convertView.findViewById(R.id.item_number);
    final TextView itemNameLabel = (TextView) convertView.findViewById(R.id.item_name);
    final TextView itemAmountLabel = (TextView) convertView.findViewById(R.id.item_amount);

    final Expense childExpense = this.childExpenseList.get(position);

    // Position is 0-based, so position 2 is shown as item number 3 through the item_number_label
    // format string.
    itemNumberLabel.setText(this.context.getString(R.string.item_number_label, position + 1));
    itemNameLabel.setText(childExpense.getMerchant());
    // The amount and currency are joined by one space. For example, an amount printed as 12.5 with
    // currency EUR gives "12.5 EUR".
    itemAmountLabel.setText(childExpense.getAmount() + " " + childExpense.getHomeCurrency());

    return convertView;
  }

  @Override
  public int getCount() {
    return this.childExpenseList.size();
  }
  
  @Override
  public Expense getItem(final int position) {
    return this.childExpenseList.get(position);
  }

  @Override
  public long getItemId(final int position) {
    // The row id is the expense's own id, not its position, so the id stays with the expense if
    // the list order changes.
    return this.childExpenseList.get(position).getId();
  }

}

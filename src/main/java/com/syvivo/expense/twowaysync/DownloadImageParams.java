/*
 * Bundles an expense with a flag saying whether it is new, so the two travel together as one
 * object. Both fields are set once in the constructor and only read after that.
 */
package com.syvivo.expense.twowaysync;

import com.syvivo.expense.model.Expense;

public class DownloadImageParams {
	private Expense expense;
	private boolean isNewExpense;

	public DownloadImageParams(Expense expense, boolean isNewExpense) {
		this.expense = expense;
		this.isNewExpense = isNewExpense;
	}
	
	public Expense getExpense() {
		return expense;
	}
	
	public boolean isNewExpense() {
		return isNewExpense;
	}
}

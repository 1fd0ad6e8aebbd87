package com.syvivo.expense.util.asynctask.restorefromserver;

/**
 * Progress item for RestoreFromServerTask: the kind of item being
 * processed, how many are done and how many there are in total.
 */
class RestoreFromServerProgressItem
{
	enum Type
	{
		Expense,
		Receipt,
		ExpenseDownload
	}// Type
	
	/**
	 * The fields are final, so each progress report needs a new item. done and total are counts
	 * for the given type only.
	 */
	final Type type;
	final int  done;
	final int  total;
	
	RestoreFromServerProgressItem( Type type, int done, int total )
	{
		this.type  = type;
		this.done  = done;
		this.total = total;
	}// constructor
	
	@Override
	public String toString()
	{
		return "{ type: " + type + ", done: " + done + ", total: " + total + " }";
	}// toString
}

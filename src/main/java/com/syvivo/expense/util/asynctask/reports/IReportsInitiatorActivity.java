/*
 * Callbacks the report task makes on its launching screen: it shows and dismisses progress there
 * and reports failures that are not credential errors.
 */
package com.syvivo.expense.util.asynctask.reports;

import android.os.Bundle;

public interface IReportsInitiatorActivity
{
	public void showEmailExpenseReportTaskProgressPopup();

	public void dismissEmailExpenseReportTaskProgressPopup();

	public void showEmailExpenseReportFailureDialog(String msg);
	
	public void cancelExportToOtherSystemsTask();

	public void saveExportToOtherSystemsTask(Bundle outState);

	public void restoreExportToOtherSystemsTask(Bundle state);
}

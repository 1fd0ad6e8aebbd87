/*
 * Builds sample Expense records for exercising the list view; getItem fills one expense from a
 * numeric index and the user's Settings, stamping the current local date and time of day.
 */
package com.syvivo.expense.util.db;

import android.content.Context;
import android.util.Log;

import com.syvivo.expense.Settings;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.DateHelper;
import com.syvivo.expense.util.DateStorageHelper;

/**
 * Class which can be used for testing of the list view
 *
 */
public class TestListHelper {

	private static final String LOG_TAG = TestListHelper.class.getSimpleName();

	private static final boolean ENABLED = false;

	public static void insertItems(int count, Context c) {
	}

	private static Expense getItem(int index, Settings settings) {

		Expense item = new Expense();

		// The amount equals the index, so index 3 yields an amount of 3.0 and the description
		// "description 3".
		double amount = (double) (index);

		item.setAmount(amount);

		item.setDescription("description " + index);
		item.setExpenseType(0);

		String date = DateStorageHelper.getNowAsLocalStr();
		item.setDate(date);

		// initial receipt reader status
		item.setReceiptReaderStatus(5);

		item.setFiledby(settings.getLogin());
		item.setMerchant("");

		item.setHomeCurrency(settings.getHomeCurrency());

		if (settings.isComputeTax()) {
			// taxes should be computed
			double tax1Perc = settings.getTax1Percent();
			double tax2Perc = settings.getTax2Percent();
			// Tax is taken as already included in the amount, so its share is perc/(100+perc) of
			// it; for example, 10 percent of an amount of 110 gives 10/110*110 = 10.
			double tax1Amount = (tax1Perc / (100 + tax1Perc)) * amount;
			double tax2Amount = (tax2Perc / (100 + tax2Perc)) * amount;

			item.setTax1Amount(tax1Amount);
			item.setTax2Amount(tax2Amount);
			item.setTax1Percent(tax1Perc);
			item.setTax2Percent(tax2Perc);
		}

		item.setMillisSinceDayStart(DateHelper.getMillisSinceDayStart(System.currentTimeMillis()));

		return item;

	}

	// *************************************** Private methods ****************************************

	private static void log(String msg, Exception ex) {
		Log.d(LOG_TAG, msg, ex);
	}

	private static void log(String msg) {
		Log.d(LOG_TAG, msg);
	}
}

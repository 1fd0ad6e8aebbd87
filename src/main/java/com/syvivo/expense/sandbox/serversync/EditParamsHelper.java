/*
 * Builds the query string sent to the server when an expense is edited. getParams first adds the
 * common parameters, then one extra group chosen by the expense kind: mileage, time tracking or
 * normal. Income and other kinds add nothing more. The common parameters are device ID, API
 * version, server ID, filer, manager flag, type, merchant, amount, date, description, seven custom
 * fields and the reviewed flag. Nullable text passes through StringHelper.safe before encoding.
 * The returned value is whatever Uri.Builder.toString produces from these query parameters.
 */
package com.syvivo.expense.sandbox.serversync;

import android.net.Uri;
import android.text.TextUtils;

import com.syvivo.expense.Settings;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.DateStorageHelper;
import com.syvivo.expense.util.StringHelper;
import com.syvivo.expense.util.XML;

public class EditParamsHelper {
	/**
	 * Parameter names as the server reads them. Custom values 5 to 7 go out under Field6, Field7
	 * and Field8, so no parameter is named Field5.
	 */
	private static final String 
	KEY_UNIQUE_ID = "UniqueID",
	KEY_ID = "ID",
	KEY_FILED_BY = "FiledBy",
	KEY_INCLUDE_EMPLOYEES = "IncludeEmployees",
	KEY_EXPENSE_TYPE = "ExpenseType",
	
	KEY_MERCHANT = "Merchant",
	KEY_AMOUNT = "Amount",
	KEY_DATE = "Date",
	KEY_DESCRIPTION = "Description",
	KEY_FIELD1 = "Field1",
	KEY_FIELD2 = "Field2",
	KEY_FIELD3 = "Field3",
	KEY_FIELD4 = "Field4",
	KEY_FIELD5 = "Field6",
	KEY_FIELD6 = "Field7",
	KEY_FIELD7 = "Field8",
	
	KEY_DISTANCE = "MileageDistance",
	KEY_MILEAGE_RATE = "MileageReimbursementRate",
	KEY_START_ADDRESS = "StartAddress",
	KEY_END_ADDRESS = "EndAddress",
	
	KEY_TIME_RATE = "TimeBillableRate",
	KEY_TIME_MEASURE = "TimeMeasureUnit",
	KEY_START_TIME = "StartTime",
	KEY_END_TIME = "EndTime",
	
	KEY_START_ODOMETER = "StartOdometer",
	KEY_END_ODOMETER = "EndOdometer",
	
	KEY_TAX1_PERCENT = "Tax1Percent",
	KEY_TAX2_PERCENT = "Tax2Percent",
	KEY_TAX1_AMOUNT = "Tax1Amount",
	KEY_TAX2_AMOUNT = "Tax2Amount",
	PARENT_ID = "ParentID",
	REVIEWED_CCT = "Reviewed"
	;
	
	
	
	/**
	 * Reads from the expense and settings only and changes neither; the same input always yields
	 * the same string.
	 */
	public static String getParams(Expense expense, Settings settings) {
		// the filer falls back to the login when the expense has none
		String email = expense.getFiledBy();
		if(TextUtils.isEmpty(email)) {
			email = settings.getLogin();
		}
		// Parameters appear in the order of these calls. Numeric values are turned into text with
		// String.valueOf, so they use Java's default number format.
		Uri.Builder b = new Uri.Builder()
			.appendQueryParameter(EditParamsHelper.KEY_UNIQUE_ID, settings.getDeviceId())
			.appendQueryParameter(OneWayServerSync.KEY_API_VERSION, OneWayServerSync.CURRENT_API_VERSION)
			.appendQueryParameter(EditParamsHelper.KEY_ID, expense.getExpenseIdOnServer())
			.appendQueryParameter(EditParamsHelper.KEY_FILED_BY, email)
			.appendQueryParameter(EditParamsHelper.KEY_INCLUDE_EMPLOYEES, settings.isManager() ? "1" : "0")
			.appendQueryParameter(EditParamsHelper.KEY_EXPENSE_TYPE, expense.getServerExpenseType())
			.appendQueryParameter(EditParamsHelper.KEY_MERCHANT, StringHelper.safe(expense.getMerchant()))
			.appendQueryParameter(EditParamsHelper.KEY_AMOUNT, String.valueOf(expense.getAmount()))
			.appendQueryParameter(EditParamsHelper.KEY_DATE, DateStorageHelper.toServerFormat(expense.getDate()))
			.appendQueryParameter(EditParamsHelper.KEY_DESCRIPTION, StringHelper.safe(expense.getDescription()))
			.appendQueryParameter(EditParamsHelper.KEY_FIELD1, StringHelper.safe(expense.getCustomField1Value()))
			.appendQueryParameter(EditParamsHelper.KEY_FIELD2, StringHelper.safe(expense.getCustomField2Value()))
			.appendQueryParameter(EditParamsHelper.KEY_FIELD3, StringHelper.safe(expense.getCustomField3Value()))
			.appendQueryParameter(EditParamsHelper.KEY_FIELD4, StringHelper.safe(expense.getCustomField4Value()))
			.appendQueryParameter(EditParamsHelper.KEY_FIELD5, StringHelper.safe(expense.getCustomField5Value()))
			.appendQueryParameter(EditParamsHelper.KEY_FIELD6, StringHelper.safe(expense.getCustomField6Value()))
			.appendQueryParameter(EditParamsHelper.KEY_FIELD7, StringHelper.safe(expense.getCustomField7Value()))
			;
		// Reviewed is true only for a credit card transaction that is not flagged as unreviewed;
		// any other expense sends false.
		b.appendQueryParameter(EditParamsHelper.REVIEWED_CCT, XML.boolToStr(expense.isCreditCardTransaction() && !expense.isUnreviewedCreditCardTransaction()));
		// The branches are checked in order, so an expense that reports several kinds only gets
		// the first matching group. In the time branch, start and end are divided by 1000L and the
		// remainder is dropped, for example 1500 becomes 1.
		if (expense.isMileageExpense()) {
			// Odometer readings are sent next to distance and rate; the code does not check them
			// against each other.
			b.appendQueryParameter(EditParamsHelper.KEY_DISTANCE, String.valueOf(expense.getDistance()))
				.appendQueryParameter(EditParamsHelper.KEY_MILEAGE_RATE, String.valueOf(expense.getMileageRate()))
				.appendQueryParameter(EditParamsHelper.KEY_START_ADDRESS, StringHelper.safe(expense.getFromAddress()))
				.appendQueryParameter(EditParamsHelper.KEY_END_ADDRESS, StringHelper.safe(expense.getToAddress()))
				.appendQueryParameter(EditParamsHelper.KEY_START_ODOMETER, String.valueOf(expense.getStartOdometer()))
				.appendQueryParameter(EditParamsHelper.KEY_END_ODOMETER, String.valueOf(expense.getEndOdometer()))
				;
		} else if (expense.isTimeTrackingExpense()) {
			// times are sent in seconds
			b.appendQueryParameter(EditParamsHelper.KEY_TIME_RATE, String.valueOf(expense.getTimeRate()))
				.appendQueryParameter(EditParamsHelper.KEY_TIME_MEASURE, String.valueOf(expense.getTimeMeasure()))
				.appendQueryParameter(EditParamsHelper.KEY_START_TIME, String.valueOf(expense.getStartedAt()/1000L))
				.appendQueryParameter(EditParamsHelper.KEY_END_TIME, String.valueOf(expense.getFinishedAt()/1000L))
				;
		} else if (expense.isNormalExpense()) {
			// A missing parent server ID is sent as an empty ParentID rather than left out.
			String parentExpenseIdOnServer = expense.getParentIdOnServer();
			b
				.appendQueryParameter(EditParamsHelper.KEY_TAX1_PERCENT, String.valueOf(expense.getTax1Percent()))
				.appendQueryParameter(EditParamsHelper.KEY_TAX2_PERCENT, String.valueOf(expense.getTax2Percent()))
				.appendQueryParameter(EditParamsHelper.KEY_TAX1_AMOUNT, String.valueOf(expense.getTax1Amount()))
				.appendQueryParameter(EditParamsHelper.KEY_TAX2_AMOUNT, String.valueOf(expense.getTax2Amount()))
				.appendQueryParameter(EditParamsHelper.PARENT_ID, parentExpenseIdOnServer==null ? "" : parentExpenseIdOnServer)
				;
		} else if (expense.isIncome()) {
			// no extra parameters for income
		}
		return b.toString();
	}
}

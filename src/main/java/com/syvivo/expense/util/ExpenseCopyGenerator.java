/*
 * Makes a new expense from an existing one for the user to edit. Most fields are carried over, but
 * the date is set to now, the merchant is marked as a copy, and the server sync and image upload
 * flags are reset. generateCopy handles the null case and the date, then copyExpenseFields fills
 * everything else.
 */
package com.syvivo.expense.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.R;
import com.syvivo.expense.model.Expense;

public class ExpenseCopyGenerator {

    private static final String TAG = "SyviVo Expense: ExpenseCopyGenerator";

    /**
     * Returns null when given null, and otherwise a new Expense. The source expense is read but
     * never changed.
     */
    public static Expense generateCopy(final Context context, final Expense expenseToCopy) {

        Log.d(TAG, "Entered generateCopy");

        Expense expense;

        if (expenseToCopy == null) {
            Log.d(TAG, "expenseToCopy is null");
            expense = null;
        } else {
            expense = new Expense();
            // The date is set here before the field copy. copyExpenseFields does not set the date
            // itself, so the copy is always dated at the moment it is made.
            expense.setDate(DateStorageHelper.getNowAsLocalStr());

            copyExpenseFields(context, expenseToCopy, expense);

            Log.d(TAG, "done generateCopy");

        }

        return expense;
    }

    private static void copyExpenseFields(Context context, Expense expenseToCopy, Expense expense) {
        expense.setExpenseType(expenseToCopy.getExpenseType());
        expense.setTravelInfo(expenseToCopy.getTravelInfo());
        expense.setMileageRate(expenseToCopy.getMileageRate());
        expense.setDistance(expenseToCopy.getDistance());
        expense.setDistanceMeasure(expenseToCopy.getDistanceMeasure());
        expense.setFromAddress(expenseToCopy.getFromAddress());
        expense.setToAddress(expenseToCopy.getToAddress());
        expense.setStartOdometer(expenseToCopy.getStartOdometer());
        expense.setEndOdometer(expenseToCopy.getEndOdometer());
        expense.setStartedAt(expenseToCopy.getStartedAt());
        expense.setFinishedAt(expenseToCopy.getFinishedAt());
        expense.setTimeRate(expenseToCopy.getTimeRate());
        expense.setTimeTotal(expenseToCopy.getTimeTotal());
        expense.setTimeMeasure(expenseToCopy.getTimeMeasure());
        final String merchant = expenseToCopy.getMerchant();
        // The copy suffix resource is added after a single space, so a merchant "Cafe" becomes
        // "Cafe " followed by the suffix. An empty or null merchant becomes the suffix alone.
        expense.setMerchant(TextUtils.isEmpty(merchant)
                ? context.getString(R.string.copy_suffix)
                : merchant + ' ' + context.getString(R.string.copy_suffix));
        expense.setAmountInCents(expenseToCopy.getAmountInCents());
        expense.setHomeCurrency(expenseToCopy.getHomeCurrency());
        expense.setDescription(expenseToCopy.getDescription());
        expense.setCustomField1Value(expenseToCopy.getCustomField1Value());
        expense.setCustomField2Value(expenseToCopy.getCustomField2Value());
        expense.setCustomField3Value(expenseToCopy.getCustomField3Value());
        expense.setCustomField4Value(expenseToCopy.getCustomField4Value());
        expense.setCustomField5Value(expenseToCopy.getCustomField5Value());
        expense.setCustomField6Value(expenseToCopy.getCustomField6Value());
        expense.setCustomField7Value(expenseToCopy.getCustomField7Value());
        // The image path is shared with the original, but upload and sync flags are set false so
        // the copy is treated as new on the server side.
        expense.setImagePath(expenseToCopy.getImagePath());
        expense.setImageUploadedToServer(false);
        expense.setSyncedWithServer(false);
        // some receipt reader states are remapped for the copy, the rest are kept
        if (expenseToCopy.getReceiptReaderStatus() == 7) {
            expense.setReceiptReaderStatus(6);
        } else if (expenseToCopy.getReceiptReaderStatus() == 9) {
            expense.setReceiptReaderStatus(4);
        } else {
            expense.setReceiptReaderStatus(expenseToCopy.getReceiptReaderStatus());
        }
        expense.setFiledby(expenseToCopy.getFiledBy());
        // Time of day comes from the current clock, not from the original, matching the date set
        // in generateCopy.
        expense.setMillisSinceDayStart(DateHelper.getMillisSinceDayStart(System.currentTimeMillis()));
    }
}

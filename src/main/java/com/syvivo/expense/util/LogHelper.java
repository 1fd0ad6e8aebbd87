/*
 * Builds one-line debug summaries of an Expense and writes them to the Android debug log, tagged
 * with the caller's simple class name.
 */
package com.syvivo.expense.util;

import android.util.Log;

import com.syvivo.expense.model.Expense;

public final class LogHelper {
  
  private static final String EXPENSE_NULL = "expense => null";
  
  private static final String EXPENSE_DEVICE_ID  = "expense => { device ID: ";
  private static final String SERVER_ID         = ", server ID: ";
  private static final String RR_STATUS         = ", RR status: ";
  private static final String IS_IMAGE_UPLOADED = ", isImageUploaded: ";
  private static final String UPDATED_AT        = ", updatedAt: ";
  private static final String ENDING            = " }";
  
  
  public static final String getExpenseInfo(Expense e) {
    // A null expense yields a fixed marker instead of throwing.
    if (e == null) return EXPENSE_NULL;
    
    // The receipt reader status is turned into text through Expense, and updatedAt is formatted by
    // DateHelper.
    return new StringBuilder(200)
      .append(EXPENSE_DEVICE_ID).append(e.getId())
      .append(SERVER_ID).append(e.getExpenseIdOnServer())
      .append(RR_STATUS).append(Expense.getReceiptReaderStatusString(e.getReceiptReaderStatus()))
      .append(IS_IMAGE_UPLOADED).append(e.isImageUploadedToServer())
      .append(UPDATED_AT).append(DateHelper.format(e.getUpdatedAt()))
      .append(ENDING)
    .toString();
  }
  
  
  public static final void d(Class<?> clazz, Expense e) {
    Log.d(clazz.getSimpleName(), getExpenseInfo(e));
  }
  
  public static final void d(Class<?> clazz, Expense e, String prefix) {
    // The prefix is joined directly to the summary with no separator.
    Log.d(clazz.getSimpleName(), prefix + getExpenseInfo(e));
  }
}

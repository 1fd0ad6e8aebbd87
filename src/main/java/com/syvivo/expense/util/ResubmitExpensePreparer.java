/*
 * Clears an expense's receipt reading and server sync fields so it can be submitted again; null is
 * ignored.
 */
package com.syvivo.expense.util;

import com.syvivo.expense.model.Expense;

public class ResubmitExpensePreparer {
  
  private static final long ZERO = 0;
  
  public static void prepare(Expense e) {
    if (e != null) {
      e.setReceiptReaderStatus(3);
      e.setAmountInCents(ZERO);
      e.setMerchant(null);
      e.setImageUploadedToServer(false);
      e.setExpenseIdOnServer(null);
      e.setSyncedWithServer(false);
      e.setSyncedWithServerAt(ZERO);
    }
  }
}

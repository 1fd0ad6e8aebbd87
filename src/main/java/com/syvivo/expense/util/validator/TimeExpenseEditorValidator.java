package com.syvivo.expense.util.validator;

import android.content.Context;

import com.syvivo.expense.R;

public class TimeExpenseEditorValidator {

  /**
   * Checks if the double value that was provided is valid.
   * 
   * @param timeExpenseRate the time expense rate.
   * @param totalTime the total time.
   * @return true, if the value that was provided is valid.
   */
  public static boolean isValid(final double timeExpenseRate, final double totalTime) {
    // Only the product is range-checked. For example, rate 20 times totalTime 1.5 gives 30, which
    // is valid.
    final double amount = (timeExpenseRate * totalTime);
    final boolean result = (isValidDouble(amount) == true) && (amount <= AmountValidator.MAX_SUPPORTED_AMOUNT)
        && (amount >= AmountValidator.MIN_SUPPORTED_AMOUNT);
    return result;
  }
  
  /**
   * Checks if the double value that was provided is valid.
   * 
   * @param context to be used for fetching error messages if the double value is not valid.
   * @param timeExpenseRate the time expense rate.
   * @param totalTime the total time.
   * @param validateRate true, if the time expense rate has to be validated. false, if the total time is to be validated.
   * @return the validation result.
   */
  public static TimeExpenseEditorValidationResult validate(final Context context, final double timeExpenseRate,
      final double totalTime, final boolean validateRate) {
    TimeExpenseEditorValidationResult timeExpenseEditorValidationResult = null;
    // The amount is computed again here so that a valid result can carry it.
    final double amount = (timeExpenseRate * totalTime);
    if (TimeExpenseEditorValidator.isValid(timeExpenseRate, totalTime) == true) {
      timeExpenseEditorValidationResult = new TimeExpenseEditorValidationResult(true, null, amount);
    } else {
      String errMsg = null;
      // NaN or infinity gets the generic message, a finite value out of range the out-of-range
      // one. validateRate chooses whether the message names the rate or the total time.
      if (isValidDouble(amount) == false) {
        if (validateRate == true) {
          errMsg = context.getString(R.string.time_expense_validator_generic_rate_err_msg);
        } else {
          errMsg = context.getString(R.string.time_expense_validator_generic_total_time_err_msg);
        }
      } else {
        if (validateRate == true) {
          errMsg = context.getString(R.string.time_expense_validator_amount_out_of_range_rate_err_msg);
        } else {
          errMsg = context.getString(R.string.time_expense_validator_amount_out_of_range_total_time_err_msg);
        }
      }
      // The amount is 0 here, so check isValid before using getAmount.
      timeExpenseEditorValidationResult = new TimeExpenseEditorValidationResult(false, errMsg, 0);
    }
    return timeExpenseEditorValidationResult;
  }

  /**
   * Checks if a double value is valid or not.
   * 
   * @param doublelValue the double value that needs to be validated.
   * @return true, if the value that was provided is valid.
   */
  private static boolean isValidDouble(final double doublelValue) {
    return (Double.isInfinite(doublelValue) == false) && (Double.isNaN(doublelValue) == false);
  }

}

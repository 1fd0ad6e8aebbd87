package com.syvivo.expense.util.validator;

import android.content.Context;

import com.syvivo.expense.R;

public class AmountValidator {

  /**
   * The range is asymmetric. Amounts may reach 9,999,999,999 but go no lower than -999,999,999.
   */
  public static final double MAX_SUPPORTED_AMOUNT = 9.999999999E09;

  public static final double MIN_SUPPORTED_AMOUNT = -9.99999999E08;

  /**
   * Checks if the amount is valid.
   * 
   * @param amount amount to be validated.
   * @return true, if the amount is valid. false otherwise.
   */
  public static boolean isValid(final double amount) {
    boolean isValid = true;
    // NaN must be rejected explicitly. Every comparison with NaN is false, so NaN would pass both
    // range checks.
    if (Double.isInfinite(amount) == true || Double.isNaN(amount) == true) {
      isValid = false;
    } else if (amount > MAX_SUPPORTED_AMOUNT) {
      isValid = false;
    } else if (amount < MIN_SUPPORTED_AMOUNT) {
      isValid = false;
    }
    return isValid;
  }
  
  /**
   * Validates the amount.
   * 
   * @param context to fetch error messages.
   * @param amount amount to be validated.
   * @return the validation result.
   */
  public static ValidationResult validate(final Context context, final double amount) {
    ValidationResult result = null;
    if (AmountValidator.isValid(amount) == true) {
      result = new ValidationResult(true, null);
    } else {
      String errMsg = null;
      // NaN and infinity get the generic message. Any other failure is a finite amount out of
      // range.
      if (Double.isInfinite(amount) == true || Double.isNaN(amount) == true) {
        errMsg = context.getString(R.string.amount_validator_generic_err_msg);
      } else {
        errMsg = context.getString(R.string.amount_out_of_range_dialog_msg);
      }
      result = new ValidationResult(false, errMsg);
    }
    return result;
  }

}

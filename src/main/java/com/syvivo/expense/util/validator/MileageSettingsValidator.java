package com.syvivo.expense.util.validator;

import android.content.Context;

import com.syvivo.expense.R;

public class MileageSettingsValidator {

  /**
   * Checks if the double value that was provided is valid.
   * 
   * @param mileageRate the distance.
   * @return true, if the value that was provided is valid.
   */
  public static boolean isValid(final double mileageRate) {
    // The rate itself is checked against the amount range, with no multiplication.
    final double amount = mileageRate;
    final boolean result = (isValidDouble(amount) == true) && (amount <= AmountValidator.MAX_SUPPORTED_AMOUNT)
        && (amount >= AmountValidator.MIN_SUPPORTED_AMOUNT);
    return result;
  }
  
  /**
   * Checks if the double value that was provided is valid.
   * 
   * @param context to be used for fetching error messages if the double value is not valid.
   * @param mileageRate the mileage rate.
   * @param validateRate true, if the mileage rate has to be validated. false, if the distance is to be validated.
   * @return the validation result.
   */
  public static ValidationResult validate(final Context context, final double mileageRate, final boolean validateRate) {
    ValidationResult validationResult = null;
    final double amount = mileageRate;
    if (MileageSettingsValidator.isValid(mileageRate) == true) {
      validationResult = new ValidationResult(true,  null);
    } else {
      String errMsg = null;
      // NaN or infinity gets the generic message, anything else the out-of-range message.
      // validateRate false selects the default-distance wording.
      if (isValidDouble(amount) == false) {
        if (validateRate == true) {
          errMsg = context.getString(R.string.generic_mileage_rate_validator_msg);
        } else {
          errMsg = context.getString(R.string.generic_default_distance_validator_msg);
        }
      } else {
        if (validateRate == true) {
          errMsg = context.getString(R.string.amount_of_range_mileage_rate_validator_msg);
        } else {
          errMsg = context.getString(R.string.default_distance_validator_err_msg);
        }
      }
      // A failed result always carries a non-null message from the string resources.
      validationResult = new ValidationResult(false, errMsg);
    }
    return validationResult;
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

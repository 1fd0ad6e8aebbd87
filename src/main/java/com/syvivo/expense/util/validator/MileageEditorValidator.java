package com.syvivo.expense.util.validator;

import android.content.Context;

import com.syvivo.expense.R;

public class MileageEditorValidator {

  /**
   * Checks if the double value that was provided is valid.
   * 
   * @param context the context.
   * @param mileageRate the mileage rate.
   * @param distance the driven distance.
   * @return true, if the value that was provided is valid.
   */
  public static boolean isValid(final Context context, final double mileageRate, final double distance) {
    // Only the product is range-checked, not rate or distance alone. For example, rate 0.5 times
    // distance 100 gives 50, which is valid.
    final double amount = (mileageRate * distance);
    final boolean result = (isValidDouble(amount) == true) && (amount <= AmountValidator.MAX_SUPPORTED_AMOUNT)
        && (amount >= AmountValidator.MIN_SUPPORTED_AMOUNT);
    return result;
  }
  
  /**
   * Checks if the double value that was provided is valid.
   * 
   * @param context to be used for fetching error messages if the double value is not valid.
   * @param mileageRate the mileage rate.
   * @param distance the driven distance.
   * @param validateRate true, if the mileage rate has to be validated. false, if the distance is to be validated.
   * @return the validation result.
   */
  public static MileageEditorValidationResult validate(final Context context, final double mileageRate,
      final double distance, final boolean validateRate) {
    MileageEditorValidationResult mileageEditorValidationResult = null;
    final double amount = (mileageRate * distance);
    // The amount is computed again here so that a valid result can carry it.
    if (MileageEditorValidator.isValid(context, mileageRate, distance) == true) {
      mileageEditorValidationResult = new MileageEditorValidationResult(true, null, amount);
    } else {
      String errMsg = null;
      // A NaN or infinite product gets the generic message; a finite product out of range gets the
      // out-of-range message. validateRate only chooses which field the message names.
      if (isValidDouble(amount) == false) {
        if (validateRate == true) {
          errMsg = context.getString(R.string.generic_mileage_rate_validator_msg);
        } else {
          errMsg = context.getString(R.string.generic_distance_validator_msg);
        }
      } else {
        if (validateRate == true) {
          errMsg = context.getString(R.string.amount_of_range_mileage_rate_validator_msg);
        } else {
          errMsg = context.getString(R.string.amount_of_range_distance_validator_msg);
        }
      }
      // The amount is 0 here, so check isValid before using getAmount.
      mileageEditorValidationResult = new MileageEditorValidationResult(false, errMsg, 0);
    }
    return mileageEditorValidationResult;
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

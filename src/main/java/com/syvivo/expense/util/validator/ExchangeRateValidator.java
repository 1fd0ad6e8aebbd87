package com.syvivo.expense.util.validator;

public class ExchangeRateValidator {

  /**
   * Checks if the given exchange rate is valid.
   * 
   * @param exchangeRate to be validated.
   * @return true, if the exchange rate is valid. false otherwise.
   */
  public static boolean isValid(final double exchangeRate) {
    boolean ret = true;
    if (Double.isInfinite(exchangeRate) == true || Double.isNaN(exchangeRate) == true) {
      ret = false;
    } else if (exchangeRate <= 0) {
      ret = false;
    }
    return ret;
  }

}

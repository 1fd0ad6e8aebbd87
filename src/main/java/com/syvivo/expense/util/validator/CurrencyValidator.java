/*
 * Accepts one to three characters, each an uppercase ASCII letter from A to Z.
 */
package com.syvivo.expense.util.validator;

public class CurrencyValidator {

  private static int CURRENCY_LEN = 3;

  public static boolean isValid(final String value) {
    boolean isValid = false;
    final int len = value.length();
    if (len != 0) {
      if (len <= CURRENCY_LEN) {
        for (int i = 0; i < len; i++) {
          final char c = value.charAt(i);
          // Any non-letter sets the result to false and ends the loop, so "US1" fails while "EU"
          // passes.
          if (('A' <= c) && (c <= 'Z')) {
            isValid = true;
          } else {
            isValid = false;
            break;
          }
        }
      }
    }
    return isValid;
  }

}

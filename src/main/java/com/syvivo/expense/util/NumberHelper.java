/*
 * Rounds amounts and mileage with BigDecimal and formats numbers for display through NumberFormat
 * instances built once when the class loads. Amount output has any ',' changed to '.', so text
 * stays parseable by Double.parseDouble in any locale. Parsing returns 0 when the text is not a
 * number.
 */
package com.syvivo.expense.util;

import android.util.Log;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.NumberFormat;

public class NumberHelper {

  private static final String TAG = "SyviVo Expense: NumberHelper";
  private static final String BYTES = " bytes";
  
  private static final NumberFormat NF_FOR_EDITOR = getNumberFormatForExpenseEditor();
  private static final NumberFormat NF_FOR_LIST   = getNumberFormatForExpenseList();
  private static final NumberFormat NF_DEFAULT    = getDefaultNumberFormat();
  private static final NumberFormat NF_SIZE_IN_BYTES = getSizeInBytesNumberFormat();
  
  
  public static double roundUpToCents(double value) {
    // Going through String.valueOf keeps the decimal text. For example, 2.675 becomes "2.675" and
    // rounds half-up to 2.68, while new BigDecimal(2.675) would hold 2.67499… and give 2.67. 1.234
    // gives 1.23.
    return new BigDecimal(String.valueOf(value)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
  }
  
  
  public static double roundMiles(double value) {
    // Same half-up rounding at three decimals, e.g. 10.12345 gives 10.123.
    return new BigDecimal(String.valueOf(value)).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
  }
  
  
  public static long getAsLongRoundedUpToCents(double value) {
    // Rounds to cents, then shifts the decimal point, e.g. 12.345 → 12.35 → 1235.
    return new BigDecimal(String.valueOf(value))
      .setScale(2, BigDecimal.ROUND_HALF_UP)
      .movePointRight(2)
    .longValue();
  }
  
  
  public static String formatForList(double d) {
    return autofixDecimalSeparator(NF_FOR_LIST.format(d));
  }
  
  
  public static String formatForEditor(double d) {
    return autofixDecimalSeparator(NF_FOR_EDITOR.format(d));
  }
  
  
  public static String format(double d) {
    return autofixDecimalSeparator(NF_DEFAULT.format(d));
  }
  
  
  /**
   * Grouping is on, so 1234567 reads "1,234,567 bytes" in an English locale.
   */
  public static String formatSizeInBytes(long size) {
    return new StringBuilder(NumberHelper.NF_SIZE_IN_BYTES.format(size))
      .append(BYTES)
    .toString();
  }
  

  public static double parseAmount(String amount) {
    double result = 0;

    try {
      // Rounded to cents as soon as it is parsed. Text such as "abc" is logged and gives 0.
      result = roundUpToCents(Double.parseDouble(amount));
    } catch (NumberFormatException e) {
      Log.d(TAG, "parseAmount: got NumberFormatException parsing " + StringHelper.getForToString(amount));
    }

    return result;
  }

  
  public static double parseAmount(EditText amountEditText) {
    return parseAmount(amountEditText.getText().toString().trim());
  }
  
  public static double getDouble(String s) {
    double result = 0;
    
    try {
      // Surrounding whitespace is trimmed first. Unparseable text, including "", gives 0 silently.
      result = Double.parseDouble(s.trim());
    } catch(NumberFormatException e) {
    }
    
    return result;
  }
  
  public static double getDouble(EditText editText) {
    return getDouble(editText.getText().toString());
  }
  
  
  private static String autofixDecimalSeparator(String number) {
    // Locales with a decimal comma format 12.5 as "12,50", which becomes "12.50". Grouping is
    // disabled in these formats, so no thousands commas get changed.
    return number.indexOf(',') != -1 ? number.replace(',', '.') : number;
  }
  
  private static NumberFormat getNumberFormatForExpenseEditor() {
    NumberFormat nf = NumberFormat.getInstance();
    nf.setGroupingUsed(false);
    nf.setMinimumFractionDigits(2);
    nf.setMaximumFractionDigits(2);
    
    return nf;
  }
  
  private static NumberFormat getNumberFormatForExpenseList() {
    // Ends up with the same settings as the editor format: no grouping and exactly two fraction
    // digits, e.g. 5 gives "5.00".
    NumberFormat nf = NumberHelper.getNumberFormatForExpenseEditor();
    nf.setMinimumFractionDigits(2);
    
    return nf;
  }
  
  private static NumberFormat getDefaultNumberFormat() {
    NumberFormat nf = NumberFormat.getInstance();
    nf.setGroupingUsed(false);
    // Shows up to 15 fraction digits and drops trailing zeros, e.g. 2.50 gives "2.5".
    nf.setMaximumFractionDigits(15);
    
    return nf;
  }
  
  private static NumberFormat getSizeInBytesNumberFormat() {
    NumberFormat nf = NumberFormat.getInstance();
    nf.setGroupingUsed(true);
    nf.setParseIntegerOnly(true);
    
    return nf;
  }
}

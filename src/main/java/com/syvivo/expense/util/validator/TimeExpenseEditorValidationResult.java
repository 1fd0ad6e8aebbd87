package com.syvivo.expense.util.validator;

public class TimeExpenseEditorValidationResult extends ValidationResult {

  private double amount;

  /**
   * Constructor.
   * 
   * @param isValid TRUE, is the validated field is valid, otherwise FALSE.
   * @param errMsg error message.
   * @param amount the computed amount.
   */
  public TimeExpenseEditorValidationResult(final boolean isValid, final String errMsg, final double amount) {
    super(isValid, errMsg);
    this.amount = amount;
  }
  
  public double getAmount() {
    return this.amount;
  }
  
}

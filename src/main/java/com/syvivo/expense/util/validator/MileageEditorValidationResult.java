package com.syvivo.expense.util.validator;

/**
 * Carries the computed amount with the result. On failure the validator sets the amount to 0.
 */
public class MileageEditorValidationResult extends ValidationResult {

  private double amount;

  /**
   * Constructor.
   * 
   * @param isValid true, is the validated field is valid, otherwise false.
   * @param errMsg error message.
   * @param amount the computed amount.
   */
  public MileageEditorValidationResult(final boolean isValid, final String errMsg, final double amount) {
    super(isValid, errMsg);
    this.amount = amount;
  }
  
  public double getAmount() {
    return this.amount;
  }
  
}

package com.syvivo.expense.util.validator;

/**
 * Cannot change after construction. The validators shown pass a null message when the result is
 * valid and a message when it is not.
 */
public class ValidationResult {

  private boolean isValid;
  private String errMsg;

  /**
   * Constructor.
   * 
   * @param isValid true, is the validated field is valid, otherwise false.
   * @param errMsg error message.
   */
  public ValidationResult(final boolean isValid, final String errMsg) {
    this.isValid = isValid;
    this.errMsg = errMsg;
  }

  /**
   * Checks if the field that was validated is valid.
   * 
   * @return true, if the field that was validated is valid.
   */
  public boolean isValid() {
    return this.isValid;
  }

  /**
   * Returns the error message for the invalid field.
   * 
   * @return error message for the invalid field that was validated.
   */
  public String getErrMessage() {
    return this.errMsg;
  }

}

package com.syvivo.expense.util.validator;

public class PasswordValidator {

  /**
   * Same minimum as CreateAccountActivity.MIN_PASSWORD_LENGTH and
   * CredentialsValidator.isAppStartAllowed.
   */
  private static final int MIN_LENGTH = 6;

  /**
   * Checks if the given password is valid.
   * 
   * @param password to be validated.
   * @return true, if the password is non-null and has at least six characters. false otherwise.
   */
  public static boolean isValid(final String password) {
    return (password != null) && (password.length() >= MIN_LENGTH);
  }

}

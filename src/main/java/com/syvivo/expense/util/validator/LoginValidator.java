package com.syvivo.expense.util.validator;

import java.util.regex.Pattern;

public class LoginValidator {

  /**
   * An e-mail address: name, "@", and a domain with at least one dot and a top-level part of two
   * or more letters, e.g. "ann.lee+work@mail.example". No spaces anywhere.
   */
  public static final Pattern VALID_EMAIL_PATTERN = Pattern
      .compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

  /**
   * Checks if the given login is valid. Logins are e-mail addresses.
   * 
   * @param login to be validated.
   * @return true, if the login is valid. false otherwise (null included).
   */
  public static boolean isValid(final String login) {
    return (login != null) && VALID_EMAIL_PATTERN.matcher(login).matches();
  }

}

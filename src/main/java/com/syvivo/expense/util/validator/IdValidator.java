package com.syvivo.expense.util.validator;

import java.util.regex.Pattern;

public class IdValidator {

  /**
   * Letters, digits, '-' and '_' only: integers such as "123" and GUIDs pass; the "" that
   * ResponseParser gives for a missing element, whitespace and markup do not.
   */
  private static final Pattern SERVER_ID_PATTERN = Pattern.compile("[0-9A-Za-z_-]+");

  /**
   * Checks if the given expense id read from a server response is valid.
   * 
   * @param id to be validated.
   * @return true, if the id is valid. false otherwise (null included).
   */
  public static boolean isValidServerId(final String id) {
    return (id != null) && SERVER_ID_PATTERN.matcher(id).matches();
  }

}

/*
 * Tests the checks for a login, which must be an email address, for a password, which needs at
 * least six characters, and for an expense id taken from a server response.
 */
package com.syvivo.expense.util.validator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules CreateAccountActivity (login, password) and the server sync (expense ids from
 * responses) rely on.
 */
public class LoginPasswordIdValidatorsTest {

  @Test
  public void loginMustBeAnEmailAddress() {
    assertTrue(LoginValidator.isValid("ann@b.example"));
    assertTrue(LoginValidator.isValid("ann.lee+work@mail.b.example"));
    assertFalse(LoginValidator.isValid(null));
    assertFalse(LoginValidator.isValid(""));
    // A login without an @ or a dotted domain, without a local part, or with a space fails.
    assertFalse(LoginValidator.isValid("ann"));
    assertFalse(LoginValidator.isValid("ann@b"));
    assertFalse(LoginValidator.isValid("@b.example"));
    assertFalse(LoginValidator.isValid("ann lee@b.example"));
  }

  @Test
  public void passwordNeedsSixCharacters() {
    assertTrue(PasswordValidator.isValid("secret"));
    // Six characters pass and five fail.
    assertFalse(PasswordValidator.isValid("secre"));
    assertFalse(PasswordValidator.isValid(""));
    assertFalse(PasswordValidator.isValid(null));
  }

  @Test
  public void serverIdIsOneToken() {
    assertTrue(IdValidator.isValidServerId("123"));
    assertTrue(IdValidator.isValidServerId("9f1c-22ab_7"));
    // ResponseParser gives "" when the response has no <ID>.
    assertFalse(IdValidator.isValidServerId(""));
    assertFalse(IdValidator.isValidServerId(null));
    // An id with a space or with markup in it fails.
    assertFalse(IdValidator.isValidServerId("12 3"));
    assertFalse(IdValidator.isValidServerId("<ReturnCode>1"));
  }
}

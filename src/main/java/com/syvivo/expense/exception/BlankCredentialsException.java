/*
 * Checked exception with no message or cause; callers can tell it apart only by its type.
 */
package com.syvivo.expense.exception;

public class BlankCredentialsException extends Exception {

}

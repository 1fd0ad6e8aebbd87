package com.syvivo.expense.exception;

/**
 * Thrown when the server reports a problem with the credentials.
 */
public class InvalidCredentialsException extends Exception {

}

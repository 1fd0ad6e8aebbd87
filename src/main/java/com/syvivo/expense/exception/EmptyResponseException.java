package com.syvivo.expense.exception;

/**
 * Thrown when the server returned an empty response.
 */
public class EmptyResponseException extends Exception {

}

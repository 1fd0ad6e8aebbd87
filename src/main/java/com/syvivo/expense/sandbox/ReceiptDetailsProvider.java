/*
 * Declares a class with no members.
 */
package com.syvivo.expense.sandbox;

public class ReceiptDetailsProvider {
}

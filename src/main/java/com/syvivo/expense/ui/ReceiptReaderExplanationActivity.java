/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.syvivo.expense.ui;

public class ReceiptReaderExplanationActivity {}

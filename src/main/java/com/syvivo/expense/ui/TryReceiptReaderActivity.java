/*
 * Declares an empty class with no fields, methods or superclass besides Object.
 */
package com.syvivo.expense.ui;

public class TryReceiptReaderActivity {
}

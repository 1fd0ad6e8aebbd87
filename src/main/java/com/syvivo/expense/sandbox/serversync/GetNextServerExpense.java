/*
 * Declares an empty class with no fields or methods.
 */
package com.syvivo.expense.sandbox.serversync;

public class GetNextServerExpense {
}

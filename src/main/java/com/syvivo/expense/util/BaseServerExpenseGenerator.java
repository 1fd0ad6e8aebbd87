/*
 * Declares an empty public class with no members of its own.
 */
package com.syvivo.expense.util;

public class BaseServerExpenseGenerator {}

/*
 * Checked exception with no members, mapped by RestoreFromServerTaskResult to a fixed message.
 */
package com.syvivo.expense.restorefromserver;

public class InsufficientCredentialsException extends Exception {
    
}

/*
 * Checked exception with no members, mapped by RestoreFromServerTaskResult to a credentials
 * message.
 */
package com.syvivo.expense.restorefromserver;

public class UnauthorizedException extends Exception {
    
}

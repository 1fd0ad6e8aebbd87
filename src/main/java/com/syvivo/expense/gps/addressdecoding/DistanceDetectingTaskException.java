/*
 * Checked exception that carries only the message text given to it.
 */
package com.syvivo.expense.gps.addressdecoding;

public class DistanceDetectingTaskException extends Exception {

    public DistanceDetectingTaskException(String msg) {
        super(msg);
    }

}

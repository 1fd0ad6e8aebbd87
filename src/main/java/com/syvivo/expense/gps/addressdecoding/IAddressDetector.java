/*
 * Declares one callback that receives a GPS position to process.
 */
package com.syvivo.expense.gps.addressdecoding;

import com.syvivo.expense.gps.GPSCoordinates;

public interface IAddressDetector {
    void process(GPSCoordinates coordinates);
}

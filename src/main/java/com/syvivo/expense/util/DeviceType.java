/*
 * Builds a device description string once, at class load, from the manufacturer, model and product
 * build fields.
 */
package com.syvivo.expense.util;

import android.os.Build;

/**
 * Describes the device type.
 */
public class DeviceType {
    
    
    public static final String TYPE;
    
    private static final boolean MARKET = false;

    static {
        TYPE = "Droid" + ' ' + Build.MANUFACTURER + ' ' + Build.MODEL + ' ' + Build.PRODUCT + " - "
            + "Device";
    }
    
    
}

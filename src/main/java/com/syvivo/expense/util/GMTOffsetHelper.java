/*
 * Formats the default time zone's current offset from GMT in hours as text, including any daylight
 * saving in effect now. Whole hours print without decimals, so +2 hours gives "2". Fractional
 * offsets keep their decimals, so -5.5 hours gives "-5.5".
 */
package com.syvivo.expense.util;

import java.util.TimeZone;

public class GMTOffsetHelper {

    public static String getGMTOffsetParam() {
        final TimeZone defaultTimeZone = TimeZone.getDefault();
        final long now = System.currentTimeMillis();
        // offset in hours, possibly fractional
        final double gmtOffset = defaultTimeZone.getOffset(now) / 3.6E06;
        
        final StringBuilder result = new StringBuilder();
        double value;
        if (gmtOffset < 0) {
            result.append('-');
            value = Math.abs(gmtOffset);
        } else {
            value = gmtOffset;
        }
        
        // The value equals its ceiling only when it is a whole number, so the int cast drops just
        // the ".0".
        final double ceil = Math.ceil(value);
        if (ceil == value) {
            result.append((int) ceil);
        } else {
            result.append(value);
        }
        
        return result.toString();
    }
}

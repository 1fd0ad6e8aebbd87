/*
 * Pulls the NearestLocation element value out of an XML response text. It returns null both for
 * the fixed no-location reply and for a missing or empty value.
 */
package com.syvivo.expense.gps.addressdecoding;

import android.text.TextUtils;

import com.syvivo.expense.internet.http.util.ResponseParser;

public class DecodedAddressParser {

    private static final String FAILURE_XML = "<NearestLocation>no location available</NearestLocation>";

    private static String NEAREST_LOCATION = "NearestLocation";

    public static String parse(String xml) {

        String result;

        // The marker may appear anywhere in the text; xml must not be null.
        if (xml.indexOf(FAILURE_XML) >= 0) {
            result = null;
        } else {
            result = ResponseParser.getElementValueFromResponse(xml, NEAREST_LOCATION);
            if (TextUtils.isEmpty(result)) {
                result = null;
            }
        }

        return result;

    }

}

/*
 * Reads a distance from a JSON response by plain text search, not with a JSON parser. The status
 * marker must appear with this exact spacing and carry OK, so compact text such as "status":"OK"
 * counts as having no status. The text after the first "value" marker, up to the next closing
 * brace, is then divided by 1000. Any other status becomes a DistanceParserException that keeps
 * the status text.
 */
package com.syvivo.expense.gps.addressdecoding;

import android.util.Log;

public class DistanceParser {

    private static final String TAG = "SpendTrack: DistanceParser";

    private static final String STATUS_CODE_NODE = "\"status\" : \"";
    private static final String DISTANCE_NODE = "\"value\" : ";

    static final String STATUS_CODE_SUCCESS = "OK";
    static final String STATUS_CODE_SERVER_ERROR = "500";
    static final String STATUS_CODE_MISSING_QUERY = "601";
    static final String STATUS_CODE_UNKNOWN_ADDRESS = "602";
    static final String STATUS_CODE_UNAVAILABLE_ADDRESS = "603";
    static final String STATUS_CODE_BAD_KEY = "610";
    static final String STATUS_CODE_TOO_MANY_QUERIES = "620";

    public static double parse(String jsonData) throws DistanceParserException, NumberFormatException {

        // "status" : "OK"
        if (jsonData.indexOf(STATUS_CODE_NODE) == -1) {
            log("parse: invalid jsonData - no status code info");
            throw new DistanceParserException(DistanceParserException.TYPE_UNKNOWN_FORMAT_NO_STATUS_NODE);
        }
        int statusStartIndex = jsonData.indexOf(STATUS_CODE_NODE) + STATUS_CODE_NODE.length();
        // If no closing quote follows, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException, not a DistanceParserException.
        int statusEndIndex = jsonData.indexOf('\"', statusStartIndex);
        String statusCode = jsonData.substring(statusStartIndex, statusEndIndex).trim();
        log("parse: statusCode = '" + statusCode + "'");
        if (!STATUS_CODE_SUCCESS.equals(statusCode)) {
            throw new DistanceParserException(statusCode);
        }

        // "value" : 16703.0
        if (jsonData.indexOf(DISTANCE_NODE) == -1) {
            log("parse: invalid jsonData - no distance info");
            throw new DistanceParserException(DistanceParserException.TYPE_UNKNOWN_FORMAT_NO_DISTANCE_NODE);
        }
        int distStartIndex = jsonData.indexOf(DISTANCE_NODE) + DISTANCE_NODE.length();
        // Example: "value" : 16703.0 } yields "16703.0" and then 16.703. Text that is not a number
        // throws NumberFormatException, and a missing brace throws
        // StringIndexOutOfBoundsException.
        int distEndIndex = jsonData.indexOf(125, distStartIndex); // end curly brace
        String distStr = jsonData.substring(distStartIndex, distEndIndex).trim();
        log("parse: distStr = '" + distStr + "'");

        double dblKm = Double.parseDouble(distStr) / 1000;

        return dblKm;

    }

    private static void log(String msg) {
        Log.d(TAG, msg);
    }

}

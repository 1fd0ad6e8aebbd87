/*
 * Describes why a distance response could not be read: a missing status marker, a missing distance
 * marker, or a status other than OK. Each kind has its own constructor. getMessage(Context) turns
 * the kind into text from the app's string resources and fills the bad-status base message with a
 * reason from getReason. No message is given to the superclass, so the plain getMessage returns
 * null.
 */
package com.syvivo.expense.gps.addressdecoding;

import android.content.Context;

import com.syvivo.expense.R;

public class DistanceParserException extends Exception {

    public static final int TYPE_UNKNOWN_FORMAT_NO_STATUS_NODE = 0;
    public static final int TYPE_UNKNOWN_FORMAT_NO_DISTANCE_NODE = 1;
    public static final int TYPE_BAD_RESPONSE_STATUS_CODE = 2;

    private int type;
    private String statusCode;

    /**
     * Accepts only the two format codes. The bad-status code throws IllegalStateException here
     * because it needs the status text from the other constructor, and any other value throws
     * IllegalArgumentException.
     */
    DistanceParserException(int type) {
        if (type == TYPE_BAD_RESPONSE_STATUS_CODE) {
            throw new IllegalStateException("use another constructor");
        }
        if (!((type == TYPE_UNKNOWN_FORMAT_NO_STATUS_NODE) || (type == TYPE_UNKNOWN_FORMAT_NO_DISTANCE_NODE))) {
            throw new IllegalArgumentException("unexpected type (" + type + ")");
        }
        this.type = type;
    }

    /**
     * Always sets the bad-status kind; the status text may be any value, including one not listed
     * in DistanceParser.
     */
    DistanceParserException(String statusCode) {
        this.type = TYPE_BAD_RESPONSE_STATUS_CODE;
        this.statusCode = statusCode;
    }

    public String getMessage(Context context) {
        String result;
        if (type == TYPE_BAD_RESPONSE_STATUS_CODE) {
            result = context.getString(R.string.distance_parser_base_err_msg, getReason(statusCode, context));
        } else if (type == TYPE_UNKNOWN_FORMAT_NO_STATUS_NODE) {
            result = context.getString(R.string.distance_parser_unknown_format_no_status_node);
        } else if (type == TYPE_UNKNOWN_FORMAT_NO_DISTANCE_NODE) {
            result = context.getString(R.string.distance_parser_unknown_format_no_distance_node);
        } else {
            throw new IllegalArgumentException("invalid type (" + type + ")");
        }
        return result;
    }

    /**
     * Maps each status constant of DistanceParser to its resource text. An unlisted code such as
     * "999" yields the untranslated text unknown statusCode: 999.
     */
    private static String getReason(String statusCode, Context context) {
        return ((DistanceParser.STATUS_CODE_SERVER_ERROR.equals(statusCode)) ? context.getString(R.string.distance_parser_status_code_server_error) :
                    ((DistanceParser.STATUS_CODE_MISSING_QUERY.equals(statusCode)) ? context.getString(R.string.distance_parser_status_code_missing_query) :
                        ((DistanceParser.STATUS_CODE_UNKNOWN_ADDRESS.equals(statusCode)) ? context.getString(R.string.distance_parser_status_code_unknown_address) :
                            ((DistanceParser.STATUS_CODE_UNAVAILABLE_ADDRESS.equals(statusCode)) ? context.getString(R.string.distance_parser_status_code_unavailable_address) :
                                ((DistanceParser.STATUS_CODE_BAD_KEY.equals(statusCode)) ? context.getString(R.string.distance_parser_status_code_bad_key) :
                                    ((DistanceParser.STATUS_CODE_TOO_MANY_QUERIES.equals(statusCode)) ? context.getString(R.string.distance_parser_status_code_too_many_queries) :
                                        "unknown statusCode: " + statusCode)
                                )
                            )
                        )
                    )
               );
    }

}

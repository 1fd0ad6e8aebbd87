/*
 * Defines the single checked error of address decoding, using an int code for the failed step
 * instead of a subclass per case. Instances come only from create, which rejects codes outside 0
 * to 7, so both message methods can treat any other code as impossible. getMessage gives fixed
 * English text, and Throwable's toString uses it, so it shows in log lines built by string
 * concatenation. getMessage(Context) gives the text from the app's string resources for display.
 */
package com.syvivo.expense.gps.addressdecoding;

import android.content.Context;

import com.syvivo.expense.R;

public class AddressDecoderException extends Exception {

    /**
     * Codes 0 to 7 form one closed set. A new code must be added to create and to both switches,
     * or create will reject it and the switches will throw IllegalStateException.
     */
    public static final int TYPE_REMOTE_DECODER_ERR = 0;
    public static final int TYPE_LOCAL_PARSING_ERR = 1;
    public static final int TYPE_GENERIC_ERR = 2;
    public static final int TYPE_EMPTY_REMOTE_DECODER_RESPONSE_ERR = 3;
    public static final int TYPE_ABSENT_CREDENTIALS_ERR = 4;
    public static final int TYPE_INVALID_CREDENTIALS_ERR = 5;
    public static final int TYPE_EMPTY_PARSED_ADDRESS_ERR = 6;
    public static final int TYPE_INTERNET_IS_NOT_AVAILABLE_ERR = 7;

    /**
     * Set once by the constructor and never changed, so an instance's message is fixed.
     */
    private int type;

    /**
     * Private, so every instance passes the range check in create.
     */
    private AddressDecoderException(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Overrides Throwable.getMessage, so getLocalizedMessage and toString return this text rather
     * than null, even though no message reaches the superclass.
     */
    public String getMessage() {

        String result;

        switch (type) {
            case TYPE_REMOTE_DECODER_ERR: {
                result = "failed to communicate with remote address decoder.";
                break;
            }
            case TYPE_LOCAL_PARSING_ERR: {
                result = "failed to parse the remote address decoder response.";
                break;
            }
            case TYPE_GENERIC_ERR: {
                result = "got unexpected error during address decoding.";
                break;
            }
            case TYPE_EMPTY_REMOTE_DECODER_RESPONSE_ERR: {
                result = "got empty response from remote address decoder.";
                break;
            }
            case TYPE_ABSENT_CREDENTIALS_ERR: {
                result = "invalid credentials. Please enter your credentials in Options > My Profile.";
                break;
            }
            case TYPE_INVALID_CREDENTIALS_ERR: {
                result = "invalid credentials. Please check your credentials are valid (Options > My Profile).";
                break;
            }
            case TYPE_EMPTY_PARSED_ADDRESS_ERR: {
                result = "failed to receive address from remote decoder.";
                break;
            }
            case TYPE_INTERNET_IS_NOT_AVAILABLE_ERR: {
                result = "internet is not available. Please try again later.";
                break;
            }
            // Not reached for instances made by create; it only guards a code added to the
            // constants but not to this switch.
            default: {
                throw new IllegalStateException();
            }
        }

        return result;

    }

    /**
     * Looks up the same cases in the caller's string resources, so the text can follow the device
     * language; context must not be null.
     */
    public String getMessage(Context context) {

        String result;

        switch (type) {
            case TYPE_REMOTE_DECODER_ERR: {
                result = context.getString(R.string.address_decoder_exception_remote_decoder_err);
                break;
            }
            case TYPE_LOCAL_PARSING_ERR: {
                result = context.getString(R.string.address_decoder_exception_local_parsing_err);
                break;
            }
            case TYPE_GENERIC_ERR: {
                result = context.getString(R.string.address_decoder_exception_generic_err);
                break;
            }
            case TYPE_EMPTY_REMOTE_DECODER_RESPONSE_ERR: {
                result = context.getString(R.string.address_decoder_exception_empty_remote_decoder_response_err);
                break;
            }
            case TYPE_ABSENT_CREDENTIALS_ERR: {
                result = context.getString(R.string.address_decoder_exception_absent_credentials_err);
                break;
            }
            case TYPE_INVALID_CREDENTIALS_ERR: {
                result = context.getString(R.string.address_decoder_exception_invalid_credentials_err);
                break;
            }
            case TYPE_EMPTY_PARSED_ADDRESS_ERR: {
                result = context.getString(R.string.address_decoder_exception_empty_parsed_address_err);
                break;
            }
            case TYPE_INTERNET_IS_NOT_AVAILABLE_ERR: {
                result = context.getString(R.string.address_decoder_exception_internet_is_not_available_err);
                break;
            }
            default: {
                throw new IllegalStateException();
            }
        }

        return result;

    }

    /**
     * Returns a new instance for a listed code and throws IllegalArgumentException for any other,
     * for example create(8).
     */
    public static AddressDecoderException create(int type) {

        if (!(type == TYPE_REMOTE_DECODER_ERR ||
                type == TYPE_LOCAL_PARSING_ERR ||
                type == TYPE_GENERIC_ERR ||
                type == TYPE_EMPTY_REMOTE_DECODER_RESPONSE_ERR ||
                type == TYPE_ABSENT_CREDENTIALS_ERR ||
                type == TYPE_INVALID_CREDENTIALS_ERR ||
                type == TYPE_EMPTY_PARSED_ADDRESS_ERR ||
                type == TYPE_INTERNET_IS_NOT_AVAILABLE_ERR
                )
                ) {
            throw new IllegalArgumentException("unsupported type parameter");
        }

        return new AddressDecoderException(type);

    }

}

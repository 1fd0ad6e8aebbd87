/*
 * Holds the outcome of one address detection: a DecodedAddress or the Throwable that stopped it.
 * Success means only that the error is null, so a result built from a null Throwable reports
 * success with a null address.
 */
package com.syvivo.expense.gps.addressdecoding;

public class AddressDetectorTaskResult {

    private DecodedAddress address;
    private Throwable error;

    public AddressDetectorTaskResult(DecodedAddress address) {
        this.address = address;
    }

    public AddressDetectorTaskResult(Throwable error) {
        this.error = error;
    }

    public DecodedAddress getDecodedAddress() {
        return address;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Throwable getError() {
        return error;
    }

    public String toString() {
        return new StringBuilder("AddressDetectorTaskResult {").append((isSuccess()) ? address : error).append('}').toString();
    }

}

/*
 * Pairs an address text with the GPS position it was found for, as returned by
 * AddressDecoder.decode. The constructor rejects an empty address and a null position, so every
 * instance holds both.
 */
package com.syvivo.expense.gps.addressdecoding;

import android.text.TextUtils;

import com.syvivo.expense.gps.GPSCoordinates;

public class DecodedAddress {

    private String address;

    private GPSCoordinates coordinates;

    private static final String ADDRESS = "address";
    private static final String COORDINATES = "coordinates";

    public DecodedAddress(String address, GPSCoordinates coordinates) {

        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("invalid address parameter (null or empty)");
        }

        if (coordinates == null) {
            throw new IllegalArgumentException("invalid coordinates parameter (null)");
        }

        this.address = address;
        this.coordinates = coordinates;

    }

    public String getAddress() {
        return address;
    }

    public GPSCoordinates getCoordinates() {
        return coordinates;
    }

    /**
     * Gives text like DecodedAddress {address: ..., coordinates: ...}, using the coordinates' own
     * toString.
     */
    public String toString() {

        StringBuffer sb = new StringBuffer("DecodedAddress ");
        sb.append('{');
        sb.append(ADDRESS).append(':').append(' ').append(address);
        sb.append(',').append(' ');
        sb.append(COORDINATES).append(':').append(' ').append(coordinates);
        sb.append('}');

        return sb.toString();

    }

    /**
     * Compares the address text only, so two instances for different positions but with the same
     * text are equal.
     */
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (this == obj) {
                result = true;
            } else if (obj instanceof DecodedAddress) {
                DecodedAddress decodedAddress = (DecodedAddress)obj;
                result = TextUtils.equals(address, decodedAddress.getAddress());
            }
        }
        return result;
    }

    /**
     * Copies the position too, so changes to the copy's coordinates do not reach this instance;
     * the String is shared because it cannot change.
     */
    public Object clone() {
        return new DecodedAddress(this.address, (GPSCoordinates)this.coordinates.clone());
    }

}

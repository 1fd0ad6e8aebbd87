/*
 * Records the last address found automatically, with the position it belongs to and the time it
 * was found, in a form that can be written as JSON and read back. toJSON writes the keys address,
 * location and decodedAt, with location as GPSCoordinates.toOptionsStr text. parse reads the same
 * keys back and rebuilds the position with the GPSCoordinates string constructor.
 */
package com.syvivo.expense.gps.addressdecoding;

import android.util.Log;

import com.syvivo.expense.gps.GPSCoordinates;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AutoDecodedAddress {

    private static final String TAG = "SpendTrack: AutoDecodedAddress";

    private static final String ADDRESS = "address";
    private static final String LOCATION = "location";
    private static final String DECODED_AT = "decodedAt";

    private String address;
    private GPSCoordinates location;
    /**
     * Milliseconds since the epoch; the background detector fills it from
     * System.currentTimeMillis.
     */
    private long decodedAt;

    public AutoDecodedAddress(String address, GPSCoordinates location, long decodedAt) {

        if (address == null) {
            throw new IllegalArgumentException("address should not be null");
        }

        if (location == null) {
            throw new IllegalArgumentException("location should not be null");
        }

        this.address = address;
        this.location = location;
        this.decodedAt = decodedAt;

    }

    public String getAddress() {
        return address;
    }

    public GPSCoordinates getLocation() {
        return location;
    }

    public long getDecodedAt() {
        return decodedAt;
    }

    public String toString() {
        return toJSON().toString();
    }

    /**
     * Equal only to an object of exactly this class with the same address text, an equal location
     * and the same time, so a subclass instance never counts as equal.
     */
    public boolean equals(Object o) {

        boolean result = false;

        if (o != null) {
            if (this == o) {
                result = true;
            } else {
                if (this.getClass().equals(o.getClass())) {
                    AutoDecodedAddress other = (AutoDecodedAddress) o;
                    if (address.equals(other.getAddress()) && location.equals(other.getLocation()) && (decodedAt == other.getDecodedAt())) {
                        result = true;
                    }
                }
            }
        }

        return result;

    }

    /**
     * Null-safe comparison: two nulls are equal, one null and one instance are not, and otherwise
     * equals decides.
     */
    public static boolean areEqual(AutoDecodedAddress a, AutoDecodedAddress b) {
        return ((a == null && b == null) ? true : ((a != null && b != null) ? a.equals(b) : false));
    }

    /**
     * Returns null instead of throwing when the text is not JSON, a key is missing, decodedAt is
     * not a number or any other step throws. The error is only logged.
     */
    public static AutoDecodedAddress parse(String jsonStr) {
        AutoDecodedAddress address = null;
        try {
            JSONObject json = new JSONObject(jsonStr);
            String addressStr = json.getString(ADDRESS);
            GPSCoordinates location = new GPSCoordinates(json.getString(LOCATION));
            long decodedAt = json.getLong(DECODED_AT);
            address = new AutoDecodedAddress(addressStr, location, decodedAt);
        } catch (Exception e) {
            Log.e(TAG, "failed to parse", e);
        }
        return address;
    }

    public JSONObject toJSON() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(ADDRESS, address);
        map.put(LOCATION, location.toOptionsStr());
        map.put(DECODED_AT, decodedAt);
        return new JSONObject(map);
    }

}

package com.syvivo.expense;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Test helper: the platform Geocoder answering from the places a test names. Robolectric's own
 * ShadowGeocoder keeps its answer on each Geocoder object, while the app makes a new one for every
 * lookup, and it leaves the blocking getFromLocationName to a location service the test JVM lacks.
 * A name lookup finds a place by its name; a position lookup finds the nearest place within about
 * 200 m.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

    private static final List<Address> places = new CopyOnWriteArrayList<Address>();

    /** A place with its street line and its "postal code city" line. */
    public static void addPlace(String name, double latitude, double longitude, String street, String postalCode,
            String city) {
        final Address a = new Address(Locale.getDefault());
        a.setFeatureName(name);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        a.setAddressLine(0, street);
        a.setAddressLine(1, postalCode + " " + city);
        a.setLocality(city);
        a.setAdminArea(city);
        a.setPostalCode(postalCode);
        places.add(a);
    }

    @Resetter
    public static void reset() {
        places.clear();
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address nearest = null;
        double best = 0.002;
        for (Address a : places) {
            final double d = Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude);
            if (d < best) {
                best = d;
                nearest = a;
            }
        }
        final List<Address> found = new ArrayList<Address>();
        if (nearest != null) {
            found.add(nearest);
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        final List<Address> found = new ArrayList<Address>();
        for (Address a : places) {
            if (a.getFeatureName().equalsIgnoreCase(locationName.trim()) && found.size() < maxResults) {
                found.add(a);
            }
        }
        return found;
    }
}

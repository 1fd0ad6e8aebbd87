/*
 * Stand-in for the Google Maps API v1 class com.google.android.maps.MapActivity (no Maven artifact
 * exists): an Activity that shows a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the activity shows route information (the real service's terms asked for it). */
    protected abstract boolean isRouteDisplayed();
}

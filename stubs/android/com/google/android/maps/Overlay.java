/*
 * Stand-in for the Google Maps API v1 class com.google.android.maps.Overlay (no Maven artifact
 * exists): something laid over a MapView that is handed the map's touches first and is drawn
 * over its placeholder.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

    /** Returns true to take the touch, so the map does not pan with it. */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }

    void draw(Canvas canvas, MapView mapView) {
    }
}

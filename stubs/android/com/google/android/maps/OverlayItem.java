/*
 * Stand-in for the Google Maps API v1 class com.google.android.maps.OverlayItem (no Maven artifact
 * exists): a point with a title and a snippet, shown by an ItemizedOverlay.
 */
package com.google.android.maps;

public class OverlayItem {

    private final GeoPoint point;
    private final String title;
    private final String snippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    GeoPoint getPoint() {
        return point;
    }
}

/*
 * Stand-in for the Google Maps API v1 class com.google.android.maps.MapController (no Maven
 * artifact exists): moves and zooms the MapView it belongs to.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Returns the zoom level set, clamped to the map's range. */
    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }
}

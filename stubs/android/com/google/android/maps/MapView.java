/*
 * Stand-in for the Google Maps API v1 class com.google.android.maps.MapView (no Maven artifact
 * exists). Keeps a centre, a zoom level and a live list of overlays; a drag moves the centre, and
 * each touch goes to the overlays first (last added first). It draws a plain placeholder (a solid
 * colour, the word "Map" and the centre's coordinates) with the overlays on top: no map tiles and
 * no network.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapView extends View {

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private static final int MAX_LATITUDE_E6 = 85000000;
    private static final long FULL_CIRCLE_E6 = 360000000L;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile GeoPoint center = new GeoPoint(0, 0);
    private volatile int zoom = MIN_ZOOM;
    private float lastX;
    private float lastY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.rgb(0x20, 0x30, 0x20));
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        setClickable(true);
    }

    /** Accepted for the callers; the stand-in shows no zoom buttons. */
    public void setBuiltInZoomControls(boolean on) {
    }

    /** The live overlay list: changes to it change what the map shows and who gets touches. */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public MapController getController() {
        return controller;
    }

    void setCenter(GeoPoint point) {
        int lat = Math.max(-MAX_LATITUDE_E6, Math.min(MAX_LATITUDE_E6, point.getLatitudeE6()));
        center = new GeoPoint(lat, wrapLongitude(point.getLongitudeE6()));
        invalidate();
    }

    int setZoom(int level) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        invalidate();
        return zoom;
    }

    /** Microdegrees per pixel: the whole circle spans 256 × 2^zoom pixels. */
    private double degreesE6PerPixel() {
        return FULL_CIRCLE_E6 / (256.0 * (1L << zoom));
    }

    private static int wrapLongitude(long lonE6) {
        long half = FULL_CIRCLE_E6 / 2;
        return (int) (((lonE6 + half) % FULL_CIRCLE_E6 + FULL_CIRCLE_E6) % FULL_CIRCLE_E6 - half);
    }

    /** Where the point lies on this view, in pixels. */
    Point toPixels(GeoPoint point) {
        GeoPoint c = center;
        double scale = degreesE6PerPixel();
        long dLon = wrapLongitude((long) point.getLongitudeE6() - c.getLongitudeE6());
        long dLat = (long) c.getLatitudeE6() - point.getLatitudeE6();
        return new Point(getWidth() / 2 + (int) Math.round(dLon / scale),
                getHeight() / 2 + (int) Math.round(dLat / scale));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A copy, since an overlay may change the list while it handles the touch.
        List<Overlay> current = new ArrayList<Overlay>(overlays);
        for (int i = current.size() - 1; i >= 0; i--) {
            if (current.get(i).onTouchEvent(event, this)) {
                invalidate();
                return true;
            }
        }
        float x = event.getX();
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Dragging right shows what lies west, dragging down what lies north.
            double scale = degreesE6PerPixel();
            GeoPoint c = center;
            setCenter(new GeoPoint((int) Math.round(c.getLatitudeE6() + (y - lastY) * scale),
                    (int) Math.round(c.getLongitudeE6() - (x - lastX) * scale)));
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xD8, 0xE8, 0xC8));
        GeoPoint c = center;
        canvas.drawText(String.format(Locale.US, "Map  %.6f, %.6f  zoom %d",
                c.getLatitudeE6() / 1E6, c.getLongitudeE6() / 1E6, zoom),
                8, 8 - textPaint.ascent(), textPaint);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this);
        }
    }
}

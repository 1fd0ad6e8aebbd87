/*
 * Stand-in for the Google Maps API v1 class com.google.android.maps.ItemizedOverlay (no Maven
 * artifact exists): an overlay of items, each drawn with the default marker at its point.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the marker's bounds so that its bottom centre lies on the item's point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int w = Math.max(marker.getIntrinsicWidth(), 0);
        int h = Math.max(marker.getIntrinsicHeight(), 0);
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Re-reads the items through size() and createItem(int). */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    @Override
    void draw(Canvas canvas, MapView mapView) {
        for (Item item : items) {
            Point p = mapView.toPixels(item.getPoint());
            canvas.save();
            canvas.translate(p.x, p.y);
            defaultMarker.draw(canvas);
            canvas.restore();
        }
    }
}

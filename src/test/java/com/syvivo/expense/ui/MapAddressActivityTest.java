/*
 * Opens the map picker from the mileage editor's start address and types and searches a place so
 * the map centres on it. It then pans the map and checks that the address of the new centre fills
 * the field and goes back to the editor on Back. GeocoderShadow answers both the forward and the
 * reverse lookups from the places the test adds.
 */
package com.syvivo.expense.ui;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.maps.MapView;
import com.syvivo.expense.GeocoderShadow;
import com.syvivo.expense.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The map picker as the mileage editor opens it for an address field, on the Google Maps stand-in
 * with the platform Geocoder answering from the test's places.
 */
@Config(shadows = GeocoderShadow.class)
public class MapAddressActivityTest extends EditorTestCase {

    /**
     * The request code the mileage editor uses when it starts the map picker.
     */
    private static final int MAP_REQUEST = 2;

    @Test
    public void typedAddressCentresTheMapAndPanningPicksTheAddressThatGoesBackToTheEditor() throws Exception {
        // GPS is off, so the address comes only from the typed place and the pan.
        signedIn().setUseGPS(false).save();
        GeocoderShadow.addPlace("Alexanderplatz", 52.5219, 13.4132, "Alexanderplatz 1", "10178", "Berlin");
        GeocoderShadow.addPlace("Rotes Rathaus", 52.5219, 13.4182, "Rathausstrasse 15", "10178", "Berlin");
        final MileageEditorActivity editor = follow(openList(1), MileageEditorActivity.class, 2);

        editor.findViewById(R.id.from_address).performClick();
        final MapAddressActivity map = follow(editor, MapAddressActivity.class, MAP_REQUEST);
        assertEquals(editor.getString(R.string.address_label_with_instructions), map.getTitle().toString());
        final EditText address = map.findViewById(R.id.editAddress);
        final MapView mapView = map.findViewById(R.id.mapview);

        address.setText("Alexanderplatz");
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits until the centre's latitude is non-zero, which happens once the search result has
        // moved the map.
        waitFor("the map to centre", () -> mapView.getMapCenter().getLatitudeE6() != 0);
        assertEquals(52.5219, mapView.getMapCenter().getLatitudeE6() / 1E6, 1E-5);
        assertEquals(13.4132, mapView.getMapCenter().getLongitudeE6() / 1E6, 1E-5);
        // One overlay, the marker of the found place. After the pan there is still one, so the
        // marker is moved, not added.
        assertEquals(1, mapView.getOverlays().size());

        // 932 pixels to the left at zoom 18 is 0.005° east
        final long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, 300, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 68, 300, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 68, 300, 0));
        // 13.4132 plus 0.005 gives 13.4182, the longitude of the second place, so the reverse
        // lookup of the new centre returns that place.
        waitFor("the address of the new centre", () -> address.getText().toString().startsWith("Rathaus"));
        assertEquals("Rathausstrasse 15, Berlin, Berlin, 10178", address.getText().toString());
        assertEquals(1, mapView.getOverlays().size());

        map.onBackPressed();
        finishInto(map, editor);
        assertEquals("Rathausstrasse 15, Berlin, Berlin, 10178", text(editor, R.id.from_address));
    }
}

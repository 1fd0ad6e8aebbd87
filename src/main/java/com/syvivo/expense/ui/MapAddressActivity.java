/*
 * Lets the user place an address on a map and returns the edited address to the caller. The
 * address from the launching intent is geocoded on a background thread, and a handler recenters
 * and zooms the map there; submitting the text field repeats this. Lifting a finger from the map
 * drops the single marker at the new center and reverse-geocodes it on another thread, whose
 * handler writes the found address into the text field. Worker threads only post Messages, with
 * what set to 1 on success and 0 otherwise, so view changes happen in handlers on the main thread.
 * Back returns the current text in the original extras bundle.
 */
package com.syvivo.expense.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.syvivo.expense.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapAddressActivity extends MapActivity {

    static final String TITLE = "title";
    static final String ADDRESS = "address";
    protected static final String LATITUDE = "latitude";
    protected static final String LONGITUDE = "longitude";

    private Bundle intentExtrasBundle;	
    private MapView mapView;
    private EditText addressEditText;
    private List<Overlay> mapOverlays;
    private Drawable drawable;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_address_activity);
        
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        
        addressEditText = (EditText) findViewById(R.id.editAddress);

        intentExtrasBundle = getIntent().getExtras();
        // The caller must supply the ADDRESS extra; a missing one makes trim() throw here.
        String address = intentExtrasBundle.getString(ADDRESS).trim();
        addressEditText.setText(address);
        setTitle(intentExtrasBundle.getString(TITLE));
        
        addressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
		        	actionId == EditorInfo.IME_ACTION_DONE  ||
		            (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
		            event.getKeyCode() == KeyEvent.KEYCODE_ENTER))  {
	                // Shift+Enter is left to the text field. event is null for plain IME actions,
	                // and those are always handled.
	                if (event == null || !event.isShiftPressed()) {
	                    handled = true;
	                    PutMarkerAtAddress(addressEditText.getText().toString());
	                }
		        }
		        return handled;
		    }
		});

        // Overlays and the marker drawable must be set before the first PutMarkerAtAddress call,
        // since both its handler and the blank-address path use them.
        mapOverlays = mapView.getOverlays();
        drawable = this.getResources().getDrawable(R.drawable.map_marker);
        PutMarkerAtAddress(address);
    }

    private void PutMarkerAtAddress(String input) {
        String addr = input.trim();
        // A blank address skips geocoding and just marks the current map center.
        if (addr.length() < 1) {
        	putMarkerAtMiddleOfMap();
        } else {
        	geoCodeAddress(addr, new AddressTextChangedHandler());
        }
	}
    
	protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
	public void onBackPressed() {
		String address = addressEditText.getText().toString().trim();
		// Reuses the incoming extras so the title and any other extras go back alongside the
		// updated address.
		intentExtrasBundle.putString(ADDRESS, address);
		
		final Intent mIntent = new Intent();
		mIntent.putExtras(intentExtrasBundle);
		setResult(RESULT_OK, mIntent);
		super.onBackPressed();
	}

    private class OverlayMarker extends ItemizedOverlay<OverlayItem> {
        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

        public OverlayMarker(Drawable defaultMarker) {
            // boundCenterBottom anchors the marker image so its bottom middle sits on the point.
            super(boundCenterBottom(defaultMarker));
        }

        @Override
        protected OverlayItem createItem(int i) {
            return mOverlays.get(i);
        }

        @Override
        public int size() {
            return mOverlays.size();
        }

        public void addOverlay(OverlayItem overlay) {
            mOverlays.add(overlay);
            // populate() must follow each add so the overlay reads size() and createItem() again.
            populate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {

            try	{
	            // Action code 1 is MotionEvent.ACTION_UP, so this runs once per gesture, after a
	            // pan ends.
	            if (event.getAction() == 1) {
	            	putMarkerAtMiddleOfMap();
                	getMapAddress(mapView, new MapMovedHandler());
	            }
            } catch(Exception e) {
            		e.printStackTrace();
            }

            // Returning false lets the map go on handling the touch for panning and zooming.
            return false;
        }
    }

    private void putMarkerAtMiddleOfMap() {
    	// Clearing every overlay first keeps at most one marker on the map.
    	mapOverlays.clear();
    	OverlayMarker overlaymarker = new OverlayMarker(drawable);
    	OverlayItem overlayitem =
    			new OverlayItem(mapView.getMapCenter(), "", "");
    	overlaymarker.addOverlay(overlayitem);
    	mapOverlays.add(overlaymarker);
    }

    private class MapMovedHandler extends Handler {
    	@Override
        public void handleMessage(Message message) {
            // A failed lookup leaves the text field as it was.
            if (message.what == 1) {
            	addressEditText.setText(message.getData().getString("address"));
            }
        }
    }

    private class AddressTextChangedHandler extends Handler {
    	@Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
            	GeoPoint point =
                		new GeoPoint(message.getData().getInt("latitude"),
                		message.getData().getInt("longitude"));
            	MapController mapController = mapView.getController();
            	// Zooms to level 18 and centers on the geocoded point.
            	mapController.setZoom(18);
            	mapController.setCenter(point);
            }
        	// Runs on failure too, so the marker still moves to wherever the map is centered.
        	putMarkerAtMiddleOfMap();
        }
    }

    // reverse-geocodes the map center on a background thread and reports the address to the handler
    public void getMapAddress(final MapView mapView, final Handler handler) {
    	Thread thread = new Thread() {
    	@Override
    	public void run() {

    	  String result = null;
    	  boolean resultFound = false;
    	  
		  try {
			  Geocoder mylocation = new Geocoder(getApplicationContext(), Locale.getDefault());
			  // E6 values are converted back to degrees, e.g. 37422000 / 1E6 gives 37.422. Only
			  // one result is requested.
			  List<Address> addresses = mylocation.getFromLocation(
					  mapView.getMapCenter().getLatitudeE6() / 1E6f,  
					  mapView.getMapCenter().getLongitudeE6() / 1E6f, 1);
	
			  if (addresses != null && addresses.size() > 0) {
				  Address address = addresses.get(0);
				  StringBuilder sb = new StringBuilder();
	              // Null address parts are skipped.
	              String[] parts = { address.getAddressLine(0), address.getLocality(),
	                      address.getAdminArea(), address.getPostalCode() };
	              for (String part : parts) {
	                  if (part != null) {
	                      // Separators go only between present parts, e.g. an address line and a
	                      // locality give "1 Main St, Springfield".
	                      if (sb.length() > 0) {
	                          sb.append(", ");
	                      }
	                      sb.append(part);
	                  }
	              }
				  resultFound = true;
				  result = sb.toString();
			  }
		  } catch (IOException e) {
		  } finally {
		      // Sent from finally so the handler gets a reply after an IOException too.
		      Message message = Message.obtain();
		      message.setTarget(handler);
		      // resultFound is checked first so a null result is never dereferenced; an empty
		      // string also reports failure.
		      if (!resultFound || result.length() == 0) {
		        message.what = 0;
		      } else {
		        message.what = 1;
		        Bundle bundle = new Bundle();
		        bundle.putString("address", result);
		        message.setData(bundle);
		      }
		      message.sendToTarget();
		  }
    	}
    	};
    	thread.start();
    }


	// geocodes the address on a background thread and reports its coordinates (E6) to the handler
	public void geoCodeAddress(final String searchAddress, final Handler handler) {
        Thread thread = new Thread() {
        @Override
        public void run() {
            Message message = Message.obtain();
            message.setTarget(handler);
            // Preset to failure so any path that skips the success branch reports 0.
            message.what = 0;

            try {
            	Geocoder geoCoder = new Geocoder(getApplicationContext(), Locale.getDefault());
            	List<Address> geoResults = geoCoder.getFromLocationName(searchAddress, 1);
                if (geoResults != null && geoResults.size() > 0) {
                    Address addr = geoResults.get(0);
                    // Degrees are scaled to E6 integers with truncation, so 37.4220005 becomes
                    // 37422000.
                    int latitude = (int) (addr.getLatitude() * 1E6);
                    int longitude = (int) (addr.getLongitude() * 1E6);
                    Bundle bundle = new Bundle();
                    bundle.putInt("latitude", latitude);
                    bundle.putInt("longitude", longitude);
                    message.setData(bundle);
                    message.what = 1;
                }
            } catch (IOException e) {
            } finally {
                message.sendToTarget();
            }
        }
        };
        thread.start();
    }
}

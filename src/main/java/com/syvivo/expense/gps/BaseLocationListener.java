/*
 * Shared handling for location provider callbacks: each new fix is written into a GPSCoordinates
 * object that a subclass-supplied Helper reads, stores and guards with a lock, while status and
 * provider callbacks are only logged. Subclasses assign helper in their constructor; while it is
 * null, fixes are dropped.
 */
package com.syvivo.expense.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.syvivo.expense.ExpenseApplication;
import com.syvivo.expense.R;

public abstract class BaseLocationListener implements LocationListener {
	private static final String AVAILABLE = "AVAILABLE";
	private static final String OUT_OF_SERVICE = "OUT_OF_SERVICE";
	private static final String TEMPORARILY_UNAVAILABLE = "TEMPORARILY_UNAVAILABLE";
	
    /**
     * App name plus the runtime subclass name, so GPS and network listeners log under separate
     * tags.
     */
    private String tag;

    protected ExpenseApplication app;
    protected Helper     helper;
    
    public BaseLocationListener(Context context) {
    	tag = new StringBuilder(context.getString(R.string.app_name))
    	         .append(": ").append(getClass().getSimpleName())
    	         .toString();
        logInfo("constructor");
        
    	app = (ExpenseApplication)context.getApplicationContext();
    }
    
    @Override
    public void onLocationChanged(Location location) {
    	logInfo("onLocationChanged: entered");
    	
    	if(location != null) {
    		if (helper == null) {
        		logInfo("onLocationChanged: WARNING: can not process new location, because Helper is not set.");
    			return;
    		}
    		
        	double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            // The device clock at delivery, not the fix's own time; GPSCoordinates.isValid
            // measures age from this value.
            long takenAt = System.currentTimeMillis();
            
            GPSCoordinates coordinates;
            // Under the Helper's lock, the first fix creates and stores a new object; later fixes
            // overwrite the stored object in place, so holders of that reference see new values,
            // and readers locking the same object never see latitude, longitude and time from
            // different fixes.
            synchronized (helper.getCoordinatesLock()) {
	            coordinates = helper.getCoordinates();            
	        	if (coordinates == null) {
	        		coordinates = new GPSCoordinates(latitude, longitude, takenAt);
	        		helper.setCoordinates(coordinates);
	        	}
	        	else {
	        		coordinates.setLatitude(latitude);
	        		coordinates.setLongitude(longitude);
	        		coordinates.setTakenAt(takenAt);
	        	}
            }
        	
        	log("onLocationChanged: coordinates = " + coordinates);
    	}
    	else {
        	log("onLocationChanged: location param is null, doing nothing");
    	}
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    	logInfo("onStatusChanged: entered");
    	
        // Any status other than the two named ones, including AVAILABLE itself, is logged as
        // AVAILABLE.
        String str = AVAILABLE;
        if(status == LocationProvider.OUT_OF_SERVICE) {
        	str = OUT_OF_SERVICE;
        } else if(status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
        	str = TEMPORARILY_UNAVAILABLE;
        }
        
    	log("onStatusChanged: " + provider + " location provider is " + str);    	
    }

    @Override
    public void onProviderEnabled(String provider) {
    	logInfo("onProviderEnabled: " + provider + " location provider enabled");
    }
    
    @Override
    public void onProviderDisabled(String provider) {
    	logInfo("onProviderDisabled: " + provider + " location provider disabled");
    }
    
    protected void logInfo(String msg) {
    	Log.i(tag, msg);
    }
    
    protected void log(String msg) {
    	Log.d(tag, msg);
    }

    /**
     * Lets the shared update code target different stored coordinates: getCoordinates may return
     * null before the first fix, and getCoordinatesLock must return the object that readers of
     * those coordinates synchronize on.
     */
    protected interface Helper {
    	GPSCoordinates getCoordinates();
    	
    	void setCoordinates(GPSCoordinates coordinates);
    	
    	Object getCoordinatesLock();
    }
}

/*
 * Logs the GPS engine's start, stop and first fix through the GpsStatus callback that GPSLocator
 * registers; other events are ignored and nothing is stored. On first fix, passing null to
 * getGpsStatus makes LocationManager return a new status object, whose time to first fix in
 * milliseconds is rounded to whole seconds: 12,400 ms logs 12 secs and 12,500 ms logs 13.
 */
package com.syvivo.expense.gps;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.util.Log;

import com.syvivo.expense.R;

public class GpsStatusListener implements GpsStatus.Listener {
    private String tag;
    private LocationManager locationManager;

    public GpsStatusListener(Context context, LocationManager locationManager) {
    	tag = new StringBuilder(context.getString(R.string.app_name))
    	         .append(": ").append(getClass().getSimpleName())
    	         .toString();
        logInfo("constructor");
        
        this.locationManager = locationManager;
    }

    @Override
    public void onGpsStatusChanged(int event) {
    	switch (event) {
	        case GpsStatus.GPS_EVENT_FIRST_FIX:
	        	GpsStatus gpsStatus = locationManager.getGpsStatus(null);
	        	
	            logInfo (
	                "onGpsStatusChanged: GPS system has received its first fix since starting (" +
	                Math.round(gpsStatus.getTimeToFirstFix() / 1000f) +
	                " secs)");
	            break;
	            
	        case GpsStatus.GPS_EVENT_STARTED:
	            logInfo("onGpsStatusChanged: GPS system has started");
	            break;
	            
	        case GpsStatus.GPS_EVENT_STOPPED:
	            logInfo("onGpsStatusChanged: GPS system has stopped");
	            break;
    	}     
    }
    
    private void logInfo(String msg) {
    	Log.i(tag, msg);
    }    
}

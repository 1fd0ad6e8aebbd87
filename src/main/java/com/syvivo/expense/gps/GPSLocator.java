/*
 * Process-wide singleton that registers the GPS and network location listeners with
 * LocationManager and removes them again. startListening and stopListening are synchronized and
 * guarded by one flag per provider, so repeated calls do nothing and each provider is started or
 * stopped once. A provider missing from the device is skipped but still marked as listened to.
 * Updates are requested every 5 seconds with no minimum distance, and the listeners write fixes
 * into the application's main and fallback coordinates.
 */
package com.syvivo.expense.gps;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.syvivo.expense.R;

import java.util.List;

public class GPSLocator {
    /**
     * Minimum interval between updates in milliseconds, passed as minTime.
     */
    private static final int LOCATION_LISTENER_MIN_TIME = 5000;
    private static final int LOCATION_LISTENER_MIN_DISTANCE = 0;

    private String tag;
    
    private LocationManager locationManager;
    private GPSLocationListener gpsLocationListener;
    private NetworkLocationListener networkLocationListener;
    private GpsStatusListener gpsStatusListener;

    private boolean listeningGPS;
    private boolean listeningNetwork;
    
    /**
     * Created by the first getInstance call with that call's context; contexts passed later are
     * ignored.
     */
    private static GPSLocator instance;

    public static synchronized GPSLocator getInstance(Context context) {
        if (instance == null) {
            instance = new GPSLocator(context);
        }

        return instance;
    }

    private GPSLocator(Context context) {
        tag = new StringBuilder(context.getString(R.string.app_name))
                .append(": ")
                .append(getClass().getSimpleName())
                .toString();
        logInfo("constructor");

        locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        gpsLocationListener = new GPSLocationListener(context);
        networkLocationListener = new NetworkLocationListener(context);
        gpsStatusListener = new GpsStatusListener(context, locationManager);
    }
    
    /**
     * True when at least one of GPS and network is both listed by LocationManager and switched on.
     */
    public boolean isAnyProviderEnabledOnDevice() {
        return (isProviderSupported(LocationManager.GPS_PROVIDER) && 
        	    isProviderEnabled(LocationManager.GPS_PROVIDER)) ||
               (isProviderSupported(LocationManager.NETWORK_PROVIDER) &&
            	isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public synchronized void startListening() {
    	logInfo("startListening: going to register for location updates..");
    	
    	// Returns only when both flags are set; otherwise only the provider not yet started is
    	// started below.
    	if (listeningGPS && listeningNetwork) {
    		log("startListening: we are listening ALREADY, so doing nothing..");
    		return;
    	}
    	
    	if (!listeningGPS) {
        	// The status listener is added whenever GPS listening starts, whether or not GPS is
        	// supported; stopListening removes it together with the GPS updates. Above API 30 the
        	// GpsStatus API throws; the listener only logs, so location updates go on without it.
        	try {
        		locationManager.addGpsStatusListener(gpsStatusListener);
        	} catch (UnsupportedOperationException e) {
        		log("startListening: no GpsStatus listener: " + e.getMessage());
        	}
            
            boolean isProviderSupported = isProviderSupported(LocationManager.GPS_PROVIDER);
            log("startListening: GPS_PROVIDER supported = " + isProviderSupported);
            
            if(isProviderSupported) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
                		                               LOCATION_LISTENER_MIN_TIME, 
                		                               LOCATION_LISTENER_MIN_DISTANCE, 
                		                               gpsLocationListener);
            }
            
            // Set even when GPS is not supported, so later calls do not retry the request and
            // stopListening still runs the removal.
            listeningGPS = true;
    	}

    	if (!listeningNetwork) {
    		boolean isProviderSupported = isProviderSupported(LocationManager.NETWORK_PROVIDER);
            log("startListening: NETWORK_PROVIDER supported = " + isProviderSupported);
            
            if(isProviderSupported) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
                		                               LOCATION_LISTENER_MIN_TIME, 
                		                               LOCATION_LISTENER_MIN_DISTANCE, 
                		                               networkLocationListener);
            }

            listeningNetwork = true;	    		
    	}
    }

    public synchronized void stopListening() {
    	logInfo("stopListening: removing location listener..");
        
    	if (!listeningGPS && !listeningNetwork) {
    		log("stopListening: we are NOT listening, so doing nothing..");
    		return;
    	}
    	
    	if (listeningGPS) {
	        locationManager.removeUpdates(gpsLocationListener);
	        try {
	        	locationManager.removeGpsStatusListener(gpsStatusListener);
	        } catch (UnsupportedOperationException e) {
	        	log("stopListening: no GpsStatus listener: " + e.getMessage());
	        }
	        
	        // Each flag is cleared after its removal so a later startListening registers that
	        // provider again.
	        listeningGPS = false;
	        log("stopListening: removed GPS location/status listeners");
    	}

        if (listeningNetwork) {
            locationManager.removeUpdates(networkLocationListener);

            listeningNetwork = false;
            log("stopListening: removed NETWORK location listener");
        }
    }

    public synchronized boolean isListening() {
        return listeningGPS || listeningNetwork;
    }

    /**
     * Any failure while listing providers reports the provider as unsupported; a match needs exact
     * string equality.
     */
    public boolean isProviderSupported(String provider) {
    	boolean b = false;
    	List<String> providers;
        try {
            providers = locationManager.getAllProviders();
        }
        catch(Throwable ignored) {
            return b;
        }

        for(String p : providers) {
            if(provider.equals(p)) {
                b = true;
                log("isProviderSupported: return true");
                break;
            }
        }

        return b;
    }

    /**
     * Any exception from LocationManager is reported as a disabled provider.
     */
    public boolean isProviderEnabled(String provider){
    	boolean b = false;
    	
        try {
            b = locationManager.isProviderEnabled(provider);
        } catch(Exception ignored) {}
        
        return b;
    }
    
    private void logInfo(String msg) {
    	Log.i(tag, msg);
    }
    
    private void log(String msg) {
    	Log.d(tag, msg);
    }    
}

/*
 * Location listener for the network provider that stores each fix in the application's fallback
 * coordinates, kept apart from the GPS provider's main coordinates and synchronized on the
 * fallback lock.
 */
package com.syvivo.expense.gps;

import android.content.Context;

public class NetworkLocationListener extends BaseLocationListener {
    public NetworkLocationListener(Context context) {
        super(context);
        
        helper = new Helper() {
    		@Override
    		public GPSCoordinates getCoordinates() {
    			return app.getFallbackCoordinates();
    		}
    		
    		@Override
    		public void setCoordinates(GPSCoordinates coordinates) {
    			app.setFallbackCoordinates(coordinates);
    		}
    		
    		@Override
    		public Object getCoordinatesLock() {
    			return app.getFallbackCoordinatesLock();
    		}};
    }
}

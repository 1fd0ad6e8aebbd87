/*
 * Location listener for the GPS provider that stores each fix in the application's main
 * coordinates, synchronizing on the application's main-coordinates lock.
 */
package com.syvivo.expense.gps;

import android.content.Context;

public class GPSLocationListener extends BaseLocationListener {
    public GPSLocationListener(Context context) {
    	super(context);
    	
    	helper = new Helper() {
    		@Override
    		public GPSCoordinates getCoordinates() {
    			return app.getMainCoordinates();
    		}
    		
    		@Override
    		public void setCoordinates(GPSCoordinates coordinates) {
    			app.setMainCoordinates(coordinates);
    		}
    		
    		@Override
    		public Object getCoordinatesLock() {
    			return app.getMainCoordinatesLock();
    		}
    	};
    }
}

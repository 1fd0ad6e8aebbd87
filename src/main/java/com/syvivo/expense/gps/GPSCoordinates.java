/*
 * Holds one latitude/longitude pair with the time it was taken, and converts it to a
 * semicolon-separated options string and to URL query parameters. isValid treats coordinates older
 * than one minute as outdated. The string constructor parses what toOptionsStr writes, and input
 * without a time is marked as already outdated.
 */
package com.syvivo.expense.gps;

import android.text.TextUtils;

public class GPSCoordinates {
	/**
	 * Maximum age in milliseconds that isValid still accepts.
	 */
	private static final long OUTDATED_FILTER_DELAY = 60000; //1min = 60000ms

	private static final String LATITUDE = "lat";
	private static final String LONGITUDE = "lon";
	private static final String TAKEN_AT = "takenAt";
	 
	/**
	 * Used for building URL parameters
	 */
	private static final String LATITUDE_URL_PARAM = "Latitude";
	private static final String LONGITUDE_URL_PARAM = "Longitude";
	
	private static final String OPTIONS_STR_DELIMITER = ";";

	private double latitude;
	private double longitude;
	private long   takenAt;
	
	public GPSCoordinates(double latitude, double longitude, long takenAt) {
		this.latitude  = latitude;
		this.longitude = longitude;
		this.takenAt   = takenAt;
	}
	
	/**
     * @param optionsStr - "[lat];[lon]" or
	 *   					"[lat];[lon];[takenAt]"
     */
	public GPSCoordinates(String optionsStr) {
		// Rejects empty input, input without ";" (indexOf gives -1) or starting with it (0), and
		// any token count other than two or three; non-numeric tokens make the parse calls throw
		// NumberFormatException, itself an IllegalArgumentException. For example "48.1;11.5;1000"
		// gives takenAt 1000.
		if (TextUtils.isEmpty(optionsStr)) {
			throw new IllegalArgumentException();
		}
		
		int pos = optionsStr.indexOf(OPTIONS_STR_DELIMITER);
		if (pos <= 0) {
			throw new IllegalArgumentException();
		}
		
		String[] tokens = TextUtils.split(optionsStr, OPTIONS_STR_DELIMITER);
		
		//optionsStr is NOT what is expected
		if (tokens.length != 2 && tokens.length != 3) {
			throw new IllegalArgumentException();
		}

		// For example, with the clock at 1,000,000 takenAt becomes 939,999, so the age is already
		// 60,001 and isValid returns false until takenAt is updated.
		if (tokens.length == 2) {
			//no timestamp => gps coordinates are set to 'outdated',
			//i.e. takenAt = currentTime - OUTDATED_FILTER_DELAY - 1
			takenAt = System.currentTimeMillis() - OUTDATED_FILTER_DELAY - 1;
		}
		else { // tokens.length == 3
			takenAt = Long.parseLong(tokens[2]);
		}
		
		//now read latitude and longitude
		latitude = Double.parseDouble(tokens[0]);
		longitude = Double.parseDouble(tokens[1]);
	}
	
	/**
	 * True while the age is at most 60,000 ms: taken at 10,000, it is valid through 70,000 and not
	 * at 70,001; a takenAt in the future gives a negative age and counts as valid.
	 */
	public boolean isValid() {
		long now = System.currentTimeMillis(); 
		
		return (now - takenAt <= OUTDATED_FILTER_DELAY);
	}

	public double getLongitude() {
		return longitude;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public String getLatitudeStr() {
		return String.valueOf(latitude);
	}
	
	public void setTakenAt(long takenAt) {
		this.takenAt = takenAt;
	}
	
	public long getTakenAt() {
		return takenAt;
	}

	public String getLongitudeStr() {
		return String.valueOf(longitude);
	}

    /**
     * Leaves out takenAt and adds no leading "?" or "&".
     */
    public String toUrlParams() {
    	return LATITUDE_URL_PARAM + "=" + getLatitudeStr() + "&" +
               LONGITUDE_URL_PARAM + "=" + getLongitudeStr();  
    }

	/**
	 * Writes all three tokens, so the string constructor reads it back with the original takenAt.
	 */
	public String toOptionsStr() {
		return new StringBuilder(getLatitudeStr())
					   .append(OPTIONS_STR_DELIMITER)
					   .append(getLongitudeStr())
					   .append(OPTIONS_STR_DELIMITER)
					   .append(takenAt)
					   .toString();
	}
    
	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}
		
		if (this == object) {
			return true;
		}
		
		if (! (object instanceof GPSCoordinates) ) {
			return false;
		}
		
		GPSCoordinates that = (GPSCoordinates) object;
		
		// Doubles are compared with ==, so NaN coordinates never match and 0.0 equals -0.0.
		return (that.getLatitude() == latitude && that.getLongitude() == longitude && 
				that.getTakenAt() == takenAt);
	}
	
	@Override
	public Object clone() {
		// Returns a new object, so the copy keeps its values when the original is later updated
		// through its setters.
		return new GPSCoordinates(latitude, longitude, takenAt);
	}
	
	@Override
	public String toString() {
		return new StringBuilder("GPSCoordinates {")
		   		   	      .append(LATITUDE)
		   		   	      .append(": ")
		   		   	      .append(getLatitudeStr())
		   		   	      .append(", ")
		   		   	      .append(LONGITUDE)
		   		   	      .append(": ")
		   		   	      .append(getLongitudeStr())
                          .append(", ")
                          .append(TAKEN_AT)
                          .append(": ")
                          .append(takenAt)
		   		   	      .append("}")
		   		   	      .toString();
	}
}

package com.zenrevia.model;

public class DataSource {
	public static final int ACC_DATA_SOURCE = 0; 	// Accelerometer
	public static final int EXT_GPS_DATA_SOURCE = 1; // External GPS
	public static final int INT_GPS_DATA_SOURCE = 2; // Internal GPS
	/**
	 * Sector smoothing runs only for values up to 4, so these numbers are ordered on purpose.
	 */
	public static final int OBD_DATA_SOURCE = 4; // OBD
}

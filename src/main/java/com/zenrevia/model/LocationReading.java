/*
 * A plain holder for one timestamped reading: position, GPS speed, accuracy and OBD rpm.
 */
package com.zenrevia.model;

public class LocationReading {

    public long timestamp;
    public float accuracy;
    public int obdRpm;
    public float gpsSpeed;
    public double longitude;
    public double latitude;
    public double altitude;
	
}

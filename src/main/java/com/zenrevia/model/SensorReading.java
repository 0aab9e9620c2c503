/*
 * Holds one sensor sample: an array of axis values, its timestamp and the GPS speed.
 */
package com.zenrevia.model;

public class SensorReading {
	public static final int AXIS_YZ = 1;
	public static final int AXIS_XY = 2;
	public static final int AXIS_XZ = 3;
	public float[] values;
	public long timestamp;
	public float gpsSpeed;
	
	public SensorReading(float[] v, long t, float s) {
		values = v;
		timestamp = t;
		gpsSpeed = s;
	}
	
	@Override
	public String toString() {
		// Needs at least three values; they print at width 10 with two decimals, followed by the
		// raw timestamp, all separated by semicolons.
		return String.format("%10.2f;%10.2f;%10.2f;%d", values[0], values[1], values[2], timestamp);
	}	
}

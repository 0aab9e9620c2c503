/*
 * A plain holder pairing a distance, a speed and a time value.
 */
package com.zenrevia.model;

public class DistanceResults {
	public double distance;
	public double speed;
	public long time;
}

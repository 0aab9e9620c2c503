package com.zenrevia.model;

/**
 * A point of a car run: time, distance, speed and acceleration.
 */
public class CarPoint {
	public double time;
	public double distance;
	public double speed;
	public double acceleration;	
	
	public CarPoint(double time, double distance, double speed, double acceleration) {
		this.time = time;
		this.distance = distance;
		this.speed = speed;
		this.acceleration = acceleration;
	}
	
	public CarPoint()
	{
	}
	
	/**
	 * This overloads rather than overrides Object.equals. Collections still compare by identity,
	 * and the doubles must match exactly.
	 */
	public boolean equals(CarPoint p) {
		return (time == p.time &&
			distance == p.distance &&
			speed == p.speed &&
			acceleration == p.acceleration);	
	}
}

/*
 * Holds one time slice of a car run: begin and end timestamps, speeds, distances and acceleration,
 * in m/s and ms. Each of the two main constructors takes one kind of input and derives the rest.
 * The first starts from an acceleration and the second from begin and end speeds. Chained samples
 * pass the previous sample's endDistance and endSpeed as the next sample's begin values. The copy
 * constructor copies each field, sharing the acceleration vector reference.
 */
package com.zenrevia.model;

import com.zenrevia.logic.common.Vector;

/*
 * Speeds are in m/s, times in ms
 */
public class CarAccelerationSample {
	public long		beginTimeStamp;
	public long		endTimeStamp;
	public int		sampleTimeSpan;  	// ms
	public double	beginSpeed;
	public double	endSpeed;
	public double	speedChange;
	public double	beginDistance;
	public double	endDistance;
	public double	travelledDistance;
	public double	averageSpeed;
	public double	carAcceleration;	// m/s^2
	
	public Vector	accelerationVector;
	public int		rpm;
	public double	power;
	public double	torque;
	
	public CarAccelerationSample(double	carAcceleration, long	beginTimeStamp, int	sampleTimeSpan, double beginDistance, double beginSpeed) {
		this.carAcceleration	= carAcceleration;
		this.beginTimeStamp		= beginTimeStamp;
		this.sampleTimeSpan		= sampleTimeSpan;
		endTimeStamp			= beginTimeStamp + sampleTimeSpan;
		
		this.beginSpeed			= beginSpeed;
		// The span is converted from ms to s. For example, 2 m/s² over 500 ms gives a change of
		// 1.0 m/s, so a begin speed of 10 gives an end speed of 11.
		speedChange				= carAcceleration * sampleTimeSpan / 1000;
		endSpeed				= speedChange + beginSpeed;

		this.beginDistance		= beginDistance;
		// This is the trapezoid rule on the two speeds. For example, (11 + 10) / 2 * 0.5 s = 5.25
		// m. The absolute value keeps the distance non-negative when the speeds are negative.
		travelledDistance		= Math.abs((endSpeed + beginSpeed) / 2 * sampleTimeSpan/1000);
		endDistance				= beginDistance + travelledDistance;
		
		averageSpeed			= (endSpeed + beginSpeed) / 2;
	}
	
	public CarAccelerationSample(long beginTimeStamp, int sampleTimeSpan, double beginDistance, double beginSpeed, double endSpeed) {
		this.beginTimeStamp		= beginTimeStamp;
		this.sampleTimeSpan		= sampleTimeSpan;
		endTimeStamp			= beginTimeStamp + sampleTimeSpan;
		
		this.beginSpeed			= beginSpeed;
		this.endSpeed			= endSpeed;
		speedChange				= endSpeed - beginSpeed;
		
		// A zero or negative span leaves carAcceleration at its default of 0 instead of dividing
		// by the span.
		if(sampleTimeSpan > 0) {
			carAcceleration = speedChange * 1000 / sampleTimeSpan;	
		}

		this.beginDistance		= beginDistance;
		travelledDistance		= Math.abs((endSpeed + beginSpeed) / 2 * sampleTimeSpan/1000);
		endDistance				= beginDistance + travelledDistance;
		
		averageSpeed			= (beginSpeed + endSpeed) / 2;
	}	
	
	// copy constructor
	public CarAccelerationSample(CarAccelerationSample s) {
		// The Vector reference is shared, so the copy and the source point to the same vector
		// object.
		accelerationVector = s.accelerationVector;
		averageSpeed = s.averageSpeed;
		beginDistance = s.beginDistance;
		beginSpeed = s.beginSpeed;
		beginTimeStamp = s.beginTimeStamp;
		carAcceleration = s.carAcceleration;
		endDistance = s.endDistance;
		endSpeed = s.endSpeed;
		endTimeStamp = s.endTimeStamp;
		power = s.power;
		rpm = s.rpm;
		torque = s.torque;
		sampleTimeSpan = s.sampleTimeSpan;
		speedChange = s.speedChange;
		travelledDistance = s.travelledDistance;
	}
	
	
	public String getAsString() {
		return String.format("Begin timestamp %d Car acceleration %10.2f Sample time %d Speed %10.2f m/s", beginTimeStamp, carAcceleration, sampleTimeSpan, beginSpeed );
	}
	
	/**
	 * Measures from the earlier sample's begin to the later one's end. For example, if this begins
	 * at 1000 and the other spans 1500 to 2000, the result is 1000. Equal begin times take the
	 * else branch.
	 */
	public long GetTimeChange(CarAccelerationSample sample) {
		if(sample.beginTimeStamp > beginTimeStamp) {
			return sample.endTimeStamp - beginTimeStamp;
		}
		else {
			return endTimeStamp - sample.beginTimeStamp;	
		}		
	}
	
	/**
	 * Uses the same ordering as GetTimeChange: the earlier sample's begin speed and the later
	 * sample's end speed.
	 */
	public double GetSpeedChange(CarAccelerationSample sample) {
		if(sample.beginTimeStamp > beginTimeStamp) {
			return sample.endSpeed - beginSpeed;
		}
		else {
			return endSpeed - sample.beginSpeed;	
		}		
	}
	
	public CarAccelerationSample AdjustSpeedChange(double speedAdjustment) {
		// Builds a new sample through the speed constructor, so the acceleration is recomputed
		// from the shifted end speed.
		return new CarAccelerationSample(beginTimeStamp, sampleTimeSpan, beginDistance, beginSpeed, endSpeed + speedAdjustment);
	}

	@Override
	public String toString() {
		// The comma is replaced so that locales with a decimal comma still print a dot.
		return String.format("%2.2f ", carAcceleration).replace(',', '.');
	}
}

/*
 * Derives drag-race style results from a sector's piecewise constant-acceleration samples. Within
 * a sample, speed varies linearly with time. Time and distance for a target speed are interpolated
 * in closed form. A target distance is reached by stepping forward in small increments.
 * GetTravelledDistanceTime and GetAccelerationTime scan a sector's samples in order, take a start
 * point and an end point, and return their difference. A separate group of methods converts drag
 * and kinetic-energy change into horsepower.
 */
package com.zenrevia.logic;

import com.zenrevia.model.CarAccelerationSample;
import com.zenrevia.model.DistanceResults;
import com.zenrevia.model.Sector;

public class PerformanceCalculator {

	public static final double RolloutStartDistance2Inch = 0.0508; // 2 inch
	private static double hpPerkW = 1.3404825737265416;
	private static double airDensity = 1.1803;
	/**
	 * 1 km/h expressed in m/s (1 / 3.6), the speed at which a run from standstill counts as
	 * started.
	 */
	private static final double MinSpeedToTriggerFromZero = 0.2777777777777778;
	/**
	 * Samples spanning at least this many milliseconds get the next-sample correction when
	 * locating the standstill trigger.
	 */
	private static final int LowRefreshRateMs = 800;

	/**
	 * Integrates forward from the sample's start until targetDistance is passed. Each step is
	 * sized so the car covers about 0.01 distance units: at speed 10, interval = 0.01 / 10 * 1000
	 * = 1 ms, distance grows by 10 * 1 / 1000 = 0.01. The result can overshoot the target by up to
	 * one step.
	 */
	protected static DistanceResults GetResultsForTargetDistance(
			CarAccelerationSample sample, double targetDistance) {

		// perform higher precision calculations
		double carAcceleration = (sample.speedChange * 1000d / sample.sampleTimeSpan);

		double err = 0.01;
		double distance = sample.beginDistance;
		double speed = sample.beginSpeed;
		double time = 0;
		double interval;

		// 1 cm interval - accurate enough
		while (distance < targetDistance) {

			if (speed != 0) {
				interval = err / speed * 1000;
			} else {
				// At zero speed the distance-based step would divide by zero, so a fixed 10 ms
				// step lets acceleration get the car moving.
				interval = 10;
			}

			// Negative speed would give a negative step and run time backwards; the absolute value
			// keeps time increasing.
			if (interval < 0)
				interval = -interval;

			distance += speed * interval / 1000;
			speed += carAcceleration * interval / 1000;
			time += interval;
		}

		DistanceResults res = new DistanceResults();
		res.time = sample.beginTimeStamp + (long) time;
		res.distance = distance;
		res.speed = speed;

		return res;
	}

	/**
	 * Linear interpolation: beginSpeed 0, speedChange 2, span 1000 ms, target 1 gives percent 0.5
	 * and beginTimeStamp + 500.
	 */
	protected static long GetTimeForTargetSpeed(CarAccelerationSample sample,
			double targetSpeed) {
		// time per speed is aways constant on one acceleration sample!
		double percent = (targetSpeed - sample.beginSpeed) / sample.speedChange;

		return sample.beginTimeStamp + (long) (sample.sampleTimeSpan * percent);
	}

	/**
	 * Returns distance times 1000 as a long, using average speed over the elapsed part:
	 * beginDistance 5, speeds 0 to target 1, speedChange 2, span 1000 ms gives 0.5 s * 0.5 = 0.25,
	 * so (5 + 0.25) * 1000 = 5250.
	 */
	protected static long GetDistanceForTargetSpeed(
			CarAccelerationSample sample, double targetSpeed) {

		double avgSpeed = (sample.beginSpeed + targetSpeed) / 2;
		double percent = (targetSpeed - sample.beginSpeed) / sample.speedChange;
		return (long) ((sample.beginDistance + sample.sampleTimeSpan * percent
				/ 1000 * avgSpeed) * 1000);
	}

	/*
	 * This function returns the results between the given distances with the
	 * given roll-out
	 */
	public static DistanceResults GetTravelledDistanceTime(double distance,
			double rollOut, Sector sector) {

		if (sector.count > 0) {

			CarAccelerationSample sample = sector.accelerationSamples[sector.count - 1];

			if (sample != null) {

				// Checking the last sample first rejects sectors that never reach the end point
				// before scanning.
				if (sample.endDistance > distance + rollOut) {

					DistanceResults startCondition = null;

					for (int i = 0; i < sector.count; i++) {
						sample = sector.accelerationSamples[i];
						// Only the first sample that passes the roll-out sets the start point;
						// later ones reuse it.
						if (startCondition == null
								&& sample.endDistance > rollOut) {
							startCondition = GetResultsForTargetDistance(
									sample, rollOut);
						}
						if (sample.endDistance >= distance + rollOut) {
							DistanceResults results = GetResultsForTargetDistance(
									sample, distance + rollOut);
							results.time -= startCondition.time;
							results.distance -= startCondition.distance;
							return results;

						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns {elapsed ms, distance * 1000} between two speeds, or {0, 0} when the sector doesn't
	 * cover the range. A beginSpeed of 0 is allowed below the sector minimum if the sector starts
	 * at or below the 1 km/h trigger.
	 */
	public static long[] GetAccelerationTime(double beginSpeed,
			double endSpeed, Sector sector) {

		if ((beginSpeed < sector.minSpeed && beginSpeed != 0)
				|| endSpeed > sector.maxSpeed) {
			return new long[] { 0, 0 };
		}

		if (beginSpeed == 0 && sector.minSpeed > MinSpeedToTriggerFromZero) {
			return new long[] { 0, 0 };
		}

		long times[] = new long[2]; // 0 - time, 1 - distance

		if (sector.count > 0 && sector.maxSpeed > endSpeed) {
			// when measuring from standstill the acceleration sequence is
			// triggered at 1 km/h, interpolated inside the sample that
			// crosses it
			for (int i = 0; i < sector.count; i++) {

				CarAccelerationSample sample = sector.accelerationSamples[i];

				if (sample == null)
					break;

				// special case for 0 km/h acceleration
				if (beginSpeed == 0) {

					// The times[0] == 0 test keeps only the first crossing of the trigger speed.
					if (sample.endSpeed >= MinSpeedToTriggerFromZero &&
						sample.beginSpeed < MinSpeedToTriggerFromZero
							&& times[0] == 0) {
						
						// With a slow refresh, the crossing sample is rebuilt using the next
						// sample's speed change, so the trigger point is placed from a tighter
						// rate estimate.
						if (sample.sampleTimeSpan >= LowRefreshRateMs && sector.count > i + 1) {
							// correct using the speed change of the next sample:
							CarAccelerationSample nextSample = sector.accelerationSamples[i + 1];
							CarAccelerationSample correctedSample = new CarAccelerationSample(
									sample.beginTimeStamp,
									sample.sampleTimeSpan,
									sample.beginDistance, 
									sample.endSpeed - nextSample.speedChange,
									sample.endSpeed);
							
							times[0] = GetTimeForTargetSpeed(correctedSample,
									MinSpeedToTriggerFromZero);
							times[1] = GetDistanceForTargetSpeed(correctedSample,
									MinSpeedToTriggerFromZero);
						} else {
							times[0] = GetTimeForTargetSpeed(sample,
									MinSpeedToTriggerFromZero);
							times[1] = GetDistanceForTargetSpeed(sample,
									MinSpeedToTriggerFromZero);
						}
					}

				} else {
					// this is the start of the acceleration sequence
					if (sample.beginSpeed <= beginSpeed
							&& sample.endSpeed > beginSpeed) {
						times[0] = GetTimeForTargetSpeed(sample, beginSpeed);
						times[1] = GetDistanceForTargetSpeed(sample, beginSpeed);
					}
				}
				// end of the sequence
				if (sample.endSpeed > endSpeed
						&& sample.beginSpeed <= endSpeed) {
					// times holds the start values here, so subtracting turns them into elapsed
					// time and distance.
					times[0] = GetTimeForTargetSpeed(sample, endSpeed)
							- times[0];
					times[1] = GetDistanceForTargetSpeed(sample, endSpeed)
							- times[1];

					return times;
				}

			}

		}

		return new long[] { 0, 0 };
	}

	/**
	 * Drag power 0.5 * density * Cx * A * v^3 in watts, then kW, then hp: v 30, Cx 0.3, A 2 gives
	 * about 9560 W, 9.56 kW, 12.8 hp.
	 */
	public static double GetAerodynamicPowerLoss(double targetSpeed,
			double carCx, double carFrontArea) {
		// Fcwa = 0.5 * v2 * r * Cd * A
		return airDensity * carCx * targetSpeed * targetSpeed * targetSpeed
				* carFrontArea / 2.0 * hpPerkW * 0.001;
	}

	// P = 0.5 * (m * (v1 - v0)) / t * (v1 + v0)
	public static double GetNetPower(int carMass, double beginSpeed,
			double carAcceleration, double sampleTimeSpan) {

		double endSpeed = beginSpeed + carAcceleration * sampleTimeSpan;

		// Kinetic-energy change per second: mass 1000, speeds 10 to 12 over 1 s gives 1000 / 2 *
		// 44 = 22000 W, about 29.5 hp.
		return ((double) carMass) / 2 / sampleTimeSpan
				* ((endSpeed * endSpeed) - (beginSpeed * beginSpeed)) * 0.001
				* hpPerkW;

	}

	public static double GetNetPower(int carMass, CarAccelerationSample sample) {
		// Converts the sample's millisecond span to seconds for the overload above.
		return GetNetPower(carMass, sample.beginSpeed, sample.carAcceleration,
				0.001 * sample.sampleTimeSpan);

	}

}

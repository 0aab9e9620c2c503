/*
 * Test subclass of ResultStorage that ignores real sensor input. It replays three fixed vectors on
 * a simulated clock: calibration until 5 s, acceleration until 20 s, then deceleration. Each
 * addReading call moves the clock forward by one fixed interval, whatever vector and timestamp it
 * is given. TestAngleDetection searches, one rotation step at a time, for the rotation that brings
 * the acceleration's gravity axis to standard gravity.
 */
package com.zenrevia.tests;

import android.hardware.SensorManager;
import android.location.LocationManager;

import com.zenrevia.communication.ExternalGpsManager;
import com.zenrevia.communication.OBD2AdapterManager;
import com.zenrevia.logic.ResultStorage;
import com.zenrevia.logic.common.Matrix;
import com.zenrevia.logic.common.Vector;

public class TestStorage extends ResultStorage {

	private final long accelerateAfterStart = 5000;
	private final long decelerateAfterStart = 20000;
	private long currentTicks = 0;
	/**
	 * 1000/33.33 is about 30.003, truncated to 30 ms per reading. After n calls the clock reads
	 * 30n, so call 167 (5010) is the first acceleration reading and call 667 (20010) the first
	 * deceleration reading.
	 */
	private final int timeInterval = (int) (1000/33.33);
	
	private final float[] accValues;
	private final float[] calibValues;
	private final float[] decelValues;

	
	/**
	 * Reads indices 0 to 2 of the calibration values and index 1 of the acceleration values, so
	 * both arrays need at least those entries.
	 */
	public TestStorage(SensorManager sensorManager, LocationManager locationManager, ExternalGpsManager externalGpsManager, OBD2AdapterManager obd2AdapterManager, float[] calibrationValues, float[] accelerateValues) {
		super(sensorManager, locationManager, externalGpsManager, obd2AdapterManager);
		accValues = accelerateValues;
		calibValues = calibrationValues;
		//Default deceleration values mirror the acceleration on the y axis
		decelValues = new float[]{calibValues[0], calibValues[1] - accValues[1], calibValues[2]};
	}
	
	public TestStorage(SensorManager sensorManager, LocationManager locationManager, ExternalGpsManager externalGpsManager, OBD2AdapterManager obd2AdapterManager, float[] calibrationValues, float[] accelerateValues, float[] decelerateValues  ) {
		super(sensorManager, locationManager, externalGpsManager, obd2AdapterManager);
		accValues = accelerateValues;
		calibValues = calibrationValues;
		decelValues = decelerateValues;

	}
	
	/**
	 * The gravity axis is y (1) when |y| exceeds |z|, otherwise z (2). The acceleration vector is
	 * rotated cumulatively by rotStep, starting at -0.1 degrees, until it lies within 0.001 of
	 * standard gravity on that axis; break is the only exit. The rotated vector is kept only in a
	 * local and is not returned.
	 */
	public void TestAngleDetection() {
		Vector calibrationVector = new Vector(calibValues);
		//get g force axis (always local axis)
		
		int gAxis;
		if (Math.abs(calibrationVector.values[1]) > Math.abs(calibrationVector.values[2])) {
			gAxis = 1;
		} else {
			gAxis = 2;
		}		
		
		Vector accVector = new Vector(accValues);
		
		//find rotation which fits best
		double gDiff = Double.MAX_VALUE;
		double rotStep = -0.1;
		rotStep = Math.toRadians(rotStep);
		double lastGDiff = gDiff;
		Matrix rotationMatrix = new Matrix(rotStep);
		do {
			//Rotate the acceleration
			Vector rotated = Vector.Rotate(accVector, rotationMatrix);
			accVector = rotated;
			
			//get diff to g
			if (gAxis == 1) {
				gDiff = Math.abs(rotated.values[gAxis] - SensorManager.STANDARD_GRAVITY);
			} else if (gAxis == 2) {
				gDiff = Math.abs(rotated.values[gAxis] - SensorManager.STANDARD_GRAVITY);
			}	
			
			if (gDiff < 0.001) break;
			
			// When the difference grows, the step is halved and its direction reversed, narrowing
			// in on the best angle: -0.1°, then +0.05°, then -0.025°.
			if (lastGDiff < gDiff) {
				rotStep = rotStep / -2;
				rotationMatrix = new Matrix(rotStep);
			}
			lastGDiff = gDiff;
		} while (true);
		
	
	}
	
	@Override
	public void addReading(float[] vector, long nanoSeconds) {
		currentTicks += timeInterval;
		if (currentTicks < accelerateAfterStart) {
			AddCustomReading(calibValues);
		} else if (currentTicks > decelerateAfterStart) {
			AddCustomReading(decelValues);
		} else {
			AddCustomReading(accValues);
		}
	}
	
	private void AddCustomReading(float[] vector) {
	}
}

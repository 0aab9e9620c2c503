/*
 * Collects accelerometer readings and location fixes into growable arrays for other threads to
 * consume. After each addition it releases the analyzer and log semaphores. The thread waits on
 * enableSensorSemaphore and then registers or unregisters providers according to the register and
 * unregister flags. enableListener and disableListener set a flag, release that semaphore and also
 * run setupDataProviders directly. close disables the listeners and sets closed, then releases the
 * semaphore so run wakes and leaves its loop.
 */
package com.zenrevia.logic;

import android.annotation.SuppressLint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.zenrevia.communication.ISpeedDataSourceManager;
import com.zenrevia.communication.OBD2AdapterManager;
import com.zenrevia.logic.common.ArrayUtils;
import com.zenrevia.model.DataSource;
import com.zenrevia.model.LocationReading;
import com.zenrevia.model.SensorReading;

import java.util.concurrent.Semaphore;

public class ResultStorage extends Thread implements SensorEventListener,
		LocationListener {

	/**
	 * Initial capacity only; both arrays double when full.
	 */
	public static final int MAX_SAMPLES = 5000;

	/**
	 * A permit is released every this-many sensor readings; at 1, every reading wakes the
	 * analyzer.
	 */
	private static int semaphoreRate = 1;
	private static int writeToLogRate = 1;

	protected boolean unregister = false;
	protected boolean register = false;

	private boolean closed = false;

	public long lastReading;
	public float lastReadings[];
	public SensorReading sensorReadings[];
	public LocationReading locationReadings[];
	public Semaphore analyzerSemaphore;
	public Semaphore logSemaphore;

	public LocationReading locationReading;
	public int sensorReadingCount;
	public int locationsCount;

	/**
	 * Raised by clear so consumers can tell their read positions are stale.
	 */
	public boolean clearedFlagWriter = true;
	public boolean clearedFlagAnalyzer = true;

	public Semaphore enableSensorSemaphore;

	protected boolean forceStopCondition;

	protected SensorManager sensorManager;
	protected LocationManager locationManager;
	protected ISpeedDataSourceManager externalGpsManager;
	protected OBD2AdapterManager obdManager;

	protected ResultStorage() {
		this.lastReadings = new float[3];
		this.sensorReadings = new SensorReading[MAX_SAMPLES];
		this.analyzerSemaphore = new Semaphore(0);
		this.logSemaphore = new Semaphore(0);
		this.locationReading = new LocationReading();
		this.locationReadings = new LocationReading[MAX_SAMPLES / 10];
		this.enableSensorSemaphore = new Semaphore(0);
	}

	public ResultStorage(SensorManager sensorManager,
			LocationManager locationManager,
			ISpeedDataSourceManager externalGpsManager,
			OBD2AdapterManager obdManager) {
		this();

		this.sensorManager = sensorManager;
		this.locationManager = locationManager;
		this.externalGpsManager = externalGpsManager;
		this.obdManager = obdManager;

	}

	@SuppressLint("InlinedApi")
	public boolean isLinearSensorAvailable() {

		return sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void run() {

		currentThread().setPriority(Thread.MAX_PRIORITY);

		while (!this.closed) {
			try {
				// An interrupt is ignored and setup runs anyway; it only acts if a flag is set.
				enableSensorSemaphore.acquire();

			} catch (InterruptedException e) {
			}
			setupDataProviders();
		}
	}

	private void setupDataProviders() {

		if (register) {
			{
				try {

					int dataSource = PreferenceReader.instance.getDataSource();

					// The accelerometer is registered for the accelerometer source and also for
					// source value 3.
					if (dataSource == DataSource.ACC_DATA_SOURCE || dataSource == 3) {
						Sensor accelerometer = sensorManager
								.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
						sensorManager.registerListener(this, accelerometer,
								SensorManager.SENSOR_DELAY_UI);
					}

					if (dataSource == DataSource.EXT_GPS_DATA_SOURCE) {
						// using External gps

						externalGpsManager.requestLocationUpdates(this);
						externalGpsManager.start();
					}

					if (dataSource == DataSource.INT_GPS_DATA_SOURCE) {

						// using Internal gps
						Criteria criteria = new Criteria();
						criteria.setAccuracy(Criteria.ACCURACY_FINE);
						String provider = locationManager.getBestProvider(
								criteria, true);
						// Zero minimum time and distance request every fix the provider produces.
						locationManager.requestLocationUpdates(provider, 0, 0,
								this);

						Log.v("ZenreVia", "Internal GPS Registered");
					}

					if (dataSource == DataSource.OBD_DATA_SOURCE) {

						// using OBD adapter
						obdManager.requestLocationUpdates(this);
						obdManager.start();
					}

					// Cleared only after every registration step succeeds; an exception leaves it
					// set so the next pass retries.
					register = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (unregister) {
			sensorManager.unregisterListener(this);

			externalGpsManager.stopProcessing();
			obdManager.stopProcessing();
			locationManager.removeUpdates(this);

			unregister = false;

		}
	}

	public void addReading(float[] values, long timestamp) {

		lastReading = timestamp;
		lastReadings = values.clone();

		// Capacity is doubled before writing, so the index is always in range.
		if (sensorReadingCount == sensorReadings.length) {
			sensorReadings = (SensorReading[]) ArrayUtils.resizeArray(sensorReadings,
					sensorReadings.length << 1);

		}

		// Each reading carries the GPS speed of the latest fix, or the initial reading's speed
		// before any fix arrives.
		sensorReadings[sensorReadingCount] = new SensorReading(values.clone(),
				timestamp, locationReading.gpsSpeed);

		sensorReadingCount++;

		if (sensorReadingCount % semaphoreRate == 0)
			analyzerSemaphore.release();

		if (sensorReadingCount % writeToLogRate == 0)
			logSemaphore.release();

	}

	protected void addLocation(Location location) {

		// A fresh object is built per fix because the previous one stays referenced in
		// locationReadings.
		locationReading = new LocationReading();
		locationReading.gpsSpeed = location.getSpeed();
		locationReading.longitude = location.getLongitude();
		locationReading.latitude = location.getLatitude();
		locationReading.accuracy = location.getAccuracy();
		locationReading.altitude = location.getAltitude();
		locationReading.timestamp = location.getTime();
		if (location.getProvider().equals(OBD2AdapterManager.OBD_PROVIDER)) {
			// For OBD fixes the accuracy field carries engine rpm, truncated to int.
			locationReading.obdRpm = (int) location.getAccuracy();
		}

		addLocation(locationReading);
	}

	protected void addLocation(LocationReading locationReading) {

		if (locationsCount == locationReadings.length) {
			locationReadings = (LocationReading[]) ArrayUtils.resizeArray(locationReadings,
					locationReadings.length << 1);

		}

		locationReadings[locationsCount] = locationReading;
		locationsCount++;
		
		// Every fix releases both semaphores, unlike sensor readings, which follow the rate
		// settings.
		analyzerSemaphore.release();

		logSemaphore.release();
	}

	/**
	 * Clears recorded data
	 * 
	 */
	public void clear() {
		clear(sensorReadingCount, locationsCount);
	}

	/**
	 * Clears all recorded data; the given sample counts are not used
	 * 
	 * 
	 */
	public void clear(int readAccelerometerSamples, int readLocationSamples) {
		// Draining first stops consumers from waking for readings about to be removed.
		logSemaphore.drainPermits();
		analyzerSemaphore.drainPermits();

		// clear last readings
		lastReading = 0;
		lastReadings = new float[3];

		clearedFlagWriter = true;
		clearedFlagAnalyzer = true;

		// Entries are nulled so the readings can be collected, but the grown arrays keep their
		// capacity.
		for (int i = 0; i < sensorReadingCount; i++)
			sensorReadings[i] = null;

		sensorReadingCount = 0;

		for (int i = 0; i < locationsCount; i++)
			locationReadings[i] = null;

		locationsCount = 0;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.v("ZenreVia", "Internal GPS Location received");
		addLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor sensor = event.sensor;

		if (sensor.getType() == Sensor.TYPE_ACCELEROMETER
				|| sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
			addReading(event.values, System.currentTimeMillis());
		}

	}

	public void enableListener() {
		register = true;
		enableSensorSemaphore.release();

		// Also runs setup on the caller's thread; the worker's later pass finds the flag cleared
		// and does nothing, unless registration threw.
		setupDataProviders();
	}

	public void disableListener() {
		unregister = true;
		enableSensorSemaphore.release();

		setupDataProviders();
	}

	public void forceStop() {
		forceStopCondition = true;
	}

	public boolean isForceStop() {
		return forceStopCondition;
	}

	public void close() {
		try {
			disableListener();
			closed = true;
			// A second release guarantees run wakes once more, sees closed and exits.
			enableSensorSemaphore.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

/*
 * Holds the sensor and location readings that LogReader decodes from one log file.
 */
package com.zenrevia.logic.log;

import com.zenrevia.model.LocationReading;
import com.zenrevia.model.SensorReading;

public class LoadedResults {
	public LocationReading[] locationReadings;
	public SensorReading[] sensorReadings;

	
}

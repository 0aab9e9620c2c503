/*
 * Before each test a fresh PreferenceReader is set, so the defaults apply. Synthetic LoadedResults
 * are built: GPS speeds every 100 ms, or accelerometer vectors every 50 ms. They are replayed
 * through an OfflineResultStorage and the matching analyzer to check when a sector starts and
 * stops and whether it is kept. Further checks cover the split and distance times of a steady
 * sector built by AppDriver, the naming of a one-sample sector, and two StringUtils and Vector
 * edge cases.
 */
package com.zenrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrevia.logic.AccelerometerDataAnalyzer;
import com.zenrevia.logic.IDataAnalyzer;
import com.zenrevia.logic.PreferenceReader;
import com.zenrevia.logic.SpeedDataAnalyzer;
import com.zenrevia.logic.common.StringUtils;
import com.zenrevia.logic.common.Vector;
import com.zenrevia.logic.log.LoadedResults;
import com.zenrevia.logic.log.OfflineResultStorage;
import com.zenrevia.model.CarAccelerationSample;
import com.zenrevia.model.DataSource;
import com.zenrevia.model.LocationReading;
import com.zenrevia.model.Sector;
import com.zenrevia.model.SectorResults;
import com.zenrevia.model.SensorReading;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the live runs rest on, replayed through the analyzers at the readings' own times.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void preferences() {
		// Analyzers and storage read settings through this static instance, so it must be set
		// before any replay.
		PreferenceReader.instance = new PreferenceReader(RuntimeEnvironment.getApplication());
	}

	@Test
	public void speedRunStartsAboveHalfAMetrePerSecondSquaredAndStopsThreeSecondsAfterTopSpeed() throws Exception {
		// 0.4 m/s² for 40 s would reach 57.6 km/h, but never counts as a start
		assertEquals(0, replay(speeds(3, 0.4, 40, 4)).size());

		// 0.6 m/s² for 30 s reaches 0.6 × 30 = 18 m/s, the expected maxSpeed.
		List<Sector> sectors = replay(speeds(3, 0.6, 30, 5));
		assertEquals(1, sectors.size());
		Sector sector = sectors.get(0);
		assertEquals(18.0, sector.maxSpeed, 0.01);
		long topSpeedReached = 0;
		// Finds the end time of the first sample that reaches the top speed.
		for (int i = 0; i < sector.count && topSpeedReached == 0; i++)
			if (sector.accelerationSamples[i].endSpeed >= sector.maxSpeed)
				topSpeedReached = sector.accelerationSamples[i].endTimeStamp;
		long end = sector.accelerationSamples[sector.count - 1].endTimeStamp;
		// The sector must end more than 3 s after top speed, and no later than one 100 ms reading
		// beyond that.
		assertTrue(end - topSpeedReached > 3000 && end - topSpeedReached <= 3100);
	}

	@Test
	public void sectorsBelowTheMinimumSpeedDifferenceAreDropped() throws Exception {
		// the default minimum is 30 mph, 13.4 m/s
		assertEquals(0, replay(speeds(3, 2.5, 5, 4)).size());
		// 2.5 m/s² for 5 s reaches 12.5 m/s, below the 13.4 m/s minimum, so that sector is
		// dropped. 6 s reaches 15 m/s, so this one is kept.
		assertEquals(1, replay(speeds(3, 2.5, 6, 4)).size());
	}

	@Test
	public void steadyAccelerationCountsAsStandingStill() throws Exception {
		// A constant forward reading gives no sector, while the swinging one does. Its top speed
		// is about 3.25 × 10 = 32.5 m/s.
		assertEquals(0, replay(accelerations(false)).size());

		List<Sector> sectors = replay(accelerations(true));
		assertEquals(1, sectors.size());
		assertEquals(32.5, sectors.get(0).maxSpeed, 3.0);
	}

	@Test
	public void splitAndDistanceTimesOfASteadyRun() {
		// A steady sector at 2.5 m/s² for 20 s.
		Sector sector = AppDriver.steadySector(2.5, 20, DataSource.INT_GPS_DATA_SOURCE);
		sector.updateResults();
		SectorResults results = sector.results;

		// times count from 1 km/h, distances from 2 inch of roll-out
		assertEquals((26.8224 - 0.2778) / 2.5, results.time60mph, 0.01);
		// 27.7778 m/s is 100 km/h and 0.2778 m/s is 1 km/h, so (27.7778 − 0.2778) / 2.5 = 11.0 s.
		assertEquals((27.7778 - 0.2778) / 2.5, results.time100kmph, 0.01);
		// ½ × 2.5 × 20² = 500 m.
		assertEquals(500.0, results.distance, 0.1);
		assertEquals(20.0, results.time, 0.01);
		// Each time follows from t = √(2d/a), minus the time to cover the 0.0508 m roll-out.
		// 18.3388 m is 60 ft (18.288 m) plus the roll-out, and 402.387 m is a quarter mile plus
		// the roll-out.
		assertEquals(Math.sqrt(2 * 18.3388 / 2.5) - Math.sqrt(2 * 0.0508 / 2.5), results.time60ft.time * 0.001, 0.03);
		assertEquals(Math.sqrt(2 * 402.387 / 2.5) - Math.sqrt(2 * 0.0508 / 2.5), results.time14m.time * 0.001, 0.03);
		// The end speed √(2ad) is about 44.85 m/s.
		assertEquals(Math.sqrt(2 * 2.5 * 402.387), results.time14m.speed, 0.05);
	}

	@Test
	public void aSectorOfOneSampleIsNamedDatedAndListed() {
		long noon = 1781524800000L; // 2026-06-15 12:00 UTC
		// One sample with an empty name. createName fills the name, which toString must end with.
		Sector one = new Sector("", new CarAccelerationSample[] { new CarAccelerationSample(2.0, noon, 100, 0, 0) }, 1);
		one.createName();
		assertTrue(one.getMeasurementDate().startsWith("2026-06-15"));
		assertTrue(one.toString().endsWith(one.name));
	}

	@Test
	public void valuesJustBelowZeroKeepTheirSignAndEqualDirectionsMakeNoAngle() {
		// Values between −1 and 0 keep their minus sign when formatted.
		assertEquals("-0.5", StringUtils.toString(-0.5, 1));
		assertEquals("-1.25", StringUtils.toString(-1.25, 2));
		// Two identical vectors must give an angle of 0 within 1e-6.
		assertEquals(0.0, Vector.GetAngle(new Vector(1, 1, 1), new Vector(1, 1, 1)), 1e-6);
	}

	/** Standing still, then a steady acceleration, then holding the top speed; one reading each 100 ms. */
	private static LoadedResults speeds(int standing, double acceleration, int accelerating, int holding) {
		List<LocationReading> readings = new ArrayList<LocationReading>();
		long start = 1000000;
		// The inclusive bound gives (standing + accelerating + holding) × 10 + 1 readings. For 3,
		// 0.6, 30, 5 that is 381, and the last one falls exactly at the end.
		for (int i = 0; i <= (standing + accelerating + holding) * 10; i++) {
			double t = i / 10.0;
			LocationReading reading = new LocationReading();
			reading.timestamp = start + i * 100L;
			// The speed is the acceleration times the time since the standing phase ended, clamped
			// to 0 … accelerating. For example, with 3 s standing and 0.6 m/s², t = 10 gives 0.6 ×
			// 7 = 4.2 m/s.
			reading.gpsSpeed = (float) (acceleration * Math.max(0, Math.min(t, standing + accelerating) - standing));
			readings.add(reading);
		}
		LoadedResults results = new LoadedResults();
		results.locationReadings = readings.toArray(new LocationReading[0]);
		// An empty sensor array makes replay choose the SpeedDataAnalyzer.
		results.sensorReadings = new SensorReading[0];
		return results;
	}

	/** Still 3 s, 10 s forward at 3.25 m/s² (swinging by 0.75 each second, or steady), still 5 s. */
	private static LoadedResults accelerations(boolean swinging) {
		List<SensorReading> readings = new ArrayList<SensorReading>();
		// 360 readings at 20 Hz cover 18 s. Gravity stays on the third axis, and the forward value
		// is on the second axis.
		for (int i = 0; i < 360; i++) {
			double t = i / 20.0;
			// The swing is a sine with a 1 s period around 3.25, so the reading is not constant.
			double y = t >= 3 && t < 13 ? 3.25 + (swinging ? 0.75 * Math.sin(2 * Math.PI * t) : 0) : 0;
			readings.add(new SensorReading(new float[] { 0, (float) y, 9.81f }, 1000000 + i * 50L, 0));
		}
		LoadedResults results = new LoadedResults();
		results.locationReadings = new LocationReading[0];
		results.sensorReadings = readings.toArray(new SensorReading[0]);
		return results;
	}

	private static List<Sector> replay(LoadedResults results) throws InterruptedException {
		OfflineResultStorage storage = new OfflineResultStorage(results, false);
		// The analyzer is chosen by whether there are any sensor readings.
		IDataAnalyzer analyzer = results.sensorReadings.length > 0
				? new AccelerometerDataAnalyzer(storage, false) : new SpeedDataAnalyzer(storage);
		storage.start();
		analyzer.start();
		// Waits until the storage has loaded everything and the analyzer semaphore has no permits
		// left. The further 300 ms lets the last readings be processed before close.
		while (!storage.loaded || storage.analyzerSemaphore.availablePermits() > 0)
			Thread.sleep(20);
		Thread.sleep(300);
		analyzer.close();
		Sector[] sectors = analyzer.getSectors().toArray();
		// toArray can give null when no sector was found, so an empty list is returned then.
		return sectors == null ? new ArrayList<Sector>() : Arrays.asList(sectors);
	}
}

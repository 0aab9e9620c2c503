package com.zenrevia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrevia.logic.Logic;
import com.zenrevia.logic.common.FileUtils;
import com.zenrevia.logic.common.Status;
import com.zenrevia.model.CarAccelerationSample;
import com.zenrevia.model.DataSource;
import com.zenrevia.model.Sector;
import com.zenrevia.storage.StoredResults;
import com.zenrevia.stubs.BluetoothGpsStub;
import com.zenrevia.stubs.ObdAdapterStub;
import com.zenrevia.ui.ZenreVia;
import com.zenrevia.ui.speedo.ISpeedo;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Runs ZenreVia in Robolectric as a user would: the data source is chosen before the activity is
 * created, and input lines are fed at their times through the host's sensor, location and
 * Bluetooth stand-ins while the main looper runs in step with real time.
 */
public class AppDriver {
	public static final String DEVICE_ADDRESS = "00:11:22:AA:BB:CC";
	public static final String DEVICE_NAME = "Car link";
	public static final int CAR_PROTOCOL = 3;

	public final ActivityController<ZenreVia> controller;
	public final ZenreVia activity;
	public final int dataSource;
	/** Every status the dial showed, in order. */
	public final List<Status> statuses = new ArrayList<Status>();
	public double maxDialSpeed, maxDialTime, maxDialDistance;

	private final SensorManager sensorManager;
	private final LocationManager locationManager;
	private BluetoothGpsStub gps;
	private Bitmap frame;
	public ObdAdapterStub obd;

	public AppDriver(int dataSource) throws IOException {
		this.dataSource = dataSource;
		controller = Robolectric.buildActivity(ZenreVia.class);
		activity = controller.get();
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("dataSourceType", Integer.toString(dataSource))
				.putString("gpsDevice", DEVICE_ADDRESS)
				.putString("obdDevice", DEVICE_ADDRESS)
				.commit();

		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		BluetoothDevice device = ShadowBluetoothDevice.newInstance(DEVICE_ADDRESS);
		shadowOf(device).setName(DEVICE_NAME);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(App.gpsUUID());
		if (dataSource == 1)
			gps = new BluetoothGpsStub(shadowOf(socket).getInputStreamFeeder());
		if (dataSource == 4) {
			obd = new ObdAdapterStub(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), CAR_PROTOCOL);
			obd.start();
		}

		controller.setup();
		open.add(this);
	}

	private static final List<AppDriver> open = new ArrayList<AppDriver>();

	/** Test classes that start the app extend this, so that each test closes what it started. */
	public abstract static class Closing {
		@After
		public void closeApps() {
			closeAll();
		}
	}

	/** Closes the apps a test started, so that none of their threads reaches the next test's devices. */
	public static void closeAll() {
		for (AppDriver app : open)
			app.controller.pause().stop().destroy();
		open.clear();
	}

	/** Reads input lines (comma separated numbers); blank lines and lines starting with # are skipped. */
	public static List<double[]> read(Reader input) throws IOException {
		List<double[]> lines = new ArrayList<double[]>();
		BufferedReader reader = new BufferedReader(input);
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] fields = line.split(",");
			double[] values = new double[fields.length];
			for (int i = 0; i < fields.length; i++)
				values[i] = Double.parseDouble(fields[i].trim());
			lines.add(values);
		}
		return lines;
	}

	public static List<double[]> read(String file) throws IOException {
		return new File(file).exists() ? read(new FileReader(file))
				: read(new InputStreamReader(AppDriver.class.getResourceAsStream(file)));
	}

	/** Starts the app on the data source, feeds it the input file and returns the one sector found. */
	public static Sector oneSectorOf(int dataSource, String input) throws IOException {
		AppDriver app = new AppDriver(dataSource);
		app.play(read(input));
		List<Sector> sectors = app.sectors();
		assertEquals(1, sectors.size());
		sectors.get(0).updateResults();
		return sectors.get(0);
	}

	/** Feeds each line at its time, then runs on for a few seconds. */
	public void play(List<double[]> lines) throws IOException {
		if (dataSource == 1 || dataSource == 4)
			runFor(2500); // the Bluetooth device connects
		long start = System.currentTimeMillis();
		for (double[] line : lines) {
			runUntil(start + (long) line[0]);
			deliver(line, start + (long) line[0]);
		}
		runFor(4000);
	}

	private void deliver(double[] line, long time) throws IOException {
		if (dataSource == 0 || dataSource == 3) {
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] { (float) line[1], (float) line[2], (float) line[3] })
					.setTimestamp(time * 1000000L)
					.build());
		} else if (dataSource == 2) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setSpeed((float) (line[1] / 3.6));
			location.setTime(time);
			shadowOf(locationManager).simulateLocation(location);
		} else if (dataSource == 1) {
			gps.fix(time, line[1]);
		} else if (dataSource == 4) {
			obd.setSpeed(line[1]);
		}
	}

	public void runFor(long millis) {
		runUntil(System.currentTimeMillis() + millis);
	}

	/** Runs the main looper in step with real time until the given wall-clock time. */
	public void runUntil(long time) {
		long now;
		while ((now = System.currentTimeMillis()) < time) {
			long step = Math.min(20, time - now);
			try {
				Thread.sleep(step);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			drawFrame();
			ISpeedo dial = dial();
			if (statuses.isEmpty() || statuses.get(statuses.size() - 1) != dial.getCurrentStatus())
				statuses.add(dial.getCurrentStatus());
			maxDialSpeed = Math.max(maxDialSpeed, dial.getSpeed());
			maxDialTime = Math.max(maxDialTime, dial.getTime());
			maxDialDistance = Math.max(maxDialDistance, dial.getDistance());
		}
	}

	/** Draws the screen as a display would, so that the views measure their drawing time. */
	private void drawFrame() {
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() == 0 || !root.isDirty())
			return;
		if (frame == null)
			frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(frame));
	}

	public ISpeedo dial() {
		return (ISpeedo) activity.findViewById(R.id.Speedometer);
	}

	public Spinner sectorSpinner() {
		return (Spinner) activity.findViewById(R.id.Sectors);
	}

	/** The sectors listed on the Results tab, placeholders left out. */
	public List<Sector> sectors() {
		List<Sector> sectors = new ArrayList<Sector>();
		Spinner spinner = sectorSpinner();
		for (int i = 0; i < spinner.getCount(); i++) {
			Sector sector = (Sector) spinner.getItemAtPosition(i);
			if (!sector.isDummy)
				sectors.add(sector);
		}
		return sectors;
	}

	/**
	 * A sector of the given data source accelerating steadily from standstill, one sample each
	 * 100 ms.
	 */
	public static Sector steadySector(double acceleration, int seconds, int dataSource) {
		CarAccelerationSample[] samples = new CarAccelerationSample[seconds * 10];
		long start = System.currentTimeMillis() - seconds * 1000L;
		for (int i = 0; i < samples.length; i++)
			samples[i] = i == 0 ? new CarAccelerationSample(acceleration, start, 100, 0, 0)
					: new CarAccelerationSample(acceleration, start + i * 100L, 100, samples[i - 1].endDistance, samples[i - 1].endSpeed);
		Sector sector = new Sector("");
		sector.setData("", samples, samples.length, dataSource);
		return sector;
	}

	/** Stores a steady sector with these details, as the Store button would. */
	public static void storeSector(String file, String carName, String description, int rpm) {
		Sector sector = steadySector(2.5, 20, DataSource.INT_GPS_DATA_SOURCE);
		sector.carName = carName;
		sector.description = description;
		sector.rpmForMaxSpeed = rpm;
		StoredResults.storeSector(sector, new File(FileUtils.getResultStorageFolder(), file).getPath());
	}

	/** Opens the tab and lets the app draw it. */
	public void showTab(int tab) {
		activity.getTabHost().setCurrentTab(tab);
		runFor(200);
	}

	/** The message text of a dialog the app showed. */
	public static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Opens the Results tab and lists the stored sectors. */
	public void showStoredSectors() {
		showTab(1);
		activity.findViewById(R.id.radioButtonStoredSectors).performClick();
		runFor(200);
	}

	/** The Logic that ZenreVia joined, which no screen of this build shows. */
	public Logic logic() throws ReflectiveOperationException {
		return (Logic) field(activity, ZenreVia.class, "logic");
	}

	/** A private field of one of the app's objects. */
	public static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Opens the Results tab and chooses the newest sector there. */
	public void selectNewestSector() {
		showTab(1);
		Spinner spinner = sectorSpinner();
		spinner.setSelection(spinner.getCount() - 1);
		runFor(200);
	}

	/** Draws each tab into a bitmap and saves it as a PNG in the folder. */
	public void screenshots(File folder) throws IOException {
		folder.mkdirs();
		String[] names = { "speed", "results", "graph" };
		for (int tab = 0; tab < names.length; tab++) {
			showTab(tab);
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(new File(folder, names[tab] + ".png"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
	}
}

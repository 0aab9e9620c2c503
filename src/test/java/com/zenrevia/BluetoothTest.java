/*
 * Tests the Bluetooth GPS and OBD adapter paths. Whole runs go through AppDriver on data sources 1
 * and 4. Other tests check the device lists on the preference screen, or drive ExternalGpsManager
 * and OBD2AdapterManager directly against the device that AppDriver pairs. In those tests the app
 * runs on data source 0, so AppDriver attaches no stub to the socket and the test attaches its
 * own. All timing rests on AppDriver.runFor, which steps the main looper against wall-clock time.
 */
package com.zenrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.location.Location;
import android.location.LocationListener;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.zenrevia.communication.BluetoothManager;
import com.zenrevia.communication.ExternalGpsManager;
import com.zenrevia.communication.OBD2AdapterManager;
import com.zenrevia.communication.OBDCommand;
import com.zenrevia.stubs.ObdAdapterStub;
import com.zenrevia.ui.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends AppDriver.Closing {

	@Test
	public void bluetoothGpsRunGivesOneSectorWithTheInputsZeroToHundredTime() throws Exception {
		// The 0 to 100 km/h time of the one sector must come within 0.3 s of 9.9 s.
		assertEquals(9.9, AppDriver.oneSectorOf(1, "/runs/gps.csv").results.time100kmph, 0.3);
	}

	/**
	 * maxSpeed is in m/s: 120 × 0.98 / 3.6 ≈ 32.67, with 0.3 m/s of tolerance.
	 */
	@Test
	public void obdRunGivesOneSectorCarryingTheCorrectionFactor() throws Exception {
		// 120 km/h top speed at the default factor of 0.98
		assertEquals(120 * 0.98 / 3.6, AppDriver.oneSectorOf(4, "/runs/gps.csv").maxSpeed, 0.3);
	}

	@Test
	public void preferencesListThePairedDevicesByName() throws Exception {
		// Only the side effects are needed: the paired device and the stored device addresses for
		// both keys.
		new AppDriver(0);
		PreferenceActivity screen = Robolectric.buildActivity(AppPreferences.class).setup().get();
		for (String key : new String[] { "gpsDevice", "obdDevice" }) {
			ListPreference devices = (ListPreference) screen.findPreference(key);
			// "No device" comes before the one bonded device. Because AppDriver stored that
			// device's address for both keys, each summary shows its name.
			assertEquals(Arrays.asList("No device", AppDriver.DEVICE_NAME), Arrays.asList(devices.getEntries()));
			assertEquals(AppDriver.DEVICE_NAME, devices.getSummary());
		}
	}

	@Test
	public void bluetoothGpsConnectsAfterAFailedAttemptAndItsSentencesGivePositionSpeedAndAltitudeEvenWhenCut() throws Exception {
		AppDriver app = new AppDriver(0);
		List<Location> locations = new CopyOnWriteArrayList<Location>();
		ExternalGpsManager gps = new ExternalGpsManager(new BluetoothManager());
		gps.requestLocationUpdates(new LocationListener() {
			public void onLocationChanged(Location location) {
				locations.add(location);
			}
		});
		BluetoothDevice device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
		device.createRfcommSocketToServiceRecord(App.gpsUUID()).close(); // out of range: the first attempt fails
		gps.start();
		app.runFor(1000);
		ShadowBluetoothDevice.reset(); // in range: a new socket connects
		OutputStream toApp = shadowOf(device.createRfcommSocketToServiceRecord(App.gpsUUID())).getInputStreamFeeder();
		// Leaves time for the manager to retry and connect before any data is written.
		app.runFor(3500);

		// Sends a GGA and an RMC for the same second, plus the start of the next RMC cut off
		// inside its latitude.
		toApp.write(("$GPGGA,123519.000,4807.0380,N,01131.0000,E,1,08,0.9,545.4,M,47.0,M,,*47\r\n"
				+ "$GPRMC,123519.000,A,4807.0380,N,01131.0000,W,20.00,0.0,170326,,,A*6A\r\n"
				+ "$GPRMC,123520.000,A,4807.").getBytes("US-ASCII"));
		toApp.flush(); // wakes the reading thread, which otherwise polls the pipe once a second
		app.runFor(500);
		toApp.write("0380,S,01131.0000,E,30.00,0.0,170326,,,A*6A\r\n".getBytes("US-ASCII"));
		toApp.flush();
		app.runFor(500);
		// an older receiver's RMC, without the mode field
		toApp.write("$GPRMC,123521.000,A,4807.0380,N,01131.0000,E,40.00,0.0,170326,,*6A\r\n".getBytes("US-ASCII"));
		toApp.flush();
		app.runFor(500);
		gps.stopProcessing();

		// Three RMC sentences give three locations. The GGA adds altitude to the first location
		// and gives none of its own.
		assertEquals(3, locations.size());
		Location first = locations.get(0);
		assertEquals(48.1173, first.getLatitude(), 0.0001);
		// The sign of the longitude comes from the RMC's W, not from the GGA's E.
		assertEquals(-11.5167, first.getLongitude(), 0.0001);
		// RMC speed is in knots: 20 × 1.852 / 3.6 ≈ 10.29 m/s.
		assertEquals(20 * 1.852 / 3.6, first.getSpeed(), 0.001);
		assertEquals(545.4, first.getAltitude(), 0.001);
		// Only the time of day is checked: 12:35:19 is 45,319,000 ms.
		assertEquals((12 * 3600 + 35 * 60 + 19) * 1000L, first.getTime() % (24 * 3600 * 1000L));
		// The sentence cut across two writes is joined and parsed, and S makes the latitude
		// negative.
		assertEquals(-48.1173, locations.get(1).getLatitude(), 0.0001);
		assertEquals(30 * 1.852 / 3.6, locations.get(1).getSpeed(), 0.001);
		// The RMC without a mode field is still accepted.
		assertEquals(40 * 1.852 / 3.6, locations.get(2).getSpeed(), 0.001);
	}

	@Test
	public void adapterStartsUpAndTriesProtocolsUntilOneAnswers() throws Exception {
		AppDriver app = new AppDriver(4);
		app.runFor(4000);

		// Start-up sends ATZ, AT E0, AT S0 and AT L0, then tries each protocol with a query,
		// moving on while the answer is NO DATA. Once protocol 3 answers, every later command is
		// the spaced query "01 0D 1", and more than two of them must have been sent.
		List<String> sent = app.obd.commands;
		// the car speaks protocol 3: 1 and 2 answer NO DATA
		assertEquals(Arrays.asList("ATZ", "AT E0", "AT S0", "AT L0", "AT SP 1", "010D1", "AT SP 2", "010D1", "AT SP 3", "010D1"),
				sent.subList(0, 10));
		assertTrue(sent.size() > 12 && sent.subList(10, sent.size()).stream().allMatch("01 0D 1"::equals));
		// A null response is never accepted.
		assertFalse(new OBDCommand("01 0D 1", "410D").isResponseAccepted(null));
	}

	@Test
	public void adapterIsResetAndStartsAgainWhenNoProtocolAnswers() throws Exception {
		AppDriver app = new AppDriver(0);
		BluetoothSocket socket = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()
				.createRfcommSocketToServiceRecord(App.gpsUUID());
		// The car answers on a protocol that none of the tried ones reaches, so no query gets an
		// answer.
		ObdAdapterStub car = new ObdAdapterStub(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), 0x0C);
		car.start();
		OBD2AdapterManager obd = new OBD2AdapterManager(new BluetoothManager());
		obd.start();
		app.runFor(5000);
		obd.stopProcessing();

		// The search skips the first ATZ, then adds 1 to turn the sublist index back into an index
		// of the whole list.
		int reset = car.commands.subList(1, car.commands.size()).indexOf("ATZ") + 1;
		// "AT SP a" is sent two commands before the reset.
		assertEquals("AT SP a", car.commands.get(reset - 2));
		// After the reset, the start-up sequence runs again from protocol 1.
		assertEquals(Arrays.asList("ATZ", "AT E0", "AT S0", "AT L0", "AT SP 1"), car.commands.subList(reset, reset + 5));
	}

	@Test
	public void adapterConnectsOnceSwitchedOnAndReleasesTheSocketWhenStopped() throws Exception {
		AppDriver app = new AppDriver(0);
		BluetoothDevice device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
		device.createRfcommSocketToServiceRecord(App.gpsUUID()).close(); // switched off: the first attempt fails
		List<Location> locations = new CopyOnWriteArrayList<Location>();
		OBD2AdapterManager obd = new OBD2AdapterManager(new BluetoothManager());
		obd.requestLocationUpdates(new LocationListener() {
			public void onLocationChanged(Location location) {
				locations.add(location);
			}
		});
		obd.start();
		app.runFor(1000);
		ShadowBluetoothDevice.reset(); // switched on: a new socket connects
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(App.gpsUUID());
		ObdAdapterStub car = new ObdAdapterStub(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), AppDriver.CAR_PROTOCOL);
		// 72 km/h is expected back as 20 m/s, checked below.
		car.setSpeed(72);
		car.start();
		app.runFor(4500);
		obd.stopProcessing();
		// Gives the reading thread time to end after stopProcessing.
		app.runFor(3000);

		assertFalse(locations.isEmpty());
		assertEquals(20, locations.get(0).getSpeed(), 0.01);
		// Stopping must close the socket and end the private reading thread, which is read by
		// reflection.
		assertFalse(socket.isConnected());
		assertFalse(((Thread) AppDriver.field(obd, OBD2AdapterManager.class, "readFromStreamThread")).isAlive());
	}
}

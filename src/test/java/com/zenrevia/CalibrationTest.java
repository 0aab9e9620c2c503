/*
 * Robolectric tests of calibration on an AppDriver started with data source 3. The first checks
 * the instruction dialog, the calibration string the dial shows while readings arrive, and the
 * order of the dial statuses. It then checks the per-axis vector saved to preferences and the same
 * vector as the preference screen shows it. The second runs TestStorage's angle detection on its
 * own thread and expects it to finish within five seconds.
 */
package com.zenrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import com.zenrevia.logic.PreferenceReader;
import com.zenrevia.logic.common.Status;
import com.zenrevia.logic.common.Vector;
import com.zenrevia.tests.TestStorage;
import com.zenrevia.ui.AppPreferences;
import com.zenrevia.ui.speedo.SpeedoTypeR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class CalibrationTest extends AppDriver.Closing {

	@Test
	public void calibrationSavesEachAxisAverage() throws Exception {
		AppDriver app = new AppDriver(3);
		AlertDialog instruction = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.activity.getString(R.string.calibrationInstruction),
				AppDriver.message(instruction));

		// Lets the app run 500 ms before any readings are played.
		app.runFor(500);
		app.play(AppDriver.read("/runs/calibration.csv").subList(0, 10));
		// After only the first ten rows, the dial's private calibrationString already holds three
		// space-separated values. The pattern accepts a dot or a comma as the decimal separator,
		// so it matches under either locale.
		assertTrue(((String) AppDriver.field(app.dial(), SpeedoTypeR.class, "calibrationString")).matches("0[.,]10 -0[.,]10 9[.,]8\\d"));
		app.play(AppDriver.read("/runs/calibration.csv"));

		// no axis, one, then two calibrated
		int none = app.statuses.indexOf(Status.Stopped);
		// indexOf gives -1 for a status never seen, so this only holds when all three are present
		// in the order Stopped, Started, Calibrated.
		assertTrue(none >= 0 && none < app.statuses.indexOf(Status.Started)
				&& app.statuses.indexOf(Status.Started) < app.statuses.indexOf(Status.Calibrated));
		Vector saved = new PreferenceReader(app.activity).getCalibrationVector();
		assertEquals(9.8, saved.values[0], 0.01);
		assertEquals(9.8, saved.values[1], 0.01);
		assertEquals(9.8, saved.values[2], 0.01);
		PreferenceActivity screen = Robolectric.buildActivity(AppPreferences.class).setup().get();
		// The preference holds each axis with two decimals, joined by semicolons.
		assertEquals("9.80;9.80;9.80", ((EditTextPreference) screen.findPreference("calibrationVector")).getText());
	}

	@Test
	public void angleDetectionOfTheTestStorageEndsWhenTheAccelerationMeetsGravity() throws Exception {
		// Only the last two constructor arguments are set: two three-axis vectors that share 9.81
		// on the third axis.
		TestStorage storage = new TestStorage(null, null, null, null, new float[] { 0, 0, 9.81f }, new float[] { 0, 3, 9.81f });
		Thread detection = new Thread(storage::TestAngleDetection);
		// As a daemon, a detection loop that never ends cannot keep the JVM alive after the test.
		// The join below waits at most 5 s, and isAlive then tells whether detection finished.
		detection.setDaemon(true);
		detection.start();
		detection.join(5000);
		assertFalse(detection.isAlive());
	}
}

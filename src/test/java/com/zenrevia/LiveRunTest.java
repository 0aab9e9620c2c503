/*
 * Robolectric tests with native graphics, so that views can be drawn to bitmaps and their pixels
 * counted. An accelerometer run and a GPS run must each give one sector. A sector stored
 * beforehand and chosen from the stored list is checked on the results tab, the HTML report, the
 * graph tab and the dial. The checks are repeated after a preference is changed through the real
 * preference screen, and the main activity receives the result. The helpers read text views, reach
 * the graph's private data and count pixels near a colour.
 */
package com.zenrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenrevia.logic.common.Status;
import com.zenrevia.model.Sector;
import com.zenrevia.model.Unit;
import com.zenrevia.ui.AppPreferences;
import com.zenrevia.ui.graph.GraphData;
import com.zenrevia.ui.graph.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveRunTest extends AppDriver.Closing {

	@Test
	public void accelerometerRunGivesOneSectorAtTheIntegratedSpeed() throws Exception {
		// Data source 0 plays the accelerometer file.
		AppDriver app = new AppDriver(0);
		app.play(AppDriver.read("/runs/accel.csv"));

		List<Sector> sectors = app.sectors();
		assertEquals(1, sectors.size());
		// 10 s at 3.25 m/s² on average
		assertEquals(32.5, sectors.get(0).maxSpeed, 3.0);
		int calibrated = app.statuses.indexOf(Status.Calibrated);
		// Calibrated must appear, and Started must come after it.
		assertTrue(calibrated >= 0 && app.statuses.indexOf(Status.Started) > calibrated);
		assertEquals(32.5, app.maxDialSpeed, 3.0);
		// The dial's own maxima, kept by AppDriver, must show more than 9 s and more than 150 m.
		assertTrue(app.maxDialTime > 9 && app.maxDialDistance > 150);
	}

	@Test
	public void gpsRunGivesOneSectorWithTheInputsZeroToHundredTime() throws Exception {
		// 10 km/h each second; the time counts from 1 km/h
		assertEquals(9.9, AppDriver.oneSectorOf(2, "/runs/gps.csv").results.time100kmph, 0.3);
	}

	@Test
	public void resultsTabShowsTheChosenSectorInTheCurrentUnits() throws Exception {
		// storeSector writes the sector before the app starts, so the stored list holds it once
		// the app is built.
		AppDriver.storeSector("steady", "Car", "Steady", 6500);
		AppDriver app = new AppDriver(2);
		chooseStoredSector(app);

		// 2.5 m/s² from 1 km/h: 0-100 km/h in 11 s; from 2 inch of roll-out, 1/4 mile in 17.74 s
		assertEquals(11.0, seconds(app, R.id.Value0100kmphTime), 0.05);
		// The 0.05 tolerance allows for rounding in the displayed text.
		assertEquals(17.74, seconds(app, R.id.Value14mTime), 0.05);
		// The app starts in imperial units, so speeds are shown in mph until the preference is
		// switched.
		assertTrue(text(app, R.id.ValueVmax).endsWith("mph"));
		String html = shadowOf((WebView) app.activity.findViewById(R.id.HtmlTest)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("40-80 mph") && html.contains("Split times in mph"));

		// Unchecking useImperial switches the text, the HTML report and the graph legend to km/h.
		switchUnitsInPreferences(app, "useImperial", false);

		assertTrue(text(app, R.id.ValueVmax).endsWith("km/h"));
		html = shadowOf((WebView) app.activity.findViewById(R.id.HtmlTest)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Split times in km/h"));
		assertEquals(Unit.kmph, graphData(app).speed.legend);
		app.showTab(0);
		Bitmap dial = draw(app.activity.findViewById(R.id.Speedometer));
		// The dial is drawn after its tab is shown. One pixel, at the horizontal centre and a
		// quarter of the way down, must be exactly this opaque colour.
		assertEquals(0xffe0e8f0, dial.getPixel(dial.getWidth() / 2, dial.getHeight() / 4));
	}

	@Test
	public void graphTabDrawsTheSeriesOfEachGraphTypeAndTouchShowsValues() throws Exception {
		AppDriver.storeSector("steady", "Car", "Steady", 6500);
		AppDriver app = new AppDriver(2);
		chooseStoredSector(app);
		app.showTab(2);
		GraphView graph = (GraphView) app.activity.findViewById(R.id.graph);

		Bitmap plot = draw(graph);
		// Each of the four series must colour more than 50 pixels. The colour in hex is the
		// failure message.
		for (int color : new int[] { Color.YELLOW, Color.RED, Color.BLUE, Color.MAGENTA })
			assertTrue(Integer.toHexString(color), count(plot, color) > 50);
		// With the default graph type, no green series is drawn.
		assertEquals(0, count(plot, Color.GREEN));

		long now = SystemClock.uptimeMillis();
		// A touch at the centre of the graph sets the speed series' touch point, which its label
		// then reports.
		graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, graph.getWidth() / 2f, graph.getHeight() / 2f, 0));
		GraphData data = graphData(app);
		assertNotNull(data.speed.touch);
		assertTrue(data.speed.toString(1).matches("Speed: [0-9.]+ mph @ [0-9.]+ s"));

		// Checking graphType swaps the drawn series: green and magenta are drawn, and yellow is
		// gone.
		switchUnitsInPreferences(app, "graphType", true);
		plot = draw(graph);
		assertTrue(count(plot, Color.GREEN) > 50 && count(plot, Color.MAGENTA) > 50);
		assertEquals(0, count(plot, Color.YELLOW));
	}

	/**
	 * Switches the list to stored sectors and selects the first. Running 200 ms lets the selection
	 * handlers load it.
	 */
	private static void chooseStoredSector(AppDriver app) {
		app.showStoredSectors();
		app.sectorSpinner().setSelection(0);
		app.runFor(200);
	}

	/** Opens Preferences from the menu, changes the check box and comes back. */
	private static void switchUnitsInPreferences(AppDriver app, String key, boolean checked) {
		// The menu item starts the preference screen. The screen is built from the recorded
		// intent, changed, and RESULT_OK is handed back to the main activity as if the screen had
		// closed. runFor then lets the app react.
		app.activity.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		Intent intent = shadowOf((Activity) app.activity).getNextStartedActivity();
		AppPreferences screen = Robolectric.buildActivity(AppPreferences.class, intent).setup().get();
		((CheckBoxPreference) screen.findPreference(key)).setChecked(checked);
		shadowOf((Activity) app.activity).receiveResult(intent, Activity.RESULT_OK, null);
		app.runFor(200);
	}

	private static String text(AppDriver app, int id) {
		return ((TextView) app.activity.findViewById(id)).getText().toString();
	}

	private static double seconds(AppDriver app, int id) {
		// Strips the " s" suffix; any other suffix makes parseDouble throw.
		return Double.parseDouble(text(app, id).replace(" s", ""));
	}

	private static GraphData graphData(AppDriver app) throws Exception {
		// graphData is private in GraphView, so it is read by reflection.
		return (GraphData) AppDriver.field(app.activity.findViewById(R.id.graph), GraphView.class, "graphData");
	}

	private static Bitmap draw(View view) {
		// The view must already be laid out. A width or height of zero makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Pixels of about this colour. */
	private static int count(Bitmap bitmap, int color) {
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int pixel = bitmap.getPixel(x, y);
				// A sum of the absolute channel differences, with alpha ignored. Below 120 counts
				// as a match; for example, (200,230,40) against yellow (255,255,0) gives 55+25+40
				// = 120 and is not counted.
				int distance = Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
						+ Math.abs(Color.blue(pixel) - Color.blue(color));
				if (distance < 120)
					n++;
			}
		return n;
	}
}

package com.zenrevia;

import com.zenrevia.logic.PreferenceReader;
import com.zenrevia.model.Sector;
import com.zenrevia.model.Units;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Locale;

/**
 * Starts ZenreVia in Robolectric, feeds it the input file given by -Dinput at the data source
 * given by -DdataSource, prints the dial's status and the sectors found and saves the tabs under
 * target/screens. Plain test runs leave it out; the README names the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void run() throws Exception {
		int dataSource = Integer.parseInt(System.getProperty("dataSource", "0"));
		String input = System.getProperty("input", "");
		AppDriver app = new AppDriver(dataSource);
		if (input.isEmpty())
			app.runFor(3000);
		else
			app.play(AppDriver.read(input));

		System.out.println("Dial status: " + app.dial().getCurrentStatus().toString().toLowerCase(Locale.US));
		System.out.println("Dial statuses seen: " + app.statuses);
		if (dataSource == 3)
			System.out.println("Calibration vector: " + new PreferenceReader(app.activity).getCalibrationVector());
		for (Sector s : app.sectors()) {
			s.updateResults();
			System.out.println(String.format(Locale.US,
					"Sector %s: time %.2f s, distance %.1f m, 0-100 km/h %.2f s, 1/4 mile %s",
					s.name, s.results.time, s.results.distance, s.results.time100kmph,
					s.results.time14m == null ? "-" : String.format(Locale.US, "%.2f s at %.1f %s",
							s.results.time14m.time * 0.001, s.results.time14m.speed * Units.current.speed.factor, Units.current.speed.unit)));
		}
		if (!app.sectors().isEmpty())
			app.selectNewestSector();
		app.screenshots(new File("target/screens"));
	}
}

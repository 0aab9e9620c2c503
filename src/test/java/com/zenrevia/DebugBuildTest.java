/*
 * Two Robolectric tests, both on an empty external storage folder. In the first, a LogWriter built
 * by hand on the Logic's private storage records a GPS run on data source 2. LogReader must read
 * back the input speeds from that log. When the log is loaded into the same Logic, it must give a
 * sector matching the live one. The second drives the FileDialog activity through its steps:
 * listing a folder, opening a subfolder, going up, an unknown path, confirming a file, and a start
 * folder it cannot list.
 */
package com.zenrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrevia.logic.Logic;
import com.zenrevia.logic.ResultStorage;
import com.zenrevia.logic.log.LoadedResults;
import com.zenrevia.logic.log.LogReader;
import com.zenrevia.logic.log.LogWriter;
import com.zenrevia.model.Sector;
import com.zenrevia.ui.FileDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

/**
 * The parts of the debug build (App.isDebug()), which this build leaves off.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugBuildTest extends AppDriver.Closing {

	@Test
	public void logWrittenDuringARunIsReadBackAndReplaysToTheSameSector() throws Exception {
		AppDriver app = new AppDriver(2);
		Logic logic = app.logic();
		// what Logic.start does when App.isLogWriterEnabled()
		LogWriter writer = new LogWriter((ResultStorage) AppDriver.field(logic, Logic.class, "storage"));
		writer.start();
		List<double[]> input = AppDriver.read("/runs/gps.csv");
		app.play(input);
		writer.close();
		Sector live = app.sectors().get(0);

		File[] logs = new File(Environment.getExternalStorageDirectory(), "zenrevia").listFiles();
		// Exactly one file is expected, so the folder must hold no older logs when the test
		// starts.
		assertEquals(1, logs.length);
		LoadedResults log = LogReader.ReadLog(logs[0].getPath());
		// One input row may be missing from the log, hence the lower bound of input.size() - 1.
		assertTrue(log.locationReadings.length >= input.size() - 1);
		// The second input column is in km/h and the log holds m/s, so each value is divided by
		// 3.6; for example, 36 km/h must read back as 10 m/s. The first 150 rows are compared.
		for (int i = 0; i < 150; i++)
			assertEquals(input.get(i)[1] / 3.6, log.locationReadings[i].gpsSpeed, 0.001);

		// The loaded log is analysed asynchronously. The loop polls at most 100 times, 50 ms
		// apart, so about 5 s, until a sector appears.
		logic.load(log, false);
		for (int wait = 0; wait < 100 && logic.dataAnalyzer.getSectors().size() == 0; wait++)
			Thread.sleep(50);
		// last() takes the newest sector, which is the one built from the log.
		Sector replayed = logic.dataAnalyzer.getSectors().last();
		// Both sectors compute their results before they are compared.
		live.updateResults();
		replayed.updateResults();
		assertEquals(live.count, replayed.count);
		assertEquals(live.maxSpeed, replayed.maxSpeed, 0.001);
		assertEquals(live.results.time100kmph, replayed.results.time100kmph, 0.001);
	}

	@Test
	public void fileDialogBrowsesFoldersAndReturnsTheConfirmedFile() throws Exception {
		File root = new File(Environment.getExternalStorageDirectory(), "zenrevia");
		File folder = new File(root, "b-logs");
		folder.mkdirs();
		File run = new File(folder, "run.bin");
		run.createNewFile();
		new File(root, "a.bin").createNewFile();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDialog.class).putExtra("path", root.getPath());
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, intent).setup().get();
		ListView list = (ListView) dialog.findViewById(R.id.list);
		EditText path = (EditText) dialog.findViewById(R.id.path);

		// The folder sorts ahead of the file despite its name, and it is shown in brackets.
		assertEquals("[ b-logs ]", list.getItemAtPosition(0).toString());
		assertEquals("a.bin", list.getItemAtPosition(1).toString());
		// Clicking a folder entry opens it and puts its path in the path field.
		list.performItemClick(null, 0, 0);
		assertEquals(folder.getPath(), path.getText().toString());
		dialog.findViewById(R.id.up).performClick();
		assertEquals(root.getPath(), path.getText().toString());

		path.setText("/nowhere");
		dialog.findViewById(R.id.go).performClick();
		// Go with a path that does not exist shows this alert and leaves the listing as it was.
		assertEquals("Path /nowhere does not exist.", AppDriver.message(ShadowAlertDialog.getLatestAlertDialog()));

		path.setText(folder.getPath());
		dialog.findViewById(R.id.go).performClick();
		// In the opened folder, position 0 is run.bin. Confirming the alert sets the result.
		// Idling the main looper runs the posted work, so the activity is finishing when checked.
		list.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(run.getPath(), shadowOf(dialog).getResultIntent().getStringExtra("path"));

		// a start folder that can't be listed still has a way up
		intent.putExtra("path", new File(root, "missing").getPath());
		dialog = Robolectric.buildActivity(FileDialog.class, intent).setup().get();
		// The unlistable folder gives this alert, yet the activity still starts, and up leads to
		// its parent.
		assertEquals("Access denied.", AppDriver.message(ShadowAlertDialog.getLatestAlertDialog()));
		dialog.findViewById(R.id.up).performClick();
		assertEquals(root.getPath(), ((EditText) dialog.findViewById(R.id.path)).getText().toString());
	}
}

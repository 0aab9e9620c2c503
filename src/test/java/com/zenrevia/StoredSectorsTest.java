/*
 * Tests run through the main activity with AppDriver: storing, listing, filtering and deleting
 * stored sectors, which live under zenrevia/results on external storage. Stored sectors are
 * written with AppDriver.storeSector before the app is built, and showStoredSectors switches the
 * sector list to them. Further tests cover the text the BusinessCore database lists for one
 * result. They also cover StoredResults reading files written by hand in each format version, one
 * of them cut inside its last row.
 */
package com.zenrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrevia.data.BusinessCore;
import com.zenrevia.logic.PreferenceReader;
import com.zenrevia.model.Sector;
import com.zenrevia.storage.StoredResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoredSectorsTest extends AppDriver.Closing {

	@Test
	public void storeWritesTheChosenSectorWithItsDetails() throws Exception {
		AppDriver app = new AppDriver(2);
		app.play(AppDriver.read("/runs/gps.csv"));
		// Selecting the newest sector makes the store button act on the live run.
		app.selectNewestSector();
		Sector live = app.sectors().get(0);
		live.updateResults();
		type(app, R.id.textSectorDescription, "Morning run");
		type(app, R.id.textCarName, "Audi");
		// Typed as text, but read back as the int rpmForMaxSpeed.
		type(app, R.id.textMaxRpmInSector, "7200");

		app.activity.findViewById(R.id.buttonStoreNewSector).performClick();

		assertEquals("Sector stored", AppDriver.message(ShadowAlertDialog.getLatestAlertDialog()));
		// Storing must add exactly one file to the results folder.
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "zenrevia/results").list().length);
		app.showStoredSectors();
		assertEquals(1, app.sectors().size());
		Sector stored = app.sectors().get(0);
		stored.updateResults();
		assertEquals("Morning run", stored.description);
		assertEquals("Audi", stored.carName);
		assertEquals(7200, stored.rpmForMaxSpeed);
		// The stored sector's results are recomputed from its saved samples and must match the
		// live ones.
		assertEquals(live.results.time100kmph, stored.results.time100kmph, 0.001);
		assertEquals(live.results.distance, stored.results.distance, 0.001);
		assertEquals(live.results.speedMax, stored.results.speedMax, 0.001);
	}

	@Test
	public void storedSectorsAreListedAndFilteredByCar() throws Exception {
		// Stored in the order b, then a, yet the list below shows a first.
		AppDriver.storeSector("b", "Volvo", "Second", 6000);
		AppDriver.storeSector("a", "Audi", "First", 7000);
		AppDriver app = showStored();

		List<Sector> sectors = app.sectors();
		assertEquals(2, sectors.size());
		assertEquals(Arrays.asList("Audi", "First", 7000), Arrays.asList(sectors.get(0).carName, sectors.get(0).description, sectors.get(0).rpmForMaxSpeed));
		assertEquals(Arrays.asList("Volvo", "Second", 6000), Arrays.asList(sectors.get(1).carName, sectors.get(1).description, sectors.get(1).rpmForMaxSpeed));
		// The detail field shows the rpm of the selected first sector.
		assertEquals("7000", ((TextView) app.activity.findViewById(R.id.textMaxRpmInSector)).getText().toString());
		Spinner cars = (Spinner) app.activity.findViewById(R.id.Cars);
		// The car spinner starts with an "All cars" entry, followed by each car name.
		assertEquals(Arrays.asList("All cars", "Audi", "Volvo"), Arrays.asList(cars.getItemAtPosition(0), cars.getItemAtPosition(1), cars.getItemAtPosition(2)));

		// Position 2 filters the list down to the second car's sectors.
		cars.setSelection(2);
		app.runFor(200);

		assertEquals(1, app.sectors().size());
		assertEquals("Volvo", app.sectors().get(0).carName);
	}

	@Test
	public void deleteRemovesTheStoredSectorOnlyWhenConfirmed() throws Exception {
		AppDriver.storeSector("a", "Audi", "First", 7000);
		AppDriver.storeSector("b", "Volvo", "Second", 6000);
		AppDriver app = showStored();
		app.sectorSpinner().setSelection(1);
		app.runFor(200);
		// The file behind the selected second sector; it must survive a cancel and go on confirm.
		File file = new File(app.sectors().get(1).path);

		app.activity.findViewById(R.id.buttonDeleteStoredSector).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(file.exists());

		app.activity.findViewById(R.id.buttonDeleteStoredSector).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running 200 ms lets the list reload after the file is deleted.
		app.runFor(200);
		assertFalse(file.exists());
		assertEquals("Sector deleted", AppDriver.message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(1, app.sectors().size());
		assertEquals("Audi", app.sectors().get(0).carName);
	}

	@Test
	public void databaseListsAResultUnderTheDefaultUserAndVehicle() throws Exception {
		AppDriver app = new AppDriver(0);
		BusinessCore database = app.logic().getBusinessCore();

		database.setCurrentUser();
		database.setCurrentResult("0-60: 4.5s", "statistics", "history");
		database.setCurrentUser();

		// The listing holds the default user, the default vehicle in brackets, and then the result
		// text.
		assertEquals("User\n[ Vehicle ]\n0-60: 4.5s\n", database.getSomeRecords());
	}

	@Test
	public void storedFilesOfEachVersionAndCutOnesAreRead() throws Exception {
		// loadAllSectors reads settings through the static PreferenceReader.
		PreferenceReader.instance = new PreferenceReader(RuntimeEnvironment.getApplication());
		File folder = new File(Environment.getExternalStorageDirectory(), "zenrevia/results");
		folder.mkdirs();
		// Each file name is the negated version, which the loop below relies on. Version 0 writes
		// no leading version int.
		write(new File(folder, "0"), 0, 3, 0);
		write(new File(folder, "1"), StoredResults.VERSION_1, 3, 0);
		write(new File(folder, "2"), StoredResults.VERSION_2, 3, 0);
		write(new File(folder, "3"), StoredResults.VERSION_3, 3, 0);
		// A row is 8 + 4 + 8 × 3 = 36 bytes. Keeping 20 bytes of the last row leaves two whole
		// rows.
		write(new File(folder, "cut"), StoredResults.VERSION_3, 3, 20);

		Sector[] sectors = StoredResults.loadAllSectors();

		assertEquals(5, sectors.length);
		for (Sector sector : sectors) {
			String name = new File(sector.path).getName();
			int version = name.equals("cut") ? StoredResults.VERSION_3 : -Integer.parseInt(name);
			assertEquals("Run", sector.description);
			// rpm is written only for versions at or below VERSION_1; other files fall back to
			// 6500. In the same way, a data source of 2 and the car name appear only where their
			// fields were written.
			assertEquals(version <= StoredResults.VERSION_1 ? 7000 : 6500, sector.rpmForMaxSpeed);
			assertEquals(version <= StoredResults.VERSION_2 ? 2 : 0, sector.dataSource);
			assertEquals(version <= StoredResults.VERSION_3 ? "Audi" : "", sector.carName);
			assertEquals(name.equals("cut") ? 2 : 3, sector.count);
		}
	}

	/** A stored sector as the given version wrote it, with three rows, the last one cut to the given length. */
	private static void write(File file, int version, int rows, int cut) throws IOException {
		// Writes the fields in the format's order: a version int for negative versions only, then
		// the rpm, then the description length and its UTF-16 chars. The data source and the car
		// name's length and chars follow, and then the rows.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		if (version < 0)
			out.writeInt(version);
		if (version <= StoredResults.VERSION_1)
			out.writeInt(7000);
		out.writeInt(3);
		out.writeChars("Run");
		if (version <= StoredResults.VERSION_2)
			out.writeInt(2);
		if (version <= StoredResults.VERSION_3) {
			out.writeInt(4);
			out.writeChars("Audi");
		}
		for (int i = 0; i < rows; i++) {
			// Each row is a long timestamp, an int, and three doubles.
			out.writeLong(1000000 + i * 100);
			out.writeInt(100);
			out.writeDouble(i * 0.5);
			out.writeDouble(i * 1.0);
			out.writeDouble(i * 1.0 + 1.0);
		}
		out.close();
		if (cut > 0) {
			RandomAccessFile cutFile = new RandomAccessFile(file, "rw");
			// Trims the file so that only cut bytes of the last row remain.
			cutFile.setLength(file.length() - 36 + cut);
			cutFile.close();
		}
	}

	private static AppDriver showStored() throws IOException {
		// Data source 2, with the list switched to stored sectors.
		AppDriver app = new AppDriver(2);
		app.showStoredSectors();
		return app;
	}

	private static void type(AppDriver app, int id, String text) {
		((EditText) app.activity.findViewById(id)).setText(text);
	}
}

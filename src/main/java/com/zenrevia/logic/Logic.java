package com.zenrevia.logic;

import android.content.Context;
import android.hardware.SensorManager;
import android.location.LocationManager;

import com.zenrevia.App;
import com.zenrevia.communication.BluetoothManager;
import com.zenrevia.communication.ExternalGpsManager;
import com.zenrevia.communication.ISpeedDataSourceManager;
import com.zenrevia.communication.OBD2AdapterManager;
import com.zenrevia.data.BusinessCore;
import com.zenrevia.logic.log.LoadedResults;
import com.zenrevia.logic.log.LogWriter;
import com.zenrevia.logic.log.OfflineResultStorage;
import com.zenrevia.model.DataSource;
import com.zenrevia.tests.TestGPSManager;
import com.zenrevia.ui.ZenreVia;

/**
 * Joins the live pipeline: the data providers feed the ResultStorage, and the analyzer chosen by
 * the data source preference turns its readings into sectors.
 */
public class Logic {

	public IDataAnalyzer dataAnalyzer;

	private final BusinessCore businessCore;
	private ResultStorage storage;
	private LogWriter logWriter;

	public Logic(ZenreVia activity) {
		BluetoothManager bluetoothManager = new BluetoothManager();
		ISpeedDataSourceManager externalGpsManager = App.emulateGpsInput()
				? new TestGPSManager(1000, new float[] { 0, 0, 0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30 })
				: new ExternalGpsManager(bluetoothManager);
		storage = new ResultStorage(
				(SensorManager) activity.getSystemService(Context.SENSOR_SERVICE),
				(LocationManager) activity.getSystemService(Context.LOCATION_SERVICE),
				externalGpsManager,
				new OBD2AdapterManager(bluetoothManager));

		int dataSource = PreferenceReader.instance.getDataSource();
		dataAnalyzer = createAnalyzer(dataSource == DataSource.ACC_DATA_SOURCE || dataSource == 3);

		businessCore = new BusinessCore(activity);
	}

	public BusinessCore getBusinessCore() {
		return businessCore;
	}

	/**
	 * The providers are registered on the calling thread, which has the looper that location
	 * updates need, before the storage thread starts.
	 */
	public void start() {
		storage.enableListener();
		storage.start();
		dataAnalyzer.start();
		if (App.isLogWriterEnabled()) {
			logWriter = new LogWriter(storage);
			logWriter.start();
		}
	}

	public void clear() {
		dataAnalyzer.clear();
		storage.clear();
	}

	public void destroy() {
		dataAnalyzer.close();
		storage.close();
		if (logWriter != null)
			logWriter.close();
	}

	/**
	 * Stops the live analyzer and providers and replays the loaded readings through a new
	 * analyzer, in real time when simulate is set.
	 */
	public void load(LoadedResults results, boolean simulate) {
		dataAnalyzer.close();
		storage.close();

		storage = new OfflineResultStorage(results, simulate);
		dataAnalyzer = createAnalyzer(results.sensorReadings.length > 0);

		storage.start();
		dataAnalyzer.start();
	}

	private IDataAnalyzer createAnalyzer(boolean accelerometer) {
		return accelerometer ? new AccelerometerDataAnalyzer(storage, false) : new SpeedDataAnalyzer(storage);
	}
}

/*
 * Settings screen built from the preferences XML resource. It shows each setting's current value
 * as its summary and fills the GPS and OBD device lists from paired Bluetooth devices. onCreate
 * looks up the preference widgets by key and fills the lists. onResume rebuilds every summary and
 * registers for shared-preference changes; onPause unregisters. On each change the unit system is
 * first synced with the imperial setting, so unit labels in the rebuilt summaries match it. Text
 * summaries read their values from PreferenceReader; the three list summaries show the selected
 * entry's label.
 */
package com.zenrevia.ui;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.zenrevia.R;
import com.zenrevia.communication.BluetoothManager;
import com.zenrevia.logic.PreferenceReader;
import com.zenrevia.model.Units;

import java.util.ArrayList;

public class AppPreferences 
	extends PreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener 
{	
	/**
	 * Null until onCreate looks them up; refreshAll dereferences all of them, so it must run after
	 * onCreate.
	 */
	EditTextPreference carMassTextPref, calibrateVectorTextPref,
		carCxTextPref, carAreaTextPref, powerTrainPowerLossTextPref,
		additionalMeasurementsTextPref, maxRpmTextPref, gThresholdPref,
		obdCorrectionFactorTextPref, minSpeedGpsTextPref;
	ListPreference gpsAdapter, obdAdapter, dataSource;
	CheckBoxPreference calibrationNotficationPref, graphTypePref;
	
	/**
	 * Its paired-device list is queried once per onCreate, so devices paired later appear only
	 * when the screen is recreated.
	 */
	BluetoothManager btManager = new BluetoothManager();
	
	/**
	 * These keys must match those in the preferences XML resource; findPreference returns null for
	 * an unknown key, and the later casts and refresh calls depend on each lookup succeeding.
	 */
	public static final String KEY_CARMASS_TEXTBOX = "carMass";	
	public static final String KEY_CAR_CX_TEXTBOX = "carCx";
	public static final String KEY_CAR_FRONT_AREA_TEXTBOX = "carFrontArea";
	public static final String KEY_POWER_TRAIN_POWERLOSS = "powerTrainPowerLoss";
	public static final String KEY_CALIBRATION_VECTOR = "calibrationVector";	
	public static final String KEY_CALIBRATION_NOTOFICATION = "calibrationNotification";
	public static final String KEY_ADDITIONAL_MEASUREMENTS = "additionalSpeedMeasurements";
	public static final String KEY_USEIMPERIAL_CHECKBOX = "useImperial";	
	public static final String KEY_GPS_DEVICE = "gpsDevice";
	public static final String KEY_OBD_DEVICE = "obdDevice";
	public static final String KEY_DATA_SOURCE = "dataSourceType";
	public static final String KEY_MAX_RPM = "maxCarRpm";
	public static final String KEY_G_THRESHOLD = "gThreshold";
	public static final String KEY_GRAPH_TYPE = "graphType";
	public static final String KEY_MIN_SPEED_DIFFERENCE_GPS = "minSpeedDifferenceGps";
	public static final String KEY_OBD_CORRECTION_FACTOR = "obdCorrectionFactor";
	
	@SuppressWarnings("deprecation")
	@Override
	  protected void onCreate(Bundle savedInstanceState)
	  {
		  super.onCreate(savedInstanceState);
		  
		  // Must come before the findPreference calls, which search the hierarchy this inflates.
		  addPreferencesFromResource(R.xml.preferences);
		  
		  carMassTextPref = (EditTextPreference) this.getPreferenceScreen().findPreference(KEY_CARMASS_TEXTBOX); 
		  carCxTextPref = (EditTextPreference) this.getPreferenceScreen().findPreference(KEY_CAR_CX_TEXTBOX); 
		  carAreaTextPref = (EditTextPreference) this.getPreferenceScreen().findPreference(KEY_CAR_FRONT_AREA_TEXTBOX); 
		  minSpeedGpsTextPref = (EditTextPreference) this.getPreferenceScreen().findPreference(KEY_MIN_SPEED_DIFFERENCE_GPS); 
		  gpsAdapter = (ListPreference) this.getPreferenceScreen().findPreference(KEY_GPS_DEVICE);
		  obdAdapter = (ListPreference) this.getPreferenceScreen().findPreference(KEY_OBD_DEVICE);
		  dataSource = (ListPreference) this.getPreferenceScreen().findPreference(KEY_DATA_SOURCE);
		  powerTrainPowerLossTextPref = (EditTextPreference) this.getPreferenceScreen().findPreference(KEY_POWER_TRAIN_POWERLOSS);
		  calibrateVectorTextPref = (EditTextPreference) this.getPreferenceScreen().findPreference(KEY_CALIBRATION_VECTOR); 
		  additionalMeasurementsTextPref = (EditTextPreference) this.getPreferenceScreen().findPreference(KEY_ADDITIONAL_MEASUREMENTS); 
		  graphTypePref = (CheckBoxPreference) this.getPreferenceScreen().findPreference(KEY_GRAPH_TYPE);
		  maxRpmTextPref = (EditTextPreference) this.getPreferenceScreen().findPreference(KEY_MAX_RPM);
		  gThresholdPref = (EditTextPreference) this.getPreferenceScreen().findPreference(KEY_G_THRESHOLD);
		  calibrationNotficationPref = (CheckBoxPreference) this.getPreferenceScreen().findPreference(KEY_CALIBRATION_NOTOFICATION);
		  obdCorrectionFactorTextPref = (EditTextPreference) this.getPreferenceScreen().findPreference(KEY_OBD_CORRECTION_FACTOR);
		  // Runs after the lookups because both methods work on gpsAdapter and obdAdapter.
		  InitializeBTDevices();
		  InitializeOBDDevices();
		  // The data source list takes its labels and values from these array resources.
		  dataSource.setEntries(R.array.dataSourceEntries);
		  dataSource.setEntryValues(R.array.dataSourceValues);
		  // Goes to onPreferenceChange below, which accepts every value.
		  dataSource.setOnPreferenceChangeListener(this);
	    
	  }
	
	@Override
	protected void onResume() {
	    super.onResume();
	    refreshAll();
	    // Registered only while the screen is in the foreground; onPause pairs this with the
	    // unregister call.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	protected void refreshAll() {
		refreshCarMass();
		refreshCarCx();
		refreshCarArea();	
		refreshMinSpeedDiffGps();
		refreshGpsDevice();
		refreshOBDDevice();
		refreshDataSource();
		refreshPowerTrain();
		refreshAdditionalMeasurements();
		refreshMaxRpm();
		refreshGThreshold();   
		refreshOBDCorrectionFactor();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	   
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, 
				String key) 
	{
	    // Runs for every key. Units go first because several summaries append Units.current
	    // labels.
	    applySimplePreferences();
	    refreshAll();
	    
	    
	}
	
	/**
	 * Appends the mass unit label of the current unit system.
	 */
	private void refreshCarMass() {
		carMassTextPref.
			setSummary (Integer.toString(PreferenceReader.instance.getCarMass()) + " " + Units.current.mass.unit);
	}
	
	private void refreshCarCx() {
		carCxTextPref.
			setSummary (Double.toString(PreferenceReader.instance.getCarCx()));
			
	}
	
	/**
	 * Shown in the small distance unit with a superscript two appended for area.
	 */
	private void refreshCarArea() {
		carAreaTextPref.
			setSummary (Double.toString(PreferenceReader.instance.getCarFrontArea()) + " " + Units.current.distanceSmall.unit  + "\u00b2");
			
	}
	
	private void refreshPowerTrain() {
		powerTrainPowerLossTextPref.
			setSummary (Integer.toString(PreferenceReader.instance.getPowerTrainPowerLoss()) + " %");
			
	}	
	
	private void refreshMaxRpm() {
		maxRpmTextPref.
			setSummary (Integer.toString(PreferenceReader.instance.getMaxCarRpm()));
			
	}	
	
	private void refreshGThreshold() {
		gThresholdPref.
			setSummary (Double.toString(PreferenceReader.instance.getGThreshold()));
			
	}	
	
	private void refreshOBDCorrectionFactor() {
		
		obdCorrectionFactorTextPref.
			setSummary (Double.toString(PreferenceReader.instance.getObdCorrectionFactor()));
	}	
	
	/**
	 * intValue drops any fractional part of the stored difference, e.g. 2.7 shows as "2".
	 */
	private void refreshMinSpeedDiffGps() {
		minSpeedGpsTextPref.
			setSummary (Integer.toString(PreferenceReader.instance.getMinGpsSpeedDiff().intValue()) + " " + Units.current.speed.unit);
	}
	
	/**
	 * getEntry returns the label matching the stored value, or null when no entry matches.
	 */
	private void refreshGpsDevice() {
		//The display name is just set as summary
		gpsAdapter.setSummary(gpsAdapter.getEntry());
	}
	private void refreshOBDDevice() {
		//The display name is just set as summary
		obdAdapter.setSummary(obdAdapter.getEntry());
	}
	
	private void refreshDataSource() {
		//The display name is just set as summary
		dataSource.setSummary(dataSource.getEntry());
	}
	
	/**
	 * Also sets the text, so the edit dialog opens with the stored string.
	 */
	private void refreshAdditionalMeasurements() {
		additionalMeasurementsTextPref.
		setSummary (PreferenceReader.instance.getAdditionalMeasurements());
		additionalMeasurementsTextPref.
			setText (PreferenceReader.instance.getAdditionalMeasurements());
			
	}
	
	private void applySimplePreferences() {
	    // Reassigns only when the setting and the current units disagree; the unbraced else
	    // belongs to the inner if.
	    if (PreferenceReader.instance.getUseImperial() != (Units.current == Units.imperial  ))
	    	if (PreferenceReader.instance.getUseImperial())
	    		Units.current = Units.imperial;
	    	else
	    		Units.current = Units.metric;
	}
	
	/**
	 * Entry 0 is the default value. Paired devices follow, labeled by name with their address as
	 * value. The selected index is the last entry whose value equals the saved one, or 0 when none
	 * does. Example: two paired devices with the saved address on the second gives index 2.
	 * setValueIndex then writes the chosen value through the preference.
	 */
	private void InitializeOBDDevices() {
		ArrayList<BluetoothDevice> devices = btManager.getPairedDevices();
		CharSequence[] entries = new CharSequence[devices.size() + 1];
		CharSequence[] entryValues = new CharSequence[devices.size() + 1];
		int index = 0;
		
		String defaultValue = getResources().getString(R.string.obd_device_default_value);
		String currentValue = PreferenceReader.instance.getOBDDevice();
		entries[0] = defaultValue;
		entryValues[0] = defaultValue;
		//If we do not have a real default value, but a saved value, persist it
		if (!currentValue.equals(defaultValue) && !currentValue.equals("") && entries.length == 1) {
			entries = new CharSequence[2];
			entryValues = new CharSequence[2];
			entryValues[0] = defaultValue;
			entries[0] = defaultValue;
			entries[1] = currentValue;
			entryValues[1] = currentValue;
		}
		
		int i = 1;
		for (BluetoothDevice device : devices) {
			entries[i] = device.getName();
			entryValues[i] = device.getAddress();
			i++;
		}	
		// Starts at 1 because 0 is the default; a later match overwrites an earlier one.
		for (i = 1; i < entries.length; i++) {
			if (entryValues[i].equals(currentValue)) {
				index = i;
			}
		}
		
		obdAdapter.setEntries(entries);
		obdAdapter.setEntryValues(entryValues);
		obdAdapter.setValueIndex(index);
		obdAdapter.setSummary(entries[index]);
		obdAdapter.setKey(KEY_OBD_DEVICE);
		
	}
	/**
	 * Same list building as InitializeOBDDevices, using the GPS default string and saved GPS
	 * device; also registers this activity as the change listener.
	 */
	private void InitializeBTDevices() {		
		gpsAdapter.setOnPreferenceChangeListener(this);
		
		ArrayList<BluetoothDevice> devices = btManager.getPairedDevices();
		CharSequence[] entries = new CharSequence[devices.size() + 1];
		CharSequence[] entryValues = new CharSequence[devices.size() + 1];
		int index = 0;
		
		String defaultValue = getResources().getString(R.string.gps_device_default_value);
		String currentValue = PreferenceReader.instance.getGpsDevice();
		entries[0] = defaultValue;
		entryValues[0] = defaultValue;
		//If we do not have a real default value, but a saved value, persist it
		if (!currentValue.equals(defaultValue) && !currentValue.equals("") && entries.length == 1) {
			entries = new CharSequence[2];
			entryValues = new CharSequence[2];
			entryValues[0] = defaultValue;
			entries[0] = defaultValue;
			entries[1] = currentValue;
			entryValues[1] = currentValue;
		}
		
		int i = 1;
		for (BluetoothDevice device : devices) {
			entries[i] = device.getName();
			entryValues[i] = device.getAddress();
			i++;
		}	
		for (i = 1; i < entries.length; i++) {
			if (entryValues[i].equals(currentValue)) {
				index = i;
			}
		}
		
		gpsAdapter.setEntries(entries);
		gpsAdapter.setEntryValues(entryValues);
		gpsAdapter.setValueIndex(index);
		gpsAdapter.setSummary(entries[index]);
		gpsAdapter.setKey(KEY_GPS_DEVICE);
		
	}
	
	  @Override
	    public boolean onPreferenceChange(Preference prefs, Object newValue) {
	    	return true;
	    }
	
}

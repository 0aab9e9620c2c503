/*
 * Typed accessors over the app's default SharedPreferences, with built-in defaults for each
 * setting. Numeric settings are stored as strings and parsed on every read. The shared static
 * instance is read directly by ResultStorage when it chooses a data source, so it must be assigned
 * first.
 */
package com.zenrevia.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenrevia.logic.common.Vector;
import com.zenrevia.ui.graph.GraphView;

public class PreferenceReader {

	public static PreferenceReader instance = null; 
	
	public SharedPreferences preferences = null;
	
	public PreferenceReader(Context context) {
		super();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}


	/**
	 * An unparsable stored value yields 0.0, not the "0.3" default.
	 */
	public double getCarCx()
	{
		double toReturn = 0.0;
		try {
			//get the correct string for car Cx
			toReturn = Double.parseDouble(preferences.getString("carCx", "0.3"));
		}
		catch(NumberFormatException e){};
		
		return toReturn;		
	}

	public double getCarFrontArea()
	{
		double toReturn = 0.0;
		try {
			//get the correct string for front area
			toReturn = Double.parseDouble(preferences.getString("carFrontArea", "2.0"));			
		}
		catch(NumberFormatException e){}
		
		return toReturn;		
	}

	
	/**
	 * Like the other fixed getters, falls back to 0 rather than the default when parsing fails.
	 */
	public int getCarMass()
	{
		int toReturn = 0;
		try {
			//get the correct string for car mass
			toReturn = Integer.parseInt(preferences.getString("carMass", "1200"));			
		}
		catch(NumberFormatException e){}
		
		return toReturn;
		
	}

	public boolean getUseImperial(){
		// get default for the use imperial
		return preferences.getBoolean("useImperial", true);		
	}
	
	public boolean getPlayCalibrationNotification(){
		return preferences.getBoolean("calibrationNotification", true);	
	}

	/**
	 * A value stored under this key with a non-string type raises ClassCastException, which is
	 * turned into an empty string.
	 */
	public String getGpsDevice() {
		String gpsDevice = "";
		try {
			// get the stored gps device
			gpsDevice = preferences.getString("gpsDevice", "");
		} catch (ClassCastException e) {
		}

		return gpsDevice;
	}
	
	public String getOBDDevice() {
		String obdDevice = "";
		try {
			// get the stored OBD device
			obdDevice = preferences.getString("obdDevice", "");
		} catch (ClassCastException e) {
		}

		return obdDevice;
	}

	/**
	 * On a bad stored value the default is parsed instead; if the default itself isn't a number,
	 * NumberFormatException propagates to the caller.
	 */
	public Integer getInteger(String key, String dafaultValue) {
		Integer toReturn  = null;
		try {
			//parse the stored string, fall back to the default on failure
			toReturn = Integer.parseInt(preferences.getString(key, dafaultValue));			
		}
		catch(NumberFormatException e){
			toReturn = Integer.parseInt(dafaultValue);
		}
		
		return toReturn;
		
	}
	
	public Double getDouble(String key, String dafaultValue) {
		Double toReturn  = null;
		try {
			//parse the stored string, fall back to the default on failure
			toReturn = Double.parseDouble(preferences.getString(key, dafaultValue));			
		}
		catch(NumberFormatException e){
			toReturn = Double.parseDouble(dafaultValue);
		}
		
		return toReturn;
		
	}
	public boolean getBoolean(String key, boolean dafaultValue) {
		return preferences.getBoolean(key, dafaultValue);
	}
	public String getString(String key, String dafaultValue) {
		return preferences.getString(key, dafaultValue);
	}
	
	public Integer getMinGpsSpeedDiff(){
		return getInteger("minSpeedDifferenceGps", "30");
	}
	
	public Integer getMaxCarRpm(){
		return getInteger("maxCarRpm", "6500");
	}
	
	public double getGThreshold(){
		return getDouble("gThreshold", "0.4");
	}
	
	public Integer getDataSource(){
		return getInteger("dataSourceType", "0");
	}

	public Integer getPowerTrainPowerLoss(){
		return getInteger("powerTrainPowerLoss", "15");
	}

	public String getAdditionalMeasurements(){
		// Default lists three speed ranges, one per line, joined with the platform line separator.
		return getString("additionalSpeedMeasurements", "40-80" + System.getProperty("line.separator") + "80-120" + System.getProperty("line.separator") + "100-150");
	}
	
	public Vector getCalibrationVector(){
		return new Vector(getString("calibrationVector", ""));
	}

	public int getCurrentGraphType(){
		// A true preference maps to power vs rpm, false to speed vs time.
		return getBoolean("graphType", false) ? GraphView.GRAPH_TYPE_POWER_VS_RPM : GraphView.GRAPH_TYPE_SPEED_VS_TIME;
	}
	
	public void setCalibrationVector(Vector vector){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("calibrationVector", vector.toString());
		// commit writes synchronously and blocks until the value is stored.
		editor.commit();
	}


	public double getObdCorrectionFactor() {
		return getDouble("obdCorrectionFactor", "0.98");
	}

}

/*
 * Declares the contract for an analyzer: start and close it, trigger accelerometer calibration,
 * read live speed, acceleration, sector figures and status, clear its state, and register a
 * callback for sector changes.
 */
package com.zenrevia.logic;

import android.os.Handler;

import com.zenrevia.logic.common.Status;
import com.zenrevia.model.Sector;
import com.zenrevia.model.SectorList;

public interface IDataAnalyzer 
{		
	public void start();
	public void calibrate();
	public boolean isCalibrating();
	public String getCalibrationString();
	public SectorList getSectors();
	public Sector getActiveSector();
	public double getCurrentSpeed();
    public double getCurrentAcceleration();    
    public double getSectorTime();
    public double getSectorDistance();
    public Status getStatus();
    public void clear();
    public void close();
    public void setSectorsChangedListener(Handler handler, Runnable messageListener);
}

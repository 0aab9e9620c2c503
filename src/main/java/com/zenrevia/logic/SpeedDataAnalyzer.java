package com.zenrevia.logic;

import android.os.Handler;

import com.zenrevia.logic.common.Status;
import com.zenrevia.model.CarAccelerationSample;
import com.zenrevia.model.DataSource;
import com.zenrevia.model.LocationReading;
import com.zenrevia.model.Sector;
import com.zenrevia.model.SectorList;
import com.zenrevia.model.StopConditionCause;
import com.zenrevia.model.Units;

// This class performs sector detection based on timestamped speed samples.
//
// It runs as a thread that analyzes new speed samples whenever the storage signals them,
// and exposes the current speed, acceleration, distance and sector time.
//
public class SpeedDataAnalyzer extends Thread implements IDataAnalyzer
{
	
	// Active sector currently being created
	protected Sector activeSector;
	
	// List of currently detected sectors.
	protected final SectorList sectors = new SectorList();

	/**
	 * Capacity of accelerationSamples; an active sector that fills it ends with
	 * STOP_SECTOR_LENGTH.
	 */
	private static final int maxStoredSamples = 5000;
	
	// Whether the sector detection thread is to be terminated.
	protected boolean closed = false;
	
	// Whether the start of a sector has been detected.
	protected boolean startDetected = false;
	
	// Whether the stop of a sector has been detected.
	protected boolean stopDetected = false;
	
	// Time in milliseconds after the last max speed before the sector is stopped
	protected int timeBelowMaxSpeedToStop = 3000; 

	// Index of last analyzed sample of speed samples 
	protected int lastAnalyzedSample = -1;
	
	// Current samples count in the current analyzed sector
	protected int samplesCount = 0;
	
	// Max speed and the time it was reached
	protected long maxSpeedTimeStamp = 0;
	protected double maxSpeed = 0;
	
	// RPM for max speed (filled only when available in incoming data)
	protected int rpmForMaxSpeed = 0;
	
	// Minimum time span in milliseconds over which the start acceleration is measured
	protected int averagingTimeForStartCondition = 2000;
	
	// Minimum acceleration in m/s2 for considering the car is triggering a start of new sector
	protected float minAccelerationToTriggerStart = 0.5f;
	
	// Time span in milliseconds of samples kept while waiting for a start
	protected int minSamplesTimeBeforeStart = 3000;
	
	// Current sector distance
	protected double currentDistance = 0;
	
	// Current sector time
	protected double currentSectorTime = 0;
	
	// TimeStamp when last analyzed sample was encountered
	protected long lastAnalyzedSampleTime = 0;

	// Last observed speed
	protected float currentSpeed;
	
	// Max time in milliseconds without analyzed samples before the location provider is considered timed out
	protected int gpsTimeout = 3000;
	
	// Storage for acquired location samples.
	protected ResultStorage storage;
	
	// Handler that can receive notifications when the sectors list changes.
	private Handler sectorsChangedHandler;
	
	// Runnable message that will be posted to the handler.
	private Runnable sectorsChangedMessage;
	
	// Auto-clear sectors
	public boolean autoClearSectors = true;
	
	// OBD speed correction factor
	protected double obdSpeedFactor = 1.0f;
	
	// Data source
	protected int dataSource = 0;
	
	/**
	 * Samples of the current sector, oldest at index 0; only the first samplesCount entries are
	 * valid.
	 */
	protected CarAccelerationSample[] accelerationSamples;
	
	// Constructor that initializes the detection algorithm
	public SpeedDataAnalyzer(ResultStorage storage)
	{
		this.storage = storage;
	
		accelerationSamples = new CarAccelerationSample[maxStoredSamples];
		
		// clear() reads the correction factor and data source from PreferenceReader.instance,
		// which must be set before construction.
		clear();
	}
	
	// Detection loop: analyzes new samples each time the storage signals them
	public void run()
	{
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		
		while (!closed)
		{
			try { 
				// Blocks until the storage signals new readings; an interrupt is ignored and the
				// loop re-checks closed.
				storage.analyzerSemaphore.acquire();
			} catch (InterruptedException e) {
			}
			
			// close() sets closed before releasing the semaphore, so a wake-up from close() exits
			// here without analyzing.
			if (closed)
				break;
			
			// Analyze data
			StopConditionCause stopCond = AnalyzeSamples();
			
			// We have a new sector! :-)
			if (stopCond != StopConditionCause.STOP_NONE)
			{
				int id = sectors.size();
				activeSector.setData("Sector " + id, accelerationSamples, samplesCount, PreferenceReader.instance.getDataSource());
				activeSector.createName();
				activeSector.stopCause = stopCond;
				if (rpmForMaxSpeed > 0)
					activeSector.rpmForMaxSpeed = rpmForMaxSpeed;
				
				// filter sectors too close in speed difference.
				if (activeSector.getSpeedDifference() > PreferenceReader.instance.getMinGpsSpeedDiff().intValue() / Units.current.speed.factor)
				{
					// Only sectors above the minimum speed difference are kept and announced, but
					// their samples are still cleared below.
					sectors.add(activeSector);
					
					fireSectorsChanged();
				}
				// delete analyzed samples
				if (autoClearSectors)
				{
					// When no reading was marked analyzed, storage.clear gets index 0 rather than
					// -1.
					if (lastAnalyzedSample==-1)
						lastAnalyzedSample=0;
					storage.clear(0, lastAnalyzedSample);
					// Resets lastAnalyzedSample to -1 and creates a fresh active sector, so
					// detection restarts from the first stored reading.
					clear();
				}
			}
		}
	}

	public void calibrate()
	{
		// No calibration is needed for speed-based analysis.
	}
	
	// Analyze and store car acceleration samples based on location samples (either GPS-based or OBD-based)
	// and detects timestamps of start and stop events
	private StopConditionCause AnalyzeSamples()
	{
		double accumulatedDistance=0;
		StopConditionCause stopCond = StopConditionCause.STOP_NONE;
		// On a stop the loop breaks before lastAnalyzedSample advances, so the triggering reading
		// stays unmarked.
		for (int i = lastAnalyzedSample + 1; i < storage.locationsCount; i++)
		{
			// The OBD correction below writes back into this stored reading, not a copy.
			LocationReading currentLocSample = storage.locationReadings[i];
			
			// Apply the OBD speed correction
			if (dataSource == DataSource.OBD_DATA_SOURCE)
				currentLocSample.gpsSpeed *= obdSpeedFactor;
			
			float endSpeed = currentLocSample.gpsSpeed;
			double beginSpeed;
			long beginTimeStamp;
			// Each sample starts where the previous one ended (speed, time, distance); the first
			// one has zero time span.
			if (samplesCount>0)
			{
				beginSpeed=accelerationSamples[samplesCount - 1].endSpeed;
				beginTimeStamp=accelerationSamples[samplesCount - 1].endTimeStamp;
				accumulatedDistance=accelerationSamples[samplesCount - 1].endDistance;
			}
			else
			{
				beginSpeed=endSpeed;
				beginTimeStamp=storage.locationReadings[i].timestamp;
			}

			// Build sample for fast analysis of starts and stops.
			int timeSpan = (int)(storage.locationReadings[i].timestamp - beginTimeStamp);
			currentSpeed = endSpeed;
			// Speeds below 0.27 count as standstill in the sample; currentSpeed above keeps the
			// raw value.
			if (endSpeed < 0.27f)
				endSpeed = 0;
			CarAccelerationSample newSample = new CarAccelerationSample(
					beginTimeStamp,
					timeSpan,
					accumulatedDistance,
					beginSpeed,
					endSpeed);
			
			accelerationSamples[samplesCount]=newSample;

			samplesCount++;

			if (!startDetected)
			{
				currentSectorTime = 0;
				currentDistance = 0;
				
				// Search for a start condition if we haven't already detected one:
				// enough time span and enough average acceleration over the kept samples.
				timeSpan = (int)(newSample.endTimeStamp - accelerationSamples[0].beginTimeStamp);
				// Average acceleration over the kept window: speed rising from 0 to 2 over 2000 ms
				// gives 2 / 2000 * 1000 = 1.0.
				double acceleration = (newSample.endSpeed - accelerationSamples[0].beginSpeed)/timeSpan*1000.0;
				if (timeSpan >= averagingTimeForStartCondition && acceleration > minAccelerationToTriggerStart) {
					startDetected = true;
				}
				else {
					// if we are not starting, kill the oldest samples
					for (int j=samplesCount-1; j >= 0; j--) {
						if (accelerationSamples[samplesCount-1].endTimeStamp-accelerationSamples[j].beginTimeStamp >= minSamplesTimeBeforeStart) {
							if (j>0) {
								for (int k = 0; k < samplesCount-j; k++) {
									accelerationSamples[k] = accelerationSamples[k+j];
									// Distances are rebuilt so the first kept sample begins at 0.
									accelerationSamples[k].beginDistance = (k == 0) ? 0 : accelerationSamples[k-1].endDistance;
									accelerationSamples[k].endDistance = accelerationSamples[k].beginDistance + 
												accelerationSamples[k].travelledDistance;
								}
								samplesCount -= j;
							}

							// Stops at the newest qualifying j; if no window reaches the span,
							// nothing is dropped.
							break;
						}
					}
				}
			}
			else 
			{
				// maxSpeed is NaN after clear(), so the first sample after a start always becomes
				// the maximum.
				if (Double.isNaN(maxSpeed) || maxSpeed < newSample.endSpeed) {
					maxSpeed = newSample.endSpeed;
					maxSpeedTimeStamp = newSample.endTimeStamp;
					
					if (currentLocSample.obdRpm != 0)
						rpmForMaxSpeed = currentLocSample.obdRpm;
				}
				
				currentDistance = newSample.endDistance;
				// Seconds since the first kept sample, so the pre-start window retained above is
				// included.
				currentSectorTime = (newSample.endTimeStamp - accelerationSamples[0].beginTimeStamp) * 0.001;
				
				// Search for a stop condition if sector already started
				// 1- Stops if the sample buffer is full
				if (samplesCount==maxStoredSamples)
				{
					stopCond=StopConditionCause.STOP_SECTOR_LENGTH;
					break;
				}
				
				// 2- Stops if max speed was not exceeded for too long.
				else if (maxSpeedTimeStamp != 0 && newSample.endTimeStamp -maxSpeedTimeStamp > timeBelowMaxSpeedToStop) 
				{	
					// Ends the sector once more than timeBelowMaxSpeedToStop ms pass without a new
					// maximum.
					stopCond=StopConditionCause.STOP_SPEED_REDUCED;
					break;
				}
			}

			lastAnalyzedSample = i;
			// Wall-clock time of the last analyzed reading, compared against gpsTimeout in
			// getStatus().
			lastAnalyzedSampleTime = System.currentTimeMillis();
		}
		
		return stopCond;
	}

	public Sector getActiveSector()
	{
		return activeSector;
	}

	public void clear()
	{
		startDetected = false;
		stopDetected = false;
		lastAnalyzedSample = -1;
		samplesCount = 0;
		maxSpeedTimeStamp = 0;
		maxSpeed = Double.NaN;
		rpmForMaxSpeed = 0;
		currentSectorTime = 0;
		currentDistance = 0;
				
		activeSector = new Sector("Active");
		obdSpeedFactor = PreferenceReader.instance.getObdCorrectionFactor();
		dataSource = PreferenceReader.instance.getDataSource();
	}
	
	public Status getStatus()
	{
		// A timeout while started resets detection through clear(); the next call then reports
		// Waiting or Calibrated.
		boolean gps_timeout = ((System.currentTimeMillis() - lastAnalyzedSampleTime) > gpsTimeout);
		Status status;
		
		if (startDetected)
		{
			if (gps_timeout)
			{
				clear();
			}
			status = Status.Started;
		}
		else if (stopDetected)
		{
			if (gps_timeout)
			{
				clear();
			}
			status = Status.Stopped;
		}
		else
		{
			if (gps_timeout)
			{
				status = Status.Waiting;
			}
			else
			{
				status = Status.Calibrated;
			}
		}

		return status;
	}

	public void close()
	{
		try
		{
			closed=true;
			// Wakes the run loop if it is blocked in acquire().
			storage.analyzerSemaphore.release();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public double getSectorTime()
	{
		return currentSectorTime;
	}

	public double getCurrentSpeed()
	{
		return currentSpeed;
	}

	public double getSectorDistance()
	{
		return currentDistance;
	}
	
	public void setSectorsChangedListener(Handler handler, Runnable message)
	{
		sectorsChangedHandler = handler;
		sectorsChangedMessage = message;
	}
	
    public SectorList getSectors()
    {
    	return sectors;
    }

    /**
     * Returns false when no listener is set, otherwise the result of post().
     */
    private boolean fireSectorsChanged()
    {
    	boolean success = false;
    	
    	if (sectorsChangedHandler != null)
    		success = sectorsChangedHandler.post(sectorsChangedMessage);
    	
    	return success;
    }
    
	public boolean isCalibrating()
	{
		return false;
	}

	public String getCalibrationString()
	{
		return null;
	}

	public double getCurrentAcceleration() {
		// Acceleration of the newest sample, or 0 when the buffer is empty.
		return (samplesCount > 0)?
			accelerationSamples[samplesCount-1].carAcceleration
			: 0;
	}
}

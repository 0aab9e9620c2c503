/*
 * Runs a background thread that turns accelerometer readings buffered in ResultStorage into
 * driving sectors. Each permit on the storage semaphore advances a phase machine: wait for a still
 * stretch to fix a reference vector and base rotation, detect the start of acceleration, then
 * build chained acceleration samples until a stop rule fires. A finished sector is named and
 * tagged with its calibration vector and stop cause. It is kept only if its speed difference
 * reaches the preference threshold, and an optional Handler callback announces it. A separate mode
 * averages readings into a per-axis offset vector stored in preferences, and the getters expose
 * the live values the thread updates.
 */
package com.zenrevia.logic;

import android.hardware.SensorManager;
import android.os.Handler;

import com.zenrevia.logic.common.Matrix;
import com.zenrevia.logic.common.Status;
import com.zenrevia.logic.common.Vector;
import com.zenrevia.model.CarAccelerationSample;
import com.zenrevia.model.Sector;
import com.zenrevia.model.SectorList;
import com.zenrevia.model.SensorReading;
import com.zenrevia.model.StopConditionCause;
import com.zenrevia.model.Units;

public class AccelerometerDataAnalyzer extends Thread implements IDataAnalyzer
{	
	//Constants
	protected final int			XAxis = 1;
	/**
	 * Axis codes are 1-based selectors: value arrays are indexed with code - 1, so YAxis reads
	 * values[1]. GPSSpeed selects the reading's GPS speed, and Vector3D selects the length of all
	 * three values.
	 */
	protected final int			YAxis = 2;
	protected final int			ZAxis = 3;
	protected final int			GPSSpeed = 4;
	protected final int 		Vector3D = 5;
	/**
	 * Replaced by the preference g threshold each time FindCalibrationCondition has a full window.
	 * It also bounds the acceleration spread that FindStopCondition treats as a static car.
	 */
	protected double			MaxAccError = 0.4D;			//error will be modified by preferences	
	/**
	 * Serves both as the length of the still window needed for calibration and as how long a
	 * static or angle-changed stretch must last before a stop is declared.
	 */
	protected final int			MinCarStop = 2500;			//number of milliseconds measured in static accelerations
	protected final int 		MinDecelerationTime = 3000;
	protected final int			StartingTime = 1000;	
	/**
	 * Compared with sectorTime, which is in seconds, so a sector ends after 60 s.
	 */
	protected final double 		MaxSectorLength = 60;
	protected final double 		StartSpeedThreshold = 0.5;
	/**
	 * Largest allowed shift of the rotated Z component from the calibrated reference before the
	 * suspension-factor path reports an angle change.
	 */
	protected final double 		MaxAllowedGDifference = 0.3;
	/**
	 * Compared with the difference between a reading's getLengthPow and calibrationVectorLength
	 * when detecting a start without calibrated input.
	 */
	protected final double 		MinLengthChangeToStart = 6; 
    
    //Calculation constants
    public final static double 	GCONSTANT = SensorManager.GRAVITY_EARTH; //9.81
    /**
     * Degrees of X-axis tilt removed per g of Y reading; for example, a Y of half of GCONSTANT
     * gives 1.35 degrees.
     */
    public final static double 	SUSPENSION_FACTOR = 2.7;
	/**
	 * A start is detected when the rotated Y component exceeds this value.
	 */
	public static final double 	MinAccToStart = 0.8D;			    
    public static final double 	MILE_LENGTH = 1.6093472d;
    public static final double 	SpeedDecreaseToStop = 5.555555555555555D;//20 [km/h]
    public static final double 	MinStartSpeedFromStoppedCondition = 0.2777777777777778D; //1 [km/h]
    /**
     * Capacity of accelerationSamples. Reaching it stops further sample creation and forces a
     * stop.
     */
    private static final int	maxStoredSamples = 5000;
    
    //Calculation control variables
    protected SensorReading 		lastAnalyzedSensorReading = null;
    protected boolean 				calibrationFinished = false;
    protected boolean 				startDetected = false;
    protected boolean 				stopDetected = false;
    /**
     * Index into storage.sensorReadings of the next reading to examine, shared by all phases.
     */
    protected int 					lastCheckedStorageSample = 0; 
    /**
     * Index into accelerationSamples of the next sample FindStopCondition checks.
     */
    protected int 					lastAnalyzedStopSample = 0;
    protected int 					firstAnalyzedStopSample = 0;    
    protected int 					samplesCount = 0;
    protected double 				currentSpeed = 0;
    protected double 				currentAcceleration = 0;    
    protected double 				sectorTime = 0;
    protected double 				sectorDistance = 0;
    protected double 				maxSpeed = 0;
    
    /**
     * Running acceleration range of the current stop window, reset to opposite extremes whenever
     * the window restarts.
     */
    protected double 				maxAccStopCondition;
    protected double 				minAccStopCondition;
    protected double 				maxLengthStopCondition;
    protected double 				minLengthStopCondition;
    protected int 					calibrationVectorOmmitedAxis = 0;
    
    //Result storage
    protected Vector 				startVector;
    
    /**
     * Begin time of the current stop window; 0 means no window has been opened yet.
     */
    protected long 					stopConditionTimestamp = 0;
    protected StopConditionCause 	stopConditionCause;
    
    //Math helpers
    protected double[] 				helperBuffer = new double[3];
	protected Vector 				currentVector = null;
	protected double 				calibrationAngle;
	protected double 				suspensionFactorAngle;	
	protected double 				calibrationVectorLength;	
	
	//Application communication
	protected ResultStorage 		storage;
	protected final SectorList 		sectors;
	protected Sector 				activeSector;
	private Handler 						sectorsChangedHandler;
	private Runnable 						sectorsChangedMessage;
    
    //Helper sample chains
	protected CarAccelerationSample[] accelerationSamples;
    CarAccelerationSample 			previousAccelerationSample = null;
	
	//Calculation matrices and reference values
	protected Vector 				calibrationVector;
	/**
	 * Calibration vector after the base rotation. Its Z component is the reference for the angle
	 * search and the angle-change test.
	 */
	protected Vector 				calibrationVectorRotated;
	protected Matrix 				baseRotationMatrix;
	protected Matrix 				suspensionFactorMatrix;
	protected Matrix 				vectorPositioningMatrix;

	private boolean 						closed = false;	
	private boolean 						useCalibratedInput = false;
	/**
	 * When true, each finished sector clears storage and resets the analyzer, so analysis restarts
	 * from calibration.
	 */
	public boolean 					autoClearSectors = true;
	/**
	 * Switches run into per-axis offset calibration until all three axes have enough samples.
	 */
	public boolean 					calibrateAccelerometer = false;
	/**
	 * Number of axes with enough offset samples, from 0 to 3; getStatus reports it while
	 * calibrating.
	 */
	private int 							calibratedSensors = 0;
	
	/**
	 * An axis reading counts as near zero below this magnitude.
	 */
	private final double 			accCalibrationLimit = 0.3D;
	private final int				accMinCalibrationSamples = 5;
	
	private Vector 					accCalibrationVector;
	private String 					accCalibrationString = "";
    
    /**
     * useVectorCalculation chooses the rotation-search path over the suspension-factor path for
     * the whole life of the analyzer. The stored offset vector is loaded from preferences.
     */
    public AccelerometerDataAnalyzer(ResultStorage storage, boolean useVectorCalculation)
	{
		this.storage = storage;		
		sectors = new SectorList();
		accelerationSamples = new CarAccelerationSample[maxStoredSamples];
		baseRotationMatrix = new Matrix();
    	suspensionFactorMatrix = new Matrix();
    	activeSector = new Sector("Active");
    	accCalibrationVector = PreferenceReader.instance.getCalibrationVector();
    	useCalibratedInput = useVectorCalculation;
	}
    
    /**
     * Takes effect on the next run pass, which then calls FindAccCalibrationVector instead of
     * doing sector analysis until calibration completes.
     */
    public void calibrate()
	{
		this.calibrateAccelerometer = true;
		calibratedSensors = 0;
		accCalibrationVector = new Vector();
	}
    
    public boolean isCalibrating()
    {
    	return calibrateAccelerometer;
    }
    
    public String getCalibrationString()
    {
    	return accCalibrationString;
    }
    
    public SectorList getSectors()
    {
    	return sectors;
    }
    
    public Sector getActiveSector()
    {
    	return activeSector;
    }
    
    /**
     * Returns the magnitude only, so a stored -3.2 is reported as 3.2; the getters below do the
     * same.
     */
    public double getCurrentSpeed()
    {
    	return currentSpeed < 0? -currentSpeed : currentSpeed;
    }
    
    public double getCurrentAcceleration()
    {
    	return currentAcceleration < 0? -currentAcceleration : currentAcceleration;
    }
    
    public double getSectorTime()
    {	    	
    	return sectorTime < 0? -sectorTime : sectorTime;
    }
    
    public double getSectorDistance()
    {
    	return sectorDistance < 0? -sectorDistance : sectorDistance;
    }
    
    public double getMaxSpeed()
    {
    	return maxSpeed < 0? -maxSpeed : maxSpeed;
    }
    
    /**
     * Each permit on storage.analyzerSemaphore drives one pass, and close also releases a permit
     * so the loop wakes, sees closed and exits. A pass runs only the current phase, in this order:
     * calibration, start search, then sample building with stop search.
     */
    public void run()
    {
    	currentThread().setPriority(Thread.NORM_PRIORITY);

    	while(!closed)
    	{
    		try { storage.analyzerSemaphore.acquire(); } 
    		catch (InterruptedException e) { }    		
    		if (closed)
    			break;
    		if (calibrateAccelerometer)
    		{
    			FindAccCalibrationVector();
    			continue;
    		}
    		// Cleared whenever offset calibration is not running, so the string is shown only
    		// during calibration.
    		accCalibrationString = "";
    		if (!calibrationFinished)
    		{	    		    		
    			//Finding calibration vector
    			FindCalibrationCondition();
    			continue;
    		}
    		else if (!startDetected)
    		{
    			//Finding vehicle start
    			FindStartCondition();    		
    			continue;
    		}
    		else if (!stopDetected)
    		{    			    	
    			CalculateCarAcceleration();
    			if (FindStopCondition())
    			{
    				// id is the list size before this sector is added.
    				int id = sectors.size();    				
    				activeSector.setData("Sector " + id, accelerationSamples, samplesCount, PreferenceReader.instance.getDataSource());
    				activeSector.createName();
    				activeSector.calibrationVector = calibrationVector;    				
    				activeSector.stopCause = stopConditionCause;
    				// The minimum speed difference from preferences is divided by the current
    				// speed unit factor before comparing. A sector below it is dropped, though
    				// autoClearSectors still resets.
    				if (activeSector.getSpeedDifference() >= PreferenceReader.instance.getMinGpsSpeedDiff() / Units.current.speed.factor)
    				{
    					sectors.add(activeSector);
    					fireSectorsChanged();
    				}
    				if (autoClearSectors)
    				{
    					// Storage is cleared using lastCheckedStorageSample before clear() sets
    					// that index to zero.
    					storage.clear(lastCheckedStorageSample, 0);
    					clear();    					
    				}
    			}
    		}
    	}
    }
    
    /**
     * An axis value is summed only when the other two axes read near zero; for example, Z counts
     * when X and Y are both under 0.3. Each pass rescans all stored readings from scratch and
     * rebuilds the sums.
     */
    private void FindAccCalibrationVector()
	{
		int[] calibrationSamples = new int[3];
		accCalibrationVector = new Vector();
		for (int i = 0; i < storage.sensorReadingCount; i++)
			{
				SensorReading sns = storage.sensorReadings[i];
				boolean xCallibrated = Math.abs(sns.values[0]) < accCalibrationLimit;
				boolean yCallibrated = Math.abs(sns.values[1]) < accCalibrationLimit;
				boolean zCallibrated = Math.abs(sns.values[2]) < accCalibrationLimit;
				if (xCallibrated && yCallibrated)
				{
					calibrationSamples[2]++;
					accCalibrationVector.values[2] += sns.values[2]; 
				}
				if (xCallibrated && zCallibrated)
				{	
					calibrationSamples[1]++;
					accCalibrationVector.values[1] += sns.values[1];
				}
				if (yCallibrated && zCallibrated)
				{
					calibrationSamples[0]++;
					accCalibrationVector.values[0] += sns.values[0];
				}				
			}
		
		calibratedSensors = 0;
		for (int i = 0; i < 3; i++)
		{
			// The count must be strictly greater than accMinCalibrationSamples, so each axis needs
			// at least 6 readings.
			if (calibrationSamples[i] > accMinCalibrationSamples)
				calibratedSensors++;
		}		
		
		// Only when all three axes are covered are the sums turned into averages, saved and
		// calibration ended; otherwise the next pass tries again.
		if (calibratedSensors == 3)
		{
			for (int i = 0; i < 3; i++)
				accCalibrationVector.values[i] = accCalibrationVector.values[i] / calibrationSamples[i];
			PreferenceReader.instance.setCalibrationVector(accCalibrationVector);
			calibrateAccelerometer = false;
		}
		
		if (storage.sensorReadingCount > 0)
		{
			// Shows the latest raw reading, for example 0.12 -0.03 9.79.
			Vector last = new Vector(storage.sensorReadings[storage.sensorReadingCount - 1].values);
			accCalibrationString = String.format("%2.2f %2.2f %2.2f", last.values[0], last.values[1], last.values[2]);
		}
	}
    
    /**
     * Converts one stored reading per call into a CarAccelerationSample, using the previous
     * reading's values and the time gap to the current one. The first reading after a reset, or a
     * null one, only primes lastAnalyzedSensorReading.
     */
    protected void CalculateCarAcceleration()
    {
    	if (lastCheckedStorageSample >= storage.sensorReadingCount || samplesCount >= maxStoredSamples) //nothing to fetch or calculate
    		return;
    	
    	SensorReading carAccSample = storage.sensorReadings[lastCheckedStorageSample];  
    	if (lastAnalyzedSensorReading == null || carAccSample == null)
    	{
    		lastCheckedStorageSample++;
    		lastAnalyzedSensorReading = carAccSample;
    		return;
    	}
    	// A zero or negative gap produces no sample, but the index still advances past the
    	// reading.
    	int elapsedTimeMilliseconds = (int)(carAccSample.timestamp - lastAnalyzedSensorReading.timestamp);
    	
	    if (elapsedTimeMilliseconds > 0)
	    { 	//car rotates around X axis to achieve max Y value (acceleration) 	    	
	    	currentVector = new Vector(lastAnalyzedSensorReading.values);	
	    	double carAcceleration; 	    	

	    	//Calculate acceleration using rotation matrix OR sunspansion factor with X axis rotation
			if (useCalibratedInput)
			{			
	    		// After the base rotation, the X angle is refined by a coarse-to-fine search with
	    		// steps of 2, 1, 0.5 and 0.25 degrees. At each step the vector is turned one way,
	    		// then the other, while its Z component gets no farther from the reference Z. Y of
	    		// the result becomes carAcceleration.
	    		currentVector.RotateAroundX(baseRotationMatrix, helperBuffer);
	    		//hillClimbing algorithm to choose proper angle		    	
		    	for (double angle = 2D; angle >= 0.25D; angle /= 2D)
		    	{
		    		vectorPositioningMatrix = new Matrix();
		    		vectorPositioningMatrix.ConstructRotationAroundX(Math.toRadians(-angle));
		    		Vector checkVector = new Vector(currentVector.values);
		    		while (Math.abs(calibrationVectorRotated.values[ZAxis - 1] - checkVector.values[ZAxis - 1]) 
		    				<= Math.abs(calibrationVectorRotated.values[ZAxis -1] - currentVector.values[ZAxis - 1]))
		    		{				    			
		    			// The last accepted rotation is kept; each loop ends on the first step
		    			// that moves Z away.
		    			currentVector = new Vector(checkVector.values);
		    			checkVector.RotateAroundX(vectorPositioningMatrix, helperBuffer);	
		    		}
		    		vectorPositioningMatrix.ConstructRotationAroundX(Math.toRadians(angle));
		    		checkVector = new Vector(currentVector.values);
		    		while (Math.abs(calibrationVectorRotated.values[ZAxis - 1] - checkVector.values[ZAxis - 1]) 
		    				<= Math.abs(calibrationVectorRotated.values[ZAxis - 1] - currentVector.values[ZAxis - 1]))
		    		{				    			
		    			currentVector = new Vector(checkVector.values);
		    			checkVector.RotateAroundX(vectorPositioningMatrix, helperBuffer);	
		    		}		    		
		    	}   
		    	carAcceleration = currentVector.values[YAxis - 1];
			}
			else
			{
		    	currentVector.RotateAroundX(baseRotationMatrix, helperBuffer);
		    	//rotate this vector by suspension factor rotating angle
				suspensionFactorAngle = Math.toRadians((currentVector.values[YAxis - 1] / GCONSTANT) * SUSPENSION_FACTOR);
				suspensionFactorMatrix.ConstructRotationAroundX(-suspensionFactorAngle);
				currentVector.RotateAroundX(suspensionFactorMatrix, helperBuffer);
				carAcceleration = currentVector.values[YAxis - 1];
			}
			
			//create sample
			CarAccelerationSample sectorChainSample;
	    	// Each sample starts from the previous sample's endDistance and endSpeed, so distance
	    	// and speed carry across the sector; the first sample starts from zero.
	    	if (samplesCount == 0)
	    	{
	    		sectorChainSample = new CarAccelerationSample(carAcceleration, lastAnalyzedSensorReading.timestamp, elapsedTimeMilliseconds, 0, 0);
	    		previousAccelerationSample = sectorChainSample; 
	    	}
	    	else
	    	{
	    		// Falls back to the last stored sample if the chain reference is missing.
	    		if (previousAccelerationSample == null)
	    			previousAccelerationSample = accelerationSamples[samplesCount - 1];
	    		sectorChainSample = new CarAccelerationSample(
	    				carAcceleration, 
	    				lastAnalyzedSensorReading.timestamp, 
	    				elapsedTimeMilliseconds,  
	    				previousAccelerationSample.endDistance,
	    				previousAccelerationSample.endSpeed);
	    		previousAccelerationSample = sectorChainSample;
	    	}
	    			    	 
	    	sectorChainSample.accelerationVector = currentVector;    	
	    	accelerationSamples[samplesCount] = sectorChainSample;
	    	samplesCount++;
	    		    	
	    	currentSpeed = sectorChainSample.endSpeed;
	    	currentAcceleration = sectorChainSample.carAcceleration;
	    	sectorDistance = sectorChainSample.endDistance;
	    	// Timestamps are scaled by 0.001, so a span of 12500 gives 12.5, the value
	    	// MaxSectorLength is compared against.
	    	sectorTime = (sectorChainSample.endTimeStamp - accelerationSamples[0].beginTimeStamp) * 0.001;
	    	
	    	// Holds the largest speed magnitude of the sector for the speed-drop stop rule.
	    	maxSpeed = Math.max(Math.abs(currentSpeed), maxSpeed);
	    }	    
	    lastCheckedStorageSample++; 
	    lastAnalyzedSensorReading = carAccSample;	    
    }
   
    /**
     * Once storage spans MinCarStop, slides a window of that length forward one reading per call
     * until the chosen quantity stays within MaxAccError. The calibrated path checks total vector
     * length and averages all axes. The other path checks only Y and averages Y and Z; X stays 0
     * because code 0 matches no axis.
     */
    protected boolean FindCalibrationCondition()
    {    	
    	if (CheckSamplesAvailable(MinCarStop, lastCheckedStorageSample))
		{    		
    		//if GUI has set system to different preferences, change calibration criteria
    		MaxAccError = PreferenceReader.instance.getGThreshold();    		
    		if (useCalibratedInput)
			{
    			//check if vector length stays within error, then average all axes
    			calibrationFinished = CheckMaxDifference( MinCarStop, lastCheckedStorageSample, Vector3D, MaxAccError);
    			calibrationVector = new Vector(AverageSamplesOverTime(MinCarStop, lastCheckedStorageSample, XAxis, YAxis, ZAxis));
			}
			else
			{
				calibrationFinished = CheckMaxDifference( MinCarStop, lastCheckedStorageSample, YAxis, MaxAccError);
				//first component is not summed and stays 0
				calibrationVector = new Vector(AverageSamplesOverTime(MinCarStop, lastCheckedStorageSample, 0, YAxis, ZAxis));
			}
    		lastCheckedStorageSample++;
		}    	
    	
    	if (calibrationFinished)
		{
    		//save calibration vector's height and angle - they are needed to track if car is in acceleration phase
			calibrationVectorLength = calibrationVector.getLengthPow();
			// acos of the dot product with the unit Z vector gives the angle between the reference
			// and the Z axis. The base rotation turns readings back by this angle, so later phases
			// compare them against calibrationVectorRotated.
			calibrationAngle = Math.acos(Vector.Dot(new Vector(0, 0, 1), calibrationVector));
	    	
			//prepare base rotation matrix	
	    	baseRotationMatrix.ConstructRotationAroundX(-calibrationAngle);
	    	calibrationVectorRotated = new Vector(calibrationVector.values);
			calibrationVectorRotated.RotateAroundX(baseRotationMatrix, helperBuffer);     		    	    	
	    	return true;
		}
    	return false;
    }
    
    /**
     * Scans every unread reading until one has Y above MinAccToStart after the base rotation. The
     * suspension-factor path also applies the tilt correction and requires getLengthPow to differ
     * from calibrationVectorLength by more than MinLengthChangeToStart; the calibrated path skips
     * the angle search here.
     */
    protected boolean FindStartCondition()
    {
    	boolean startFound = false;    	
		
    	while(lastCheckedStorageSample < storage.sensorReadingCount)
    	{
    		currentVector = new Vector(storage.sensorReadings[lastCheckedStorageSample].values);
    		if (useCalibratedInput)
			{
				currentVector.RotateAroundX(baseRotationMatrix, helperBuffer);  
	    		startVector = new Vector(currentVector.values);
	    		startDetected = startVector.values[YAxis - 1] > MinAccToStart;
			}
			else
			{
				//rotate this vector by suspension factor rotating angle
		    	currentVector.RotateAroundX(baseRotationMatrix, helperBuffer);
				suspensionFactorAngle = Math.toRadians((currentVector.values[YAxis - 1] / GCONSTANT)* SUSPENSION_FACTOR);
				suspensionFactorMatrix.ConstructRotationAroundX(-suspensionFactorAngle);
				currentVector.RotateAroundX(suspensionFactorMatrix, helperBuffer);
				startDetected = currentVector.values[YAxis - 1] > MinAccToStart;
				
				//check if car isn't rotating (suspension to stop)
				startDetected &= Math.abs(currentVector.getLengthPow() - calibrationVectorLength) > MinLengthChangeToStart;
			}				    		
			lastCheckedStorageSample++;
			startFound = startDetected;
			if (startDetected)
			{     				 
				// The index was already advanced, so a hit at 40 moves to 41 and then back to 36,
				// letting sample building start just before the detected rise.
				lastCheckedStorageSample = Math.max(lastCheckedStorageSample - 5, 0); //go 5 samples back to see beginning of vehicle acceleration 
				break;
			}
    	}
    	return startFound;
    }
    
    /**
     * Checks each sample not yet examined and builds one more sample per check, so sample creation
     * keeps pace. A stop fires on a speed drop of SpeedDecreaseToStop from maxSpeed or on a sector
     * longer than MaxSectorLength. It also fires on a window of at least MinCarStop in which
     * acceleration stays within MaxAccError or, on the suspension-factor path, rotated Z has moved
     * from the reference.
     */
    protected boolean FindStopCondition()
    {
    	//check if storage capacity has been exceeded (big sectors or incorrect calibration)
    	if (samplesCount == maxStoredSamples)
    	{
    		stopDetected = true;
			return stopDetected;
    	}
    	  
    	while (lastAnalyzedStopSample < samplesCount)
    	{
    		CalculateCarAcceleration();
    		CarAccelerationSample currentSample = accelerationSamples[lastAnalyzedStopSample];
    		
    		//check if speed has decreased by defined value
    		if (maxSpeed - Math.abs(currentSample.endSpeed) >= SpeedDecreaseToStop)
    			{stopConditionCause = StopConditionCause.STOP_SPEED_REDUCED; stopDetected = true;}
    		
    		if (sectorTime > MaxSectorLength)
    			{stopConditionCause = StopConditionCause.STOP_SECTOR_LENGTH; stopDetected = true;}
    		
    		//check if deceleration lasts
    		if (!stopDetected)
    		{
    			// The range includes the current sample before the tests; after a reset it
    			// restarts with the next sample.
    			maxAccStopCondition = Math.max(currentSample.carAcceleration, maxAccStopCondition);
        		minAccStopCondition = Math.min(currentSample.carAcceleration, minAccStopCondition);
        		
        		boolean calibrationVectorChanged = false;
        		if (!useCalibratedInput)
        		{
        			calibrationVectorChanged = Math.abs(currentSample.accelerationVector.values[ZAxis - 1] - calibrationVectorRotated.values[ZAxis - 1]) > MaxAllowedGDifference; 
            		if (calibrationVectorChanged)
            			{stopConditionCause = StopConditionCause.STOP_ANGLE_CHANGE;}
        		}
        		// When both tests pass, the static cause wins because it is assigned last.
        		boolean minStaticTest = (maxAccStopCondition - minAccStopCondition) <= MaxAccError;
        		if (minStaticTest)
        			stopConditionCause = StopConditionCause.STOP_CAR_STATIC;
        		// The window restarts at this sample when neither condition holds or no window
        		// exists yet. For example, steady acceleration in a window opened at 10000 stops
        		// once a sample begins at 12500 or later.
        		if ((!calibrationVectorChanged && !minStaticTest) || stopConditionTimestamp == 0)
        		{ //reset the condition
        			maxAccStopCondition = -Double.MAX_VALUE;
        			minAccStopCondition = Double.MAX_VALUE;
        			stopConditionTimestamp = currentSample.beginTimeStamp;
        			firstAnalyzedStopSample = lastAnalyzedStopSample;
        		}
        		stopDetected |= currentSample.beginTimeStamp - stopConditionTimestamp >= MinCarStop;	
        		lastAnalyzedStopSample++;    		
    		}
    		
    		if (stopDetected)
    			break;
    	}
    	return stopDetected;
    }    
    
    /**
     * Averages the selected quantities over consecutive readings whose timestamps lie within
     * timeSpan of the reading at startingIndex. Each entry of summedValues is an axis code or
     * GPSSpeed; any other value leaves a constant 0. Returns zeros when no reading falls in the
     * window.
     */
    protected double[] AverageSamplesOverTime(int timeSpan, int startingIndex, int... summedValues)
    {
    	long startingTimeStamp = storage.sensorReadings[startingIndex].timestamp;
    	double[] summary = new double[summedValues.length];
    	
    	int counter = 0;
    	SensorReading sample;
    	while (startingIndex < storage.sensorReadingCount)
    	{
    		sample = storage.sensorReadings[startingIndex];
    		if (sample.timestamp - startingTimeStamp < timeSpan)
    		{
    			for (int i = 0; i < summedValues.length; i++)
    				if (summedValues[i] == XAxis)
    					summary[i] += sample.values[0];
    				else if (summedValues[i] == YAxis)    				
    					summary[i] += sample.values[1];
    				else if (summedValues[i] == GPSSpeed)
    					summary[i] += sample.gpsSpeed;
    				else if (summedValues[i] == ZAxis)
    					summary[i] += sample.values[2];
    			startingIndex++;
    			counter++;
    		}
    		else
    			break;
    	}    	
    	double multiplier = counter != 0? 1D / counter : 0;
    	for (int i = 0; i < summary.length; i++)
    		summary[i] *= multiplier;
    	
    	return summary;
    }
    
    /**
     * Returns true when max minus min of the chosen quantity, over readings within timeSpan of the
     * start, stays strictly below maxDifference; it returns false as soon as the spread exceeds
     * it. Null readings are skipped, and out-of-window readings are passed over without ending the
     * scan. XAxis matches no branch, so it never updates the range and yields true.
     */
    protected boolean CheckMaxDifference(int timeSpan, int startingIndex, int checkedValue, double maxDifference)
    {
    	long startingTimeStamp = storage.sensorReadings[startingIndex].timestamp;
    	double minValue = Double.MAX_VALUE;
    	double maxValue = -Double.MAX_VALUE;
    	SensorReading sample;
    	while (startingIndex < storage.sensorReadingCount)
    	{
    		sample = storage.sensorReadings[startingIndex];
    		startingIndex++;
    		if (sample == null)
    			continue;
    		if ((sample.timestamp - startingTimeStamp) >= timeSpan)
    			continue;
    		if (checkedValue == YAxis)
    		{
    			minValue = Math.min(minValue, sample.values[1]);
    			maxValue = Math.max(maxValue, sample.values[1]);
    		}
    		else if (checkedValue == GPSSpeed)
    		{
    			minValue = Math.min(minValue, sample.gpsSpeed);
    			maxValue = Math.max(maxValue, sample.gpsSpeed);
    		}
    		else if (checkedValue == ZAxis)
    		{
    			minValue = Math.min(minValue, sample.values[2]);
    			maxValue = Math.max(maxValue, sample.values[2]);
    		}
    		else if (checkedValue == Vector3D)
    		{
    			Vector data = new Vector(sample.values);
    			double length = data.GetLength();
    			minValue = Math.min(minValue, length);
    			maxValue = Math.max(maxValue, length);
    		}
    		if (maxValue - minValue > maxDifference)
    			return false;
    	}
    	return (maxValue - minValue < maxDifference);
    }   
    
    /**
     * Returns the first index at or after startingIndex whose timestamp is at least timeDifference
     * later, or sensorReadingCount if there is none.
     */
    protected int GetIndexByTimeDifference(int startingIndex, int timeDifference)
    {
    	long startingTime = storage.sensorReadings[startingIndex].timestamp;    	
    	while (startingIndex < storage.sensorReadingCount)
    	{
    		if (storage.sensorReadings[startingIndex].timestamp - startingTime < timeDifference)
    			startingIndex++;
    		else
    			break;
    	}    
    	return startingIndex;
    }
    
    /**
     * Checks if there are enough samples to check calibration condition
     * @param timeSpan required time span in milliseconds
     * @param startingIndex index of the first checked reading
     * @return true if enough samples are available
     */
    protected boolean CheckSamplesAvailable(int timeSpan, int startingIndex)
    {
    	boolean result = false;
    	if (storage.sensorReadingCount != 0)
    	{    	
    		// startingIndex is not checked against sensorReadingCount, and a null slot gives
    		// false.
    		SensorReading sample = storage.sensorReadings[startingIndex]; 
	    	//check if lastReading timestamp is at least timeSpan away from first checked reading
	    	if (sample != null && (storage.lastReading - sample.timestamp) >= timeSpan)
	    		result = true;
    	}
    	return result;
    }
    
    public boolean AccelerationStarted()
    {
    	return startDetected;
    }
    
    /**
     * While offset calibration runs, the status encodes how many axes are covered: 3 is Waiting, 2
     * Calibrated, 1 Started and 0 Stopped. Otherwise a full sample buffer or a detected stop
     * reports Stopped, and the earlier phases report Started, Calibrated or Waiting.
     */
    public Status getStatus()
    {
    	if (calibrateAccelerometer)
    	{
    		if (calibratedSensors == 3)
    			return Status.Waiting;
    		else if (calibratedSensors == 2)
    			return Status.Calibrated;
    		else if (calibratedSensors == 1)
    			return Status.Started;
    		else if (calibratedSensors == 0)
    			return Status.Stopped;
    	}
    	    	
    	return !stopDetected && samplesCount != maxStoredSamples? 
    			(startDetected? Status.Started :
    				(calibrationFinished? Status.Calibrated
    						: Status.Waiting))
    			: Status.Stopped;
    }
    
    public int GetFoundSectors()
    {
    	return sectors.size();
    }
    
    /**
     * Returns analysis to the calibration phase. The sector list, calibration vector, rotation
     * matrices and stop-window range keep their values, and a new active sector object replaces
     * the old one, which an added sector still references.
     */
    public void clear()
    {
    	calibrationFinished = false;
        startDetected = false;
        stopDetected = false;             
        currentSpeed = currentAcceleration = maxSpeed = 0;         
        sectorTime = sectorDistance = 0;
        stopConditionTimestamp = 0;
        samplesCount = 0;        
        lastAnalyzedStopSample = 0;
        lastCheckedStorageSample = 0;
        firstAnalyzedStopSample = 0;
        lastAnalyzedSensorReading = null;
        previousAccelerationSample = null;
        activeSector = new Sector("Active");
    }
    
    /**
     * closed is set before the permit is released, so the woken loop sees it and exits.
     */
    public void close()
    {
    	try 
    	{
			closed = true;
			storage.analyzerSemaphore.release();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Posts the listener to its Handler, so it runs on that Handler's thread; returns false when
     * no handler is set.
     */
    private boolean fireSectorsChanged() 
    {
    	boolean success = false;
    	if (sectorsChangedHandler != null)
    		success = sectorsChangedHandler.post(sectorsChangedMessage);
    	return success;
    }
    
    /**
     * Replaces any previously registered listener.
     */
    public void setSectorsChangedListener(Handler handler, Runnable messageListener)
    {
    	sectorsChangedHandler = handler;
    	sectorsChangedMessage = messageListener;
    }
}

/*
 * Models one measured run. setData trims the given samples at the first null and keeps raw copies.
 * For OBD data it first interpolates stepwise speeds in place. It then smooths acceleration over
 * time-weighted three-sample windows and records minimum and maximum speed. A run can also be
 * built from CarPoint values through add. createName, getDataSize and the rpm helpers read count,
 * rawSample or points, so setData or add must run first. compareTo orders sectors by car name,
 * description and then date text.
 */
package com.zenrevia.model;

import com.zenrevia.logic.common.FileUtils;
import com.zenrevia.logic.common.StringUtils;
import com.zenrevia.logic.common.Vector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Sector implements Comparable<Sector> {
	/**
	 * Represents the acceleration of the car
	 */
	public CarAccelerationSample[] accelerationSamples;
	/**
	 * For OBD data these copies are taken after SmoothOBDSamples has rewritten the input, so they
	 * hold interpolated values.
	 */
	public CarAccelerationSample[] rawSample;
	/**
	 * smoothedSamples holds the values from the previous pass. smoothedSamplesTemp accumulates the
	 * adjustments made during the current pass.
	 */
	public double[] smoothedSamples;
	public double[] smoothedSamplesTemp;
	/**
	 * The number of leading non-null samples that setData received.
	 */
	public int count;
	
	public double minSpeed;
	public double maxSpeed;
	
	public String name;
	/**
	 * Represents a collection of points recorded during the sector
	 */
	public CarPointList points;
	public CarPoint lastPoint;
	public String description;
	public int rpmForMaxSpeed;
	public SectorResults results;
	public int dataSource;
	public Vector calibrationVector;
	public StopConditionCause stopCause;
	public String emptyDateDescription;
	public boolean isDummy;
	public boolean isActive;
	public String carName;
	public String path;
	
	public Sector(String name)
	{
		description = "No description";
		emptyDateDescription = "";
		// This default is kept unless a sample at a new maximum speed reports an rpm above 0.
		rpmForMaxSpeed = 6500;
		// -1 matches no DataSource constant, so setData uses the default smoothing settings. It
		// still passes the dataSource <= OBD check, so smoothing runs.
		dataSource = -1;
		isDummy = false;
		isActive = false;
		carName = "";
		this.name = name;
		results = new SectorResults();
	}
	
	public Sector(String name, CarAccelerationSample[] samples, int n)
	{
		description = "No description";
		emptyDateDescription = "";
		rpmForMaxSpeed = 6500;
		dataSource = -1;
		isDummy = false;
		isActive = false;
		carName = "";
		setData(name, samples, n, dataSource);
	}
	
	public void updateResults() {
		if (results != null) {
			results.update(this);
		}
	}

	public void add(double time, double distance, double speed, double acceleration)
	{
		if(points == null) {
			points = new CarPointList();
		}
		CarPoint point = new CarPoint(time, distance, speed, acceleration); 
		// Only the last added point is compared, so a repeat directly after the same point is
		// dropped, but a repeat that is not adjacent is kept.
		if(lastPoint == null || !lastPoint.equals(point))
		{
			points.add(point);
			lastPoint = point;
		}	
	}
	
	public void resetData() {
		// Requires an earlier setData call, because rawSample is null until then.
		setData(name, rawSample, rawSample.length, dataSource);
	}
	
	public void setData(String name, CarAccelerationSample[] samples, int n, int dataSource) {
		this.name = name;
		this.dataSource = dataSource;
		
		// Find logical end of sector
		for(count = 0; count < n; count++) {
			if(samples[count] == null) {
				break;
			}
		}
		
		accelerationSamples = new CarAccelerationSample[count];
		rawSample = new CarAccelerationSample[count];
		smoothedSamples= new double[count];
		smoothedSamplesTemp = new double[count];		
		
		maxSpeed = Double.NaN;
		minSpeed = Double.NaN;
		
		// Create raw sample		
		if(count > 1) {
			// Number of smoothing passes depends on the data source and its sample rate
            long t = samples[count-1].beginTimeStamp - samples[0].beginTimeStamp;
            // Samples per second. For example, 11 samples whose begin times are 1000 ms apart give
            // 11.
            double sampleRate = (count * 1000d) / t;

			int smoothingPassess;
			int smoothingRange = 1;
			double smoothingFactor = 0.2;
			if(dataSource == DataSource.ACC_DATA_SOURCE) {				
				// Accelerometer data gets two passes per unit of rate. At a rate of 11 that is 22
				// passes, with a stronger factor of 0.5.
				smoothingPassess = (int)(2 * sampleRate);
				smoothingRange = 1;
				smoothingFactor = 0.5;
			}
			else if(dataSource == DataSource.EXT_GPS_DATA_SOURCE) {
                smoothingPassess = (int)(sampleRate);
            } else  if(dataSource == DataSource.OBD_DATA_SOURCE) {
                smoothingPassess = (int)(4 * sampleRate);
				smoothingRange =  1;
				smoothingFactor = 0.5;
            } else {
                smoothingPassess = (int)(sampleRate);
            }
			
			if(dataSource == DataSource.OBD_DATA_SOURCE) {
				// This rewrites the caller's array in place before the raw copies are taken. Zero
				// passes are given, so only the interpolation step inside runs.
				SmoothOBDSamples(samples, smoothingRange, 0, smoothingFactor);	
			}

			// Keep raw copies and seed the smoothing buffers
			for(int i = 0; i < count; i++) {
				rawSample[i] = new CarAccelerationSample(samples[i]); 
				smoothedSamplesTemp[i] = smoothedSamples[i] = samples[i].carAcceleration;				
			}			
			
			// Smooth data

			if(dataSource <= DataSource.OBD_DATA_SOURCE) {				
				for(int pass = 1; pass <= smoothingPassess ; pass++) {
					// The window is always one neighbour on each side, whatever smoothingRange is.
					// The first and last samples are reached only as neighbours.
					for(int idxCenter = smoothingRange; idxCenter < count - 1; idxCenter++) {
						int idxStart = Math.max(0, idxCenter - 1);
						int idxEnd = Math.min(count - 1, idxCenter + 1);
						
						double accSum = 0;
						for(int idx = idxStart; idx <= idxEnd; idx++) {
							// Each acceleration is weighted by its time span, and the sum is
							// divided by the window's total time. For example, 1, 2 and 3 m/s²
							// over three contiguous 100 ms spans give 600 / 300 = 2.
							accSum += smoothedSamples[idx] * samples[idx].sampleTimeSpan;
						}
						long avgTimeSpan = samples[idxEnd].endTimeStamp - samples[idxStart].beginTimeStamp;
						double accAvg = accSum/avgTimeSpan;
						
						// Pull each value in the window towards the time-weighted average
						for(int idx = idxStart; idx <= idxEnd; idx++) {							
							// Overlapping windows adjust the same index several times in one pass.
							// With a factor of 0.5, a value of 1 against an average of 2 gains 0.5
							// from that window.
							double diff = (smoothedSamples[idx] - accAvg) * smoothingFactor;
							smoothedSamplesTemp[idx] -= diff;
						}				
					}

					// Copying only after all windows are done means every window in a pass reads
					// the previous pass's values.
					for(int i = 0; i < count; i++) {
						smoothedSamples[i] = smoothedSamplesTemp[i];
					}
				}
			}
		} else if(count == 1) {
			rawSample[0] = new CarAccelerationSample(samples[0]);
		}
		
		// With a single sample no smoothing runs and the acceleration stays 0.
		for(int i = 0; i < count; i++) {
			accelerationSamples[i] = new CarAccelerationSample(samples[i]);
			// Speeds and distances are copied from the input unchanged, and only the acceleration
			// is replaced by the smoothed value.
			accelerationSamples[i].carAcceleration = smoothedSamples[i];
			
			// Both extremes use beginSpeed only, so the last sample's endSpeed is never
			// considered.
			if (Double.isNaN(maxSpeed) || maxSpeed < samples[i].beginSpeed) {
				maxSpeed = samples[i].beginSpeed;
				if(samples[i].rpm > 0) {
					rpmForMaxSpeed = samples[i].rpm;
				}
			}
			if (Double.isNaN(minSpeed) || minSpeed > samples[i].beginSpeed) {
				minSpeed = samples[i].beginSpeed;
			}
		}
		// Results are replaced with a new object, which discards any earlier results;
		// updateResults fills them again.
		results = new SectorResults();
	}
	
	/**
	 * For each index from 1, this finds the next sample with a non-zero speedChange, or the last
	 * sample. It then spreads the speed change from idx1's begin to that sample's end evenly
	 * across the range, chaining each sample from its predecessor. For example, three 100 ms
	 * samples with changes 0, 0 and 3 m/s become 10 m/s² each, adding 1 m/s per sample.
	 */
	private void SmoothOBDSamples(CarAccelerationSample[] samples, int smoothingRange, int smoothingPassess, double smoothingFactor) {
		// Smooth OBD speed change - linear interpolation
		for(int idx1 = 1; idx1 < count; idx1++) {
			int idx2 = idx1;
			for( ;idx2 < count - 1; idx2++) {
				if(samples[idx2].speedChange != 0) {
					break;
				}
			}
			// Only the acceleration of this spanning sample is used; its distance argument does
			// not affect the result.
			CarAccelerationSample subSector = new CarAccelerationSample(samples[idx1].beginTimeStamp, (int)(samples[idx2].endTimeStamp - samples[idx1].beginTimeStamp), samples[idx2].endDistance, samples[idx1].beginSpeed, samples[idx2].endSpeed);
			for(int k = idx1; k <= idx2; k++) {
				samples[k] = new CarAccelerationSample(subSector.carAcceleration, samples[k].beginTimeStamp, samples[k].sampleTimeSpan, samples[k-1].endDistance, samples[k-1].endSpeed);
			}			
		}
		
		// Smooth OBD speed among range of samples
		for(int pass = 1; pass <= smoothingPassess ; pass++) {
			// Each exchange subtracts diff from one sample and adds it to the other, so the total
			// speedChange stays the same.
			for(int idxCenter = smoothingRange; idxCenter < count - smoothingRange; idxCenter++) {				
				int idxStart = Math.max(0, idxCenter - smoothingRange);
				int idxEnd = Math.min(count - 1, idxCenter + smoothingRange);
				
				for(int idx = idxStart; idx <= idxEnd; idx++) {
					double diff = (samples[idxCenter].speedChange - samples[idx].speedChange) * smoothingFactor;	
					samples[idxCenter].speedChange = samples[idxCenter].speedChange - diff; 
					samples[idx].speedChange = samples[idx].speedChange + diff;
				}				
			}

			for(int idx = 1; idx < count; idx++) {
				// Rebuilds every sample after the first from its predecessor's end speed and
				// distance, so the speeds stay continuous.
				samples[idx] = new CarAccelerationSample(samples[idx].beginTimeStamp, samples[idx].sampleTimeSpan, samples[idx-1].endDistance, samples[idx-1].endSpeed, samples[idx-1].endSpeed + samples[idx].speedChange);
			}
		}
	}
	
	public double getSpeedDifference() {
		return maxSpeed - minSpeed;
	}

	@Override
	public String toString()
	{
		String date = getMeasurementDate();
        String desc = carName + " " + description + System.getProperty("line.separator") + date + System.getProperty("line.separator") + name;
		return desc.trim();
	}
	
	public String getMeasurementDate()
	{
		String s;
		// Empty or dummy sectors show emptyDateDescription instead of a date.
		if(rawSample != null && rawSample.length > 0 && isDummy == false) {
			Date start = new Date(rawSample[0].beginTimeStamp);
			// The timestamp is read as epoch milliseconds and formatted in the default time zone.
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			s = dt.format(start);
		}
		else {
			s = emptyDateDescription;
		}
		return s;		
	}
	
	public void writeToFile() {
		String fileName = FileUtils.getCurrentFileName("Sector ");
		fileName += ".txt";
		BufferedWriter w = null;
		File f = new File(fileName);
		try {
			w= new BufferedWriter(new FileWriter(f), 1024*16);
			// Requires calibrationVector to be set and to hold at least three values.
			w.write(String.format("Calibration vector %10.2f %10.2f %10.2f", calibrationVector.values[0], calibrationVector.values[1], calibrationVector.values[2]));
			w.newLine();
			for(CarAccelerationSample s : rawSample) {
				if(s == null) {
					continue;
				}
				w.write(s.getAsString());
				w.newLine();
				w.newLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the FileWriter constructor threw, w is still null and there is nothing to close.
		if(w != null) {
			try {
				w.flush();
				w.close();
			} catch (IOException e) {}
		}
	}
	
	public void createName()
	{		
		double vmin = 0, vmax = 0, tmax = 0;
		// Sample data takes precedence over points. The duration is in seconds, so timestamps of
		// 1000 and 6000 ms give 5.0.
		if( count > 0 )
		{
			vmin = minSpeed;
			vmax = maxSpeed;
			tmax = (rawSample[count - 1].beginTimeStamp - rawSample[0].beginTimeStamp) * 0.001;
		}
		else if( points != null && points.size() > 0 )
		{
			CarPoint p = points.max();
			// For point runs the minimum is the first point's speed, and the maximum speed and
			// time come from the component-wise maximum.
			vmin = points.get(0).speed;
			vmax = p.speed;
			tmax = p.time;
		}
		StringBuffer s = new StringBuffer();
		StringUtils.append(s, vmin, 1, Units.current.speed, " - ");
		StringUtils.append(s, vmax, 1, Units.current.speed,  " | ");
		StringUtils.append(s, tmax,         1, Units.current.time);
		name = s.toString();
	}
	
	public int getDataSize() {
		// Once setData has run, count is returned even if points also exist.
		if(accelerationSamples != null) {
			return count;
		} else if (points != null) {
			return points.size();
		} else {
			return 0;
		}
	}
	
	public double getMaxRpm() {
		return rpmForMaxSpeed;
	}
	
	public double getMinRpm() {
		// Scales rpm in proportion to speed. For example, 6500 * 10 / 40 gives 1625. A minimum
		// speed of 0 or less returns 0.
		if(minSpeed <= 0) {
			return 0;
		}
		else {
			return (rpmForMaxSpeed * minSpeed / maxSpeed);
		}
	}
	
	public double getRpmFactor() {
		return rpmForMaxSpeed / maxSpeed;
	}

	@Override
	public int compareTo(Sector other) {
		int result = carName.compareTo(other.carName);
		if(result == 0) {
			result = description.compareTo(other.description);
			// The date texts use the yyyy-MM-dd HH:mm:ss format, so comparing them as text matches
			// chronological order.
			result = result != 0 ? result : this.getMeasurementDate().compareTo(other.getMeasurementDate());
		}
		return result;
	}
}

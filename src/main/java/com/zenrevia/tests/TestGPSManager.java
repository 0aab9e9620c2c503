package com.zenrevia.tests;

import android.location.Location;
import android.location.LocationListener;

import com.zenrevia.communication.ISpeedDataSourceManager;

public class TestGPSManager 
	extends Thread
	implements ISpeedDataSourceManager {

		private volatile boolean mStop = false;
		private int mSampleTime;
		private float[] mSpeedValues;
		private LocationListener mListener;
		
		private int sampleIndex = 0;
		private long lastTick = 0;
		
		public TestGPSManager (int sampleTime, float[] speedValues) {
			mSampleTime = sampleTime;
			mSpeedValues = speedValues;
		}
		@Override
		public void run() {
			while(!mStop) {
				// lastTick starts at 0, so the first sample goes out as soon as a listener exists;
				// until then the loop keeps polling without sleeping.
				if (System.currentTimeMillis() >= lastTick + mSampleTime) {  
					if (mListener != null)  {
						lastTick = System.currentTimeMillis();
						Location loc = new Location("Test GPS Provider");
						loc.setSpeed(mSpeedValues[sampleIndex]);
						loc.setTime(lastTick);
						mListener.onLocationChanged(loc);
						sampleIndex++;
						if (sampleIndex >= mSpeedValues.length)	{
							sampleIndex = 0; //Restart
						}
					}
				}
				else {
					try {
						// Sleeps only for the time left until the next tick. Example: sampleTime
						// 100, lastTick 1000, now 1040 gives a 60 ms sleep.
						Thread.sleep((lastTick + mSampleTime) - System.currentTimeMillis());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}

		@Override
		public void stopProcessing() {
			mStop = true;
			
		}

		@Override
		public void requestLocationUpdates(LocationListener listener) {
			//Just record the listener, do not use system
			mListener = listener;
			
		}
}

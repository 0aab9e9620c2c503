/*
 * Serves as a ResultStorage fed from loaded log results instead of live sensors. run adds every
 * location reading, then every sensor reading. When simulate is set, it sleeps between readings
 * for the gap between their timestamps, so the replay keeps the recorded pace. It then drains
 * logSemaphore and sets loaded. clear drops the oldest readings by shifting both arrays down.
 */
package com.zenrevia.logic.log;

import com.zenrevia.logic.ResultStorage;
import com.zenrevia.model.LocationReading;
import com.zenrevia.model.SensorReading;

public class OfflineResultStorage extends ResultStorage{
                
        private final LoadedResults results;
        private final boolean simulate;
        /**
         * false while run is adding readings and true once all are added.
         */
        public boolean loaded = false;
        
        public OfflineResultStorage(LoadedResults storedResults,boolean simulate){        	
            this.results = storedResults;
            this.simulate = simulate;
        }
        
        @Override
        public void run() {         
        	loaded = false;
        	if(results!=null){
                int i=0;
                // l is the last index, so the sleep happens only when a next reading exists. A
                // negative gap makes Thread.sleep throw, and that is caught, so no wait happens.
                int l = results.locationReadings.length-1;                                
        		for(LocationReading r:results.locationReadings){        			
                            addLocation(r);
                            if(simulate){
                                if(i<l){
                                    LocationReading next  = results.locationReadings[i+1];                                    
                                    try{
                                        Thread.sleep(next.timestamp - r.timestamp);                                    
                                    }catch(Exception e){}
                                }
                            }
                            i++;
        		}
                        
                        i=0;
                        l = results.sensorReadings.length-1;
                        for(SensorReading r:results.sensorReadings){
                            addReading(r.values,r.timestamp);                            
                            if(simulate){
                                if(i<l){
                                    SensorReading next  = results.sensorReadings[i+1];
                                    try{
                                        Thread.sleep(next.timestamp - r.timestamp);
                                    }catch(Exception e){}
                                }
                            }
                            i++;
        				}
                    }
        	// Discards any permits still on logSemaphore once loading ends.
        	logSemaphore.drainPermits();
        	loaded = true;
        }
        
        /**
         * Does nothing here.
         */
        @Override
        public void disableListener(){        	
        }
        
        @Override
        public void clear(int sensorReadings, int locationReadings){
        	// Old permits are drained first, so the release below sets the count fresh.
        	logSemaphore.drainPermits();
        	analyzerSemaphore.drainPermits();
        	lastReading = 0;
        	lastReadings = new float[3];
        	clearedFlagWriter = true;
	        clearedFlagAnalyzer = true;
	        int i;
	        for( i=0; i<(sensorReadingCount-sensorReadings); i++){
	        	this.sensorReadings[i] = this.sensorReadings[i + sensorReadings];
	        }
	        sensorReadingCount -= sensorReadings;
	        if(sensorReadingCount <0) sensorReadingCount=0;
	        
	                        
            for( i=0; i<(locationsCount-locationReadings); i++){
                this.locationReadings[i] = this.locationReadings[i+locationReadings];
            }
            locationsCount -= locationReadings;            
            if(locationsCount <0) locationsCount=0;
            
	    	// Leaves one analyzer permit for each reading that remains.
	    	analyzerSemaphore.release(sensorReadingCount+locationsCount);
        }
}

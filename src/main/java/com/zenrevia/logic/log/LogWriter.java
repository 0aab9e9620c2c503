/*
 * Runs as a background thread that copies readings from a shared ResultStorage into a binary file,
 * in the record format LogReader decodes. Each pass waits for a logSemaphore permit, flushes, and
 * then writes sensor and then location readings from its last written indexes up to the storage
 * counts. The file opens on the first pass. close sets closed and releases a permit so the waiting
 * loop wakes and stops. When the storage sets clearedFlagWriter, writing starts again from index
 * 0.
 */
package com.zenrevia.logic.log;

import android.util.Log;

import com.zenrevia.logic.ResultStorage;
import com.zenrevia.logic.common.FileUtils;
import com.zenrevia.model.LocationReading;
import com.zenrevia.model.SensorReading;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogWriter extends Thread {

    private final String fileName;
    private DataOutputStream dos;
    private boolean initialized = false;
    private boolean closed = false;
    private ResultStorage storage;
    /**
     * Index of the next storage slot not yet written. It goes back to 0 on clear.
     */
    private int lastWrittenSensorIndex = 0;
    private int lastWrittenLocationIndex = 0;

    /**
     * These type bytes must match what LogReader compares against.
     */
    public static byte SENSOR_READING = 1;
    public static byte LOCATION_READING = 2;

    public LogWriter(String name) {
        super();
        fileName = name;
    }

    public LogWriter(ResultStorage storage) {
        // Names the file from FileUtils.getCurrentFileName("") plus ".bin".
        this(FileUtils.getCurrentFileName("") + ".bin");
        this.storage = storage;
    }

    /**
     * If opening fails, initialized stays false and run tries again on its next pass.
     */
    private void initialize() {
        try {
            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
            initialized = true;
        } catch (java.io.IOException e) {
            Log.d("X", e.toString());
            initialized = false;
        }
    }

    public void run() {
        // Runs below normal priority, so logging yields to other threads.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

        while (!closed) {
            try {
            	// Blocks until a permit is released, then pushes buffered records to the file. Any
            	// exception, including interruption, is ignored, and the pass goes on.
            	storage.logSemaphore.acquire();
            	if(dos!=null){
            		dos.flush();
            	}
            } catch (Exception e) {
            }
            
            // After the storage shifts its readings down, both indexes restart from the front.
            if(storage!=null && storage.clearedFlagWriter){
            	storage.clearedFlagWriter = false;
            	lastWrittenSensorIndex = 0;
                lastWrittenLocationIndex = 0;
            }
                                    
            if(closed) break;
            
            // The first pass only opens the file. Readings already in the storage are written on
            // the pass after the next permit.
            if (!initialized) {
                initialize();
                continue;
            }
            
            // Writes in index order. A null slot at the current index is not skipped, and the loop
            // keeps checking it until it is filled.
            while (lastWrittenSensorIndex < storage.sensorReadingCount  ) {
            	
            	SensorReading r = storage.sensorReadings[lastWrittenSensorIndex];
                if (r != null) {
                    write(r);
                    lastWrittenSensorIndex++;
                }
            }
            while (lastWrittenLocationIndex < storage.locationsCount  ) {
                LocationReading r = storage.locationReadings[lastWrittenLocationIndex];
                if (r != null) {
                    write(r);
                    lastWrittenLocationIndex++;
                }
            }
            if(lastWrittenSensorIndex>storage.sensorReadingCount+10){
            	lastWrittenSensorIndex+=0;
            }
        }
    }

    /**
     * Writes nothing once closed or before the file is open. An I/O error is printed, and that
     * record is lost.
     */
    private void write(SensorReading sr) {
        try {
            if (!closed && initialized && dos != null) {
                dos.writeByte(SENSOR_READING);
                dos.writeLong(sr.timestamp);
                dos.writeFloat(sr.values[0]);
                dos.writeFloat(sr.values[1]);
                dos.writeFloat(sr.values[2]);
                dos.writeFloat(sr.gpsSpeed);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void write(LocationReading lr) {
        try {
            if (!closed && initialized && dos != null) {
                dos.writeByte(LOCATION_READING);
                dos.writeLong(lr.timestamp);
                dos.writeFloat(lr.accuracy);
                dos.writeDouble(lr.altitude);
                dos.writeFloat(lr.gpsSpeed);
                dos.writeDouble(lr.latitude);
                dos.writeDouble(lr.longitude);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets only the indexes here. The storage and its flag are left as they are.
     */
    public void clear() {
    	lastWrittenSensorIndex = 0;
        lastWrittenLocationIndex = 0;
    }

    /**
     * closed is set before the release, so the woken loop sees it and breaks before writing.
     */
    public void close() {
        try {
        	closed = true;
        	storage.logSemaphore.release();
            if (dos != null) {
                dos.close();                
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

}

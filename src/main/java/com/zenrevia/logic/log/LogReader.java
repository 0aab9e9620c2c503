/*
 * Decodes the binary log that LogWriter produces. Each record is a type byte followed by
 * big-endian fields in the same order LogWriter writes them: 25 bytes for a sensor reading
 * (1+8+4×4) and 41 for a location reading (1+8+4+8+4+8+8). It returns both kinds as arrays, which
 * are empty when the file does not exist.
 */
package com.zenrevia.logic.log;

import com.zenrevia.model.LocationReading;
import com.zenrevia.model.SensorReading;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class LogReader {

    public static LoadedResults ReadLog(String fileName) {
        ArrayList<SensorReading> sensorReadings = new ArrayList<SensorReading>();
        ArrayList<LocationReading> locationReadings = new ArrayList<LocationReading>();

        DataInputStream dis = null;

        File file = new File(fileName);
        if (file.exists()) {

            try {
                dis = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
                long sizeToRead = file.length();
                // reads until the end of the file ends the loop with an exception
                while (sizeToRead > 0) {

                    // A byte matching neither type reads no fields, so the next byte is read as a
                    // type.
                    byte type = dis.readByte();
                    if (type == LogWriter.SENSOR_READING) {
                        float[] values = new float[3];
                        long timestamp = dis.readLong();
                        values[0] = dis.readFloat();
                        values[1] = dis.readFloat();
                        values[2] = dis.readFloat();
                        float gpsSpeed = dis.readFloat();
                        SensorReading reading = new SensorReading(values, timestamp, gpsSpeed);
                        sensorReadings.add(reading);
                    } else if (type == LogWriter.LOCATION_READING) {
                        LocationReading reading = new LocationReading();
                        reading.timestamp = dis.readLong();
                        reading.accuracy = dis.readFloat();
                        reading.altitude = dis.readDouble();
                        reading.gpsSpeed = dis.readFloat();
                        reading.latitude = dis.readDouble();
                        reading.longitude = dis.readDouble();
                        locationReadings.add(reading);
                    }
                }

            } catch (IOException e) {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e1) {
                    }
                }
            }
        }
        // Empty lists give zero-length arrays, never null.
        LoadedResults results = new LoadedResults();

        results.sensorReadings = sensorReadings.toArray(new SensorReading[0]);
        results.locationReadings = locationReadings.toArray(new LocationReading[0]);
        return results;
    }
}

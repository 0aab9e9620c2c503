/*
 * Runs the accelerometer analysis over a log file, feeding its stored readings without replay
 * delays.
 */
package com.zenrevia.logic.log;

import com.zenrevia.logic.AccelerometerDataAnalyzer;

public class LogDataAnalyzer extends AccelerometerDataAnalyzer {

    public LogDataAnalyzer(String fileName) {
        super(new OfflineResultStorage(LogReader.ReadLog(fileName), false), false);
    }
}

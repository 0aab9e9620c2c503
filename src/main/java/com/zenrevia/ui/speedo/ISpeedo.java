/*
 * Declares what a speedometer view offers: getters and setters for speed, time, distance and
 * acceleration, a status with label and color, unit refresh, batched updates through beginUpdate
 * and endUpdate, draw timing, and clearing.
 */
package com.zenrevia.ui.speedo;

import com.zenrevia.logic.common.Status;

public interface ISpeedo {
    
    Status getCurrentStatus();

    double getSpeed();
    void setSpeed(double value);

    double getTime();
    void setTime(double value);

    double getDistance();
    void setDistance(double value);

    double getAcceleration();
    void setAcceleration(double value);

    void setCalibrationString(String value);

    void setStatus(Status status, String text, int color);

    void invalidate();

    void updateUnits();

    void beginUpdate();
    void endUpdate();

    int getDrawTime();

    void clear();
    void destroy();
}

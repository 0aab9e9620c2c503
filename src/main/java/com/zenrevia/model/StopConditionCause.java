/*
 * Enumerates the stop causes (angle change, speed reduced, car static, sector length) plus
 * STOP_NONE.
 */
package com.zenrevia.model;

public enum StopConditionCause {
    STOP_ANGLE_CHANGE,
    STOP_SPEED_REDUCED,
    STOP_CAR_STATIC,
    STOP_SECTOR_LENGTH,
    STOP_NONE
}

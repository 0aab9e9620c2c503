/*
 * Four states, mapped to colors and labels by StatusUtils.
 */
package com.zenrevia.logic.common;

public enum Status {
	Waiting,
	Calibrated,
	Started,
	Stopped
}

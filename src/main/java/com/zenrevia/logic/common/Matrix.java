/*
 * 3x3 matrix of doubles kept row by row in values, so entry (row r, column c) is at index 3r+c.
 */
package com.zenrevia.logic.common;

// 3x3 matrix stored row by row
public class Matrix
{
	public double[] values;

	public Matrix()
	{
		values = new double[9];
	}
	
	public Matrix(double rotationAngle)
	{
	    values = new double[] {
	    		1.0, 0.0, 0.0, 
	    		0.0, Math.cos(rotationAngle), Math.sin(rotationAngle), 
	    		0.0, -Math.sin(rotationAngle), Math.cos(rotationAngle)
	    };

	}


	public void ConstructRotationAroundX(double rotationAngle)
	{
	    values[4] = Math.cos(rotationAngle);
	    values[5] = Math.sin(rotationAngle);
	    values[7] = -values[5];
	    values[8] = values[4];
	}

	/**
	 * Only indices 0, 2, 6 and 8 are set, so on a new all-zero matrix index 4 stays 0.
	 */
	public void ConstructRotationAroundY(double rotationAngle)
	{
	    // Constructs a rotation matrix around Y axis
	    values[0] = Math.cos(rotationAngle);
	    values[2] = -Math.sin(rotationAngle);
	    values[6] = -values[2];
	    values[8] = values[0];
	}
	
	
}

/*
 * Holds a three-component double vector for geometry on sensor data. Matrix values are read as a
 * 3x3 row-major array with indices 0 to 8. Instance methods change this vector in place, and
 * static methods return new ones. Dot normalizes both vectors, so it yields a cosine, which
 * GetAngle turns into radians. toString writes "x;y;z" with two decimals, which the String
 * constructor can parse back at that precision.
 */
package com.zenrevia.logic.common;

import android.hardware.SensorManager;

import java.util.Locale;

public class Vector {

    /**
     * Every method reads indices 0 to 2. The double[] constructor replaces this array with a clone
     * of the caller's array, which keeps the caller's length.
     */
    public double values[] = new double[3];

    public Vector() {
    }

    /**
     * Copies only the first three entries. An array shorter than three throws
     * ArrayIndexOutOfBoundsException.
     */
    public Vector(float vals[]) {
        values[0] = vals[0];
        values[1] = vals[1];
        values[2] = vals[2];
    }

    /**
     * Cloning means later writes to the caller's array do not reach this vector.
     */
    public Vector(double vals[]) {
        values = vals.clone();
    }

    public Vector(double val1, double val2, double val3) {
        values[0] = val1;
        values[1] = val2;
        values[2] = val3;
    }

    public Vector(float val1, float val2, float val3) {
        values[0] = val1;
        values[1] = val2;
        values[2] = val3;
    }

    /**
     * Expects three numbers separated by semicolons, such as "1.5;-2;0.25".
     */
    public Vector(String src) {
        super();
        try {
            String[] values_str = src.split(";");
            // values stay zero unless all three components parse
            values = new double[]{Double.parseDouble(values_str[0]), Double.parseDouble(values_str[1]),
                    Double.parseDouble(values_str[2])};
        } catch (Exception e) {
            // Too few parts, a part that is not a number or a null source is printed and swallowed
            // here, and no exception reaches the caller.
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal point a '.', whatever the device locale, so the text splits
        // and parses back. Two decimals turn 1.234 into "1.23".
        return String.format(Locale.US, "%2.2f;%2.2f;%2.2f", values[0], values[1], values[2]);
    }

    public double GetLength() {
        return Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
    }
    
    /**
     * The squared length, which skips the square root.
     */
    public double getLengthPow(){
        return values[0] * values[0] + values[1] * values[1] + values[2] * values[2];
    }

    /**
     * Uses only the y/z block of the matrix (indices 4, 5, 7, 8), and x is left unchanged. tmp is
     * caller scratch of at least three entries. The copy lets both new components read the old y
     * and z values.
     */
    public void RotateAroundX(Matrix rotationMatrix, double tmp[]) {
        tmp[0] = values[0];
        tmp[1] = values[1];
        tmp[2] = values[2];
        values[1] = tmp[1] * rotationMatrix.values[4] + tmp[2] * rotationMatrix.values[5];
        values[2] = tmp[1] * rotationMatrix.values[7] + tmp[2] * rotationMatrix.values[8];

    }

    /**
     * Uses only indices 0, 2, 6 and 8, and y is left unchanged. It copies to tmp for the same
     * reason as RotateAroundX.
     */
    public void RotateAroudY(Matrix rotationMatrix, double tmp[]) {
        tmp[0] = values[0];
        tmp[1] = values[1];
        tmp[2] = values[2];
        values[0] = tmp[0] * rotationMatrix.values[0] + tmp[2] * rotationMatrix.values[2];
        values[2] = tmp[0] * rotationMatrix.values[6] + tmp[2] * rotationMatrix.values[8];
    }

    public void Add(Vector v) {
        values[0] += v.values[0];
        values[1] += v.values[1];
        values[2] += v.values[2];
    }

    /**
     * A zero vector divides 0 by 0, which gives NaN in every component. Dot checks for zero
     * vectors before calling this.
     */
    public static Vector Normalize(Vector a) {
        double aLen = Math.sqrt(a.values[0] * a.values[0] + a.values[1] * a.values[1] + a.values[2] * a.values[2]);
        Vector res = new Vector(a.values[0] / aLen, a.values[1] / aLen, a.values[2] / aLen);
        return res;
    }

    public static Vector Add(Vector a, Vector b) {
        Vector res = new Vector(a.values[0] + b.values[0], a.values[1] + b.values[1], a.values[2] + b.values[2]);
        return res;
    }

    public static Vector Subtract(Vector a, Vector b) {
        Vector res = new Vector(a.values[0] - b.values[0], a.values[1] - b.values[1], a.values[2] - b.values[2]);
        return res;
    }

    public void Multiply(double c) {
        values[0] *= c;
        values[1] *= c;
        values[2] *= c;
    }

    /**
     * Returns the cross product b × c as a new vector.
     */
    public static Vector Cross(Vector b, Vector c) {
        Vector a = new Vector();
        a.values[0] = b.values[1] * c.values[2] - b.values[2] * c.values[1];
        a.values[1] = b.values[2] * c.values[0] - b.values[0] * c.values[2];
        a.values[2] = b.values[0] * c.values[1] - b.values[1] * c.values[0];
        return a;
    }

    /**
     * Returns the cosine of the angle between the vectors, not the raw dot product, and 0 when
     * either vector is zero. For example, (2,0,0) and (3,3,0) normalize to (1,0,0) and
     * (0.707,0.707,0), which gives 0.707.
     */
    public static double Dot(Vector a, Vector b) {
        double res = 0;
        if ((a.values[0] != 0 || a.values[1] != 0 || a.values[2] != 0) && (b.values[0] != 0 || b.values[1] != 0 || b.values[2] != 0)) {

            a = Normalize(a);
            b = Normalize(b);
            res = a.values[0] * b.values[0] + a.values[1] * b.values[1] + a.values[2] * b.values[2];
        }
        return res;
    }

    /**
     * The result is in radians, from 0 to π. A zero vector gives π/2, because Dot returns 0.
     */
    public static double GetAngle(Vector a, Vector b) {
        // Rounding can put the cosine of equal directions just above 1, where acos gives NaN.
        return Math.acos(Math.max(-1, Math.min(1, Dot(a, b))));
    }

    /**
     * Returns matrix × a as a new vector, taking rows 0–2, 3–5 and 6–8 as the matrix rows.
     */
    public static Vector Rotate(Vector a, Matrix rotationMatrix) {
        Vector res = new Vector();
        res.values[0] = a.values[0] * rotationMatrix.values[0]
                + a.values[1] * rotationMatrix.values[1]
                + a.values[2] * rotationMatrix.values[2];

        res.values[1] = a.values[0] * rotationMatrix.values[3]
                + a.values[1] * rotationMatrix.values[4]
                + a.values[2] * rotationMatrix.values[5];

        res.values[2] = a.values[0] * rotationMatrix.values[6]
                + a.values[1] * rotationMatrix.values[7]
                + a.values[2] * rotationMatrix.values[8];

        return res;
    }

    /**
     * Uses exact comparison, so a tiny nonzero component counts as not zero.
     */
    public boolean isZero() {
        return values[0] == 0 && values[1] == 0 && values[2] == 0;
    }

    public void compensateForCalibration(Vector gravityVector) {
        values[0] *= SensorManager.GRAVITY_EARTH / Math.abs(gravityVector.values[0]);
        values[1] *= SensorManager.GRAVITY_EARTH / Math.abs(gravityVector.values[0]);
        values[2] *= SensorManager.GRAVITY_EARTH / Math.abs(gravityVector.values[0]);
    }
}

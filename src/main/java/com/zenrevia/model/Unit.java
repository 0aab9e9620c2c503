/*
 * Describes one display unit: its label, a factor that converts an SI base value into that unit,
 * and the accepted input range. Shared static instances cover speed, distance, time, acceleration,
 * mass, power and torque.
 */
package com.zenrevia.model;

public class Unit {
	public String name;
	public final String unit;
	public final double factor;
	public final double min;
	public final double max;

	/**
	 * Display value = SI value * factor, so 10 m/s shows as 36 km/h, and a typed value is divided
	 * by the factor to get back to SI.
	 */
	public static final Unit kmph = new Unit("km/h", 3.6, 25.0, 1000.0);
	public static final Unit mph = new Unit("mph", 2.236936292054402, 25.0, 1000.0);
	public static final Unit metre = new Unit("m", 1.0, 100.0, 10000.0);
	public static final Unit km = new Unit("km", 0.001, 1.0, 100.0);
	public static final Unit feet = new Unit("ft", 3.280839895013123, 100.0, 100000.0);
	public static final Unit mile = new Unit("mi.", 0.0006213711922373339, 1.0, 100.0);
	public static final Unit sec = new Unit("s", 1.0, 1.0, 10000.0);
	public static final Unit acc = new Unit("m/s\u00b2", 1.0, 1.0, 50.0);	// the acceleration maximum is set to 50 m/s\u00b2
	public static final Unit lbs = new Unit("lbs", 2.2046226218487757, 1.0, 5000.0);
	public static final Unit kg = new Unit("kg", 1.0, 1.0, 5000.0);
	public static final Unit hp = new Unit("hp", 1.0, 10.0, 1000.0);
	public static final Unit nm = new Unit("Nm", 7122.0, 25.0, 1000.0);
	public static final Unit lbft = new Unit("lbft", 5252.0, 25.0, 1000.0);

	/**
	 * @param u : unit name
	 * @param f : factor
	 * @param mi: min input
	 * @param mx: max input
	 */
	public Unit(String u, double f, double mi, double mx) {
		unit = u;
		factor = f;
		min = mi;
		max = mx;
	}

	/**
	 * Matches on the label alone, ignoring the factor and range; null never matches.
	 */
	public boolean equals(Unit u) {
		if (u == null)
			return false;

		return this.unit.equals(u.unit);
	}
}

/*
 * Groups the unit for each measured quantity into a metric set and an imperial set, and keeps the
 * active set in current. The rest of the code reads current for conversions and labels.
 * Acceleration and power use the same unit in both sets.
 */
package com.zenrevia.model;

import android.content.res.Resources;

import com.zenrevia.R;
import com.zenrevia.logic.PreferenceReader;

public class Units {
	public final Unit speed;
	public final Unit distance;
	public final Unit time;
	public final Unit acceleration;
	public final Unit mass;
	public final Unit power;
	public final Unit torque;
	public final Unit distanceSmall;

	public static final Units metric = new Units(Unit.kmph, Unit.km, Unit.sec, Unit.kg, Unit.nm, Unit.metre);
	public static final Units imperial = new Units(Unit.mph, Unit.mile, Unit.sec, Unit.lbs, Unit.lbft, Unit.feet);
	/**
	 * Imperial stays active until initialize picks the set from preferences.
	 */
	public static Units current = Units.imperial;

	private Units() {
		this.speed = Unit.kmph;
		this.distance = Unit.metre;
		this.time = Unit.sec;
		this.acceleration = Unit.acc;
		this.mass = Unit.kg;
		this.power = Unit.hp;
		this.torque = Unit.nm;
		this.distanceSmall = Unit.metre;
	}

	private Units(Unit s, Unit d, Unit t, Unit m, Unit trq, Unit distSmall) {
		this.speed = s;
		this.distance = d;
		this.time = t;
		this.acceleration = Unit.acc;
		this.mass = m;
		this.power = Unit.hp;
		this.torque = trq;
		this.distanceSmall = distSmall;
	}

	/**
	 * Writes localized names into the shared static Unit objects, so sets that reuse the same
	 * Unit, such as seconds or hp, share one name; mass and distanceSmall get no name here.
	 */
	public void setNames(Resources res) {
		this.time.name = res.getString(R.string.time);
		this.speed.name = res.getString(R.string.speed);
		this.distance.name = res.getString(R.string.distance);
		this.acceleration.name = res.getString(R.string.acceleration);
		this.power.name = res.getString(R.string.power);
		this.torque.name = res.getString(R.string.torque);
	}

	/**
	 * Needs PreferenceReader.instance to be ready, and names both sets before choosing current.
	 */
	public static void initialize(Resources res) {
		metric.setNames(res);
		imperial.setNames(res);
		
		if (PreferenceReader.instance.getUseImperial()) {
			Units.current = Units.imperial;
		}else{
			Units.current = Units.metric;
		}
	}
}

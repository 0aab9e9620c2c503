/*
 * Computes summary figures for one recorded sector and renders its split times as HTML. update
 * reads the sector's acceleration samples to set elapsed time, distance, speeds, sprint times and
 * distance times. It also writes per-sample power and torque back into those samples and tracks
 * the peak power. getHtml builds an HTML table of user-configured and fixed-step split times,
 * turning each displayed speed bound into m/s through Units.current before calling
 * PerformanceCalculator. Both methods read global preferences and the current unit system, so
 * those must be set up first.
 */
package com.zenrevia.model;

import com.zenrevia.logic.PerformanceCalculator;
import com.zenrevia.logic.PreferenceReader;
import com.zenrevia.logic.common.StringUtils;

public class SectorResults {
	// calculated values
	public double time;
	public double speedMin;
	public double speedMax;
	public double speedAvg;
	public double distance;
	public double time60mph;
	public double time60kmph;
	public double time100kmph;
	public DistanceResults time60ft;
	public DistanceResults time330ft;
	public DistanceResults time14m;
	public DistanceResults time18m;
	public double powerMax;

	/**
	 * Split table steps: 10 km/h up to 300 gives 30 rows, and 5 mph up to 200 gives 40 rows.
	 */
	private static int kmhSpeedIncrement = 10;
	private static int kmhMaxSpeed = 300;
	private static int mphSpeedIncrement = 5;
	private static int mphMaxSpeed = 200;
	private String htmlResults = null;

	/**
	 * A null or empty sector returns early and leaves every previous result in place.
	 */
	public void update(Sector sector) {
		if (sector == null || sector.count == 0)
			return;

		this.speedMax = sector.maxSpeed;
		this.speedMin = sector.minSpeed;

		CarAccelerationSample last = sector.accelerationSamples[sector.count - 1];
		CarAccelerationSample first = sector.accelerationSamples[0];

		if (first != null && last != null) {
			distance = last.endDistance;
			// Timestamps are in milliseconds, so a 5200 ms span gives a time of 5.2 s.
			time = (last.endTimeStamp - first.beginTimeStamp) * 0.001;
			speedAvg = distance / time;
		}

		if (time != 0) {
			speedAvg = distance / time;
		}

		// target speeds in m/s: 60 mph, 60 km/h, 100 km/h
		time60mph = PerformanceCalculator.GetAccelerationTime(0, 26.8224, sector)[0] * 0.001;
		time60kmph = PerformanceCalculator.GetAccelerationTime(0, 16.666666666666668, sector)[0] * 0.001;
		time100kmph = PerformanceCalculator.GetAccelerationTime(0, 27.77777777777778, sector)[0] * 0.001;

		// distances in m: 60 ft, 330 ft, 1/8 mile, 1/4 mile
		time60ft = PerformanceCalculator.GetTravelledDistanceTime(18.288, PerformanceCalculator.RolloutStartDistance2Inch, sector);
		time330ft = PerformanceCalculator.GetTravelledDistanceTime(100.584, PerformanceCalculator.RolloutStartDistance2Inch, sector);
		time18m = PerformanceCalculator.GetTravelledDistanceTime(201.168, PerformanceCalculator.RolloutStartDistance2Inch, sector);
		time14m = PerformanceCalculator.GetTravelledDistanceTime(402.336, PerformanceCalculator.RolloutStartDistance2Inch, sector);

		// power calculation
		int carMass = (int) (PreferenceReader.instance.getCarMass() / Units.current.mass.factor);
		double cx = PreferenceReader.instance.getCarCx();
		double frontArea = PreferenceReader.instance.getCarFrontArea() / Units.current.distanceSmall.factor / Units.current.distanceSmall.factor;

		// power is averaged over a window of samples around the current one
		double powerMax = 0;
		int timeSpan = 1000; // timespan in ms to average power readings, eg. 1000ms
		// With sampleInd at 0, the averaging window holds only sample i itself.
		int sampleInd = 0;
		int powerTrainLoss = PreferenceReader.instance.getPowerTrainPowerLoss();

		// Walks the backing array up to its first null slot, not just up to sector.count.
		for (int i = 0; i < sector.accelerationSamples.length; i++) {
			if (sector.accelerationSamples[i] == null)
				break;

			double powerAvg = 0.0;
			int windowFirst = i - sampleInd;
			int windowLast = i + sampleInd;

			if (windowFirst < 0)
				windowFirst = 0;
			if (windowLast > sector.accelerationSamples.length - 1)
				windowLast = sector.accelerationSamples.length - 1;

			for (int j = windowFirst; j <= windowLast; j++) {
				double powerNetRequired = PerformanceCalculator.GetNetPower(carMass, sector.accelerationSamples[j]);
				double powerAero = PerformanceCalculator.GetAerodynamicPowerLoss(sector.accelerationSamples[j].averageSpeed, cx, frontArea);

				if (Double.isNaN(powerNetRequired))
					powerNetRequired = 0;

				if (Double.isNaN(powerAero))
					powerAero = 0;

				// Each window sample's power is divided by its own speed, which turns it into a
				// force before averaging; a sample with zero speed contributes 0.
				if (sector.accelerationSamples[j].averageSpeed != 0) {		// divide the power by speed
					powerNetRequired = powerNetRequired / sector.accelerationSamples[j].averageSpeed;
					powerAero = powerAero / sector.accelerationSamples[j].averageSpeed;
				}
				else {
					powerNetRequired = 0;
					powerAero = 0;
				}

				powerAvg += powerNetRequired + powerAero; // wheel power
			}

			powerAvg = powerAvg / (windowLast - windowFirst + 1); // normalize with number of samples
			// Multiplying by sample i's speed turns the average back into wheel power, and
			// dividing by the remaining share adds the drivetrain loss back: with a 15 % loss, 85
			// at the wheels becomes 100.
			powerAvg *= sector.accelerationSamples[i].averageSpeed / (100 - powerTrainLoss) * 100.0;
			sector.accelerationSamples[i].power = powerAvg;

			// estimate the rpm from the speed when no rpm reading is available
			int rpmForSample;
			// Without an rpm reading, rpm scales linearly with speed: at half of maxSpeed with an
			// rpmForMaxSpeed of 6000, this gives 3000.
			if (sector.accelerationSamples[i].rpm == 0) {
				rpmForSample = (int) (sector.accelerationSamples[i].averageSpeed / sector.maxSpeed * sector.rpmForMaxSpeed);
			}
			else {
				rpmForSample = sector.accelerationSamples[i].rpm;
			}

			// Zero rpm gives zero torque instead of dividing by zero.
			sector.accelerationSamples[i].torque = rpmForSample == 0 ? 0 : sector.accelerationSamples[i].power / rpmForSample;

			if (!Double.isNaN(powerAvg))
				sector.accelerationSamples[i].power = powerAvg;

			// powerMax starts at 0, so a sector with only negative or NaN power reports 0.
			if (powerAvg > powerMax)
				powerMax = powerAvg;

			while (windowFirst < i) {
				if (sector.accelerationSamples[i].endTimeStamp - sector.accelerationSamples[windowFirst].beginTimeStamp > timeSpan)
					windowFirst++;
				else
					break;
			}
		}

		this.powerMax = powerMax;
	}

	/**
	 * Get sector results in HTML format
	 * @param sector
	 * @return
	 */
	public String getHtml(Sector sector) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>");
		sb.append("<style type=\"text/css\">");
		sb.append("body { margin:0; padding:0;} t1 { color:#C0C0C0; font-weight:bold; padding:5pt; font-size: 10pt;} t2 { color:#FFFFFF; font-size: 10pt; padding:5pt; margin-left:15pt;} ");
		sb.append("</style>");
		sb.append("</head>");
		sb.append("<body bgcolor=\"BLACK\"><table width=\"100%\">");
		addAdditionalMeasurements(sector, sb);
		String unit = Units.current.speed.unit;
		// The metric steps are chosen when the current speed unit carries the km/h label, because
		// Unit.equals compares labels only.
		int increment = Units.current.speed.equals(Units.metric.speed) ? kmhSpeedIncrement : mphSpeedIncrement;
		int maxValue = Units.current.speed.equals(Units.metric.speed) ? kmhMaxSpeed : mphMaxSpeed;

		sb.append(String.format("<tr><td bgcolor=\"#202020\" colspan=2><t1>Split times in %s</t1></td></tr>", unit));

		for (int i = 0; i < maxValue / increment; i++) {
			int start = i * increment;
			int stop = (i + 1) * increment;

			sb.append(String.format("<tr><td><t2> %s to %s %s </t2></td>", Integer.toString(start), Integer.toString(stop), unit));
			sb.append("<td><t2>");
			// Each bound is divided by the speed factor to reach m/s, e.g. 100 km/h / 3.6 = 27.78
			// m/s; the returned milliseconds are shown as seconds with two decimals.
			sb.append(StringUtils.toString((float) (PerformanceCalculator.GetAccelerationTime(start / Units.current.speed.factor,
					stop / Units.current.speed.factor, sector)[0]) * 0.001f, 2));
			sb.append(" s</t2></td></tr>");
		}

		sb.append("</table></body></html>");
		htmlResults = sb.toString();
		return htmlResults;
	}

	private void addAdditionalMeasurements(Sector sector, StringBuilder sb) {
		sb.append(String.format("<tr><td bgcolor=\"#202020\" colspan=2><t1>Additional times in %s</t1></td></tr>", Units.current.speed.unit, Units.current.distance.unit));
		// Each line of the preference should read start-stop in whole units of the current speed
		// unit, e.g. 0-100.
		String[] additionalMeas = PreferenceReader.instance.getAdditionalMeasurements().split(System.getProperty("line.separator"));

		for (String meas : additionalMeas) {
			try {
				// A line with no dash or with non-integer bounds throws before anything is
				// appended, so it is only logged and adds no row.
				String[] values = meas.split("-");
				double start = Integer.parseInt(values[0]) / Units.current.speed.factor;
				double stop = Integer.parseInt(values[1]) / Units.current.speed.factor;

				long[] results = PerformanceCalculator.GetAccelerationTime(start, stop, sector); // time in ms
				sb.append(String.format("<tr><td><t2>%s %s</t2></td>", meas, Units.current.speed.unit));
				sb.append("<td><t2>");
				sb.append(StringUtils.toString((float) (results[0]) * 0.001f, 2));
				// The second result is scaled by 0.001 and the small distance factor, then shown
				// with one decimal.
				sb.append(" s @ " + StringUtils.toString((float) (results[1]) * 0.001f * Units.current.distanceSmall.factor, 1));
				sb.append(" " + Units.current.distanceSmall.unit);
				sb.append("</t2></td></tr>");
			}
			catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
			catch (ArrayIndexOutOfBoundsException ex) {
				ex.printStackTrace();
			}
		}
	}
}

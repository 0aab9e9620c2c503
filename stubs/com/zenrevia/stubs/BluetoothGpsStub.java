package com.zenrevia.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for a Bluetooth GPS receiver, which can't be had here. It writes NMEA sentences into
 * the byte stream that the app reads from its RFCOMM socket: for each fix a $GPGGA with the
 * altitude and a $GPRMC with a valid fix, the position and the speed in knots, each ending in
 * CR LF. The receiver drives north from its start position at the given speed.
 */
public class BluetoothGpsStub {

	private static final double METRES_PER_DEGREE = 111320.0;

	private final OutputStream toApp;
	private final double altitude = 520.0;
	private final double longitude = 11.5167;
	private double latitude = 48.1173;
	private long lastFix = 0;

	public BluetoothGpsStub(OutputStream toApp) {
		this.toApp = toApp;
	}

	/**
	 * Sends the fix taken at timeMillis (UTC) while driving at speedKmh.
	 */
	public void fix(long timeMillis, double speedKmh) throws IOException {
		if (lastFix != 0)
			latitude += speedKmh / 3.6 * (timeMillis - lastFix) / 1000.0 / METRES_PER_DEGREE;
		lastFix = timeMillis;

		String time = utc("HHmmss.SSS", timeMillis);
		String lat = coordinate(latitude, 2);
		String lon = coordinate(longitude, 3);
		String gga = String.format(Locale.US, "GPGGA,%s,%s,N,%s,E,1,08,0.9,%.1f,M,47.0,M,,", time, lat, lon, altitude);
		String rmc = String.format(Locale.US, "GPRMC,%s,A,%s,N,%s,E,%.2f,0.0,%s,,,A", time, lat, lon, speedKmh / 1.852, utc("ddMMyy", timeMillis));
		toApp.write((sentence(gga) + sentence(rmc)).getBytes("US-ASCII"));
		toApp.flush();
	}

	private static String utc(String pattern, long timeMillis) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(timeMillis));
	}

	/**
	 * Degrees as NMEA's (d)ddmm.mmmm, with the given number of degree digits.
	 */
	private static String coordinate(double degrees, int degreeDigits) {
		int whole = (int) degrees;
		return String.format(Locale.US, "%0" + degreeDigits + "d%07.4f", whole, (degrees - whole) * 60.0);
	}

	private static String sentence(String body) {
		int checksum = 0;
		for (char c : body.toCharArray())
			checksum ^= c;
		return String.format("$%s*%02X\r\n", body, checksum);
	}
}

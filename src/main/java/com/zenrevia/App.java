/*
 * Holds app-wide switches that other classes read. Crash reporting is set up only outside debug,
 * the settings tab and log writer follow the debug flag, and the debug flag is fixed to false.
 */
package com.zenrevia;

import android.app.Application;

import java.util.UUID;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
	    formKey = "",
	    mailTo = "crash-reports@mail.example",
	    mode = ReportingInteractionMode.TOAST,
	    resToastText = R.string.crash_toast_text)
public class App extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// ACRA is set up once per process here, and is skipped whenever isDebug returns true.
		if(!isDebug()) ACRA.init(this);
	}
	
	public static String getAdMobKey(){
		return "YOUR_ADMOB_KEY";
	}
	
	public static boolean isSettingsTabEnabled()
	{
		return isDebug();
	}

	public static boolean isDebug() {
		return false;
	}

	public static boolean isLogWriterEnabled() {
		return isDebug();
	}

	public static boolean isBitmapBufferEnabled() {
		return true;
	}

	/**
	 * Service UUID that BluetoothManager.connect passes to createRfcommSocketToServiceRecord for
	 * each paired device whose address matches.
	 */
	public static UUID gpsUUID() {
		return UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	}

	public static boolean emulateGpsInput() {
		return false;
	}
}

/*
 * Common contract for speed sources that run as threads and deliver Locations to a listener.
 */
package com.zenrevia.communication;

import android.location.LocationListener;

public interface ISpeedDataSourceManager {

	void requestLocationUpdates(LocationListener listener);

	void run();

	void start();

	void stopProcessing();

}

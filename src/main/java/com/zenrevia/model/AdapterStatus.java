package com.zenrevia.model;

/**
 * The adapter connection might have one of the following statuses:
 * 
 * NOT_CONNECTED : no physical connection with the OBD adapter exists
 * CONNECTED : a physical connection with the OBD adapter exists (e.g. USB connection)
 * RESET : the OBD adapter is connected, but it has not yet been initialized, the connection between the adapter and the car is not definitive
 * INITIALIZED : the engine protocol is identified and the adapter is ready to communicate with the car. Car might be in off or running state
 * MONITORING : the adapter is polling data from the car for a few PID's, car is in running state
 * BUS_INIT : the adapter has a low level connection with the ECM, but connection has not been initialized
 * BUS_INIT_CHECK : after communication with the ECM was initialized we do one check to see if the connection is still stable
 */
public enum AdapterStatus {
	
	/**
	 * Declaration order fixes ordinal() and compareTo(), so inserting or reordering constants
	 * changes both for every status after the change.
	 */
	NOT_CONNECTED,
	CONNECTED,
	RESET, 
	INITIALIZED,
	MONITORING,
	BUS_INIT,
	BUS_INIT_CHECK;
}

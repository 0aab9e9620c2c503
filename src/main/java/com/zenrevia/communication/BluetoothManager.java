/*
 * Wraps the default Bluetooth adapter to find a bonded device by address and build RFCOMM sockets
 * for the GPS and OBD devices named in preferences. getGpsSocket and getObdSocket only create a
 * socket. Callers then pass it to connect(BluetoothSocket), which opens it and reports the outcome
 * as a boolean.
 */
package com.zenrevia.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.zenrevia.App;
import com.zenrevia.logic.PreferenceReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

 public class BluetoothManager {
	static int REQUEST_ENABLE_BT = 10;
	BluetoothAdapter mBluetoothAdapter;
     
    public BluetoothManager(){
    	// getDefaultAdapter returns null on devices without Bluetooth. getPairedDevices then
    	// yields an empty list, so connect(String) returns null.
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    
    public ArrayList<BluetoothDevice> getPairedDevices(){
    	ArrayList<BluetoothDevice> l = new ArrayList<BluetoothDevice>();
    	if (mBluetoothAdapter != null)
    	{
    		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
    		if (pairedDevices.size() > 0) {
    			for (BluetoothDevice device : pairedDevices) {
    				l.add(device);
    			}
    		}
    	}
    	return l;
    }
    
    public BluetoothSocket connect(String deviceAddress)
    {
    	BluetoothSocket result = null;
    	ArrayList<BluetoothDevice> devices = getPairedDevices();
		for (BluetoothDevice device : devices) {
			if (device.getAddress().equals(deviceAddress)){
				try {
					result = device.createRfcommSocketToServiceRecord(App.gpsUUID());
				} catch (IOException e) {
					e.printStackTrace();
					// On an IOException the loop moves on to later devices, so a second bonded
					// entry with the same address can still be tried. After the first socket is
					// created, break ends the search.
					continue;
				}
				break;
			}
		}    	
		return result;
    }
    
    public BluetoothSocket getGpsSocket(){
    	return connect(PreferenceReader.instance.getGpsDevice());
    }

    public BluetoothSocket getObdSocket(){
    	return connect(PreferenceReader.instance.getOBDDevice());
    }

    /**
     * Blocks until the socket opens. Any exception is caught and reported as false instead of
     * being thrown.
     */
    public boolean connect(BluetoothSocket socket){
    	boolean result = true;
    	try {
      	   socket.connect();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
    	return result;
    }
}

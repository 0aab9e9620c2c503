/*
 * Runs as a thread that reads NMEA text from a Bluetooth GPS receiver and turns each valid RMC
 * sentence into a Location for the registered listener. While no stream exists it retries the
 * socket every two seconds. An IOException closes and drops the socket so the next pass
 * reconnects. A GGA sentence supplies altitude, which is attached to a later RMC in the same read
 * only when both carry the same time field. stopProcessing sets a volatile flag that is checked
 * once per loop pass, so a blocking read delays the exit.
 */
package com.zenrevia.communication;

import android.bluetooth.BluetoothSocket;
import android.location.Location;
import android.location.LocationListener;

import java.io.IOException;
import java.io.InputStream;

public class ExternalGpsManager extends Thread implements ISpeedDataSourceManager {

	private volatile boolean mStop = false;  
	private LocationListener mListener;
	private final BluetoothManager mBtManager;
    private BluetoothSocket mmSocket;
    private InputStream mmInStream;

	public ExternalGpsManager(BluetoothManager btManager)
	{
		mBtManager = btManager;
	}

	@Override
	public void run() {
		byte[] inBuffer = new byte[1024];

		// Holds a sentence cut short at a buffer boundary, so that the next read can prepend it.
		String carriedLine = "";
		while(!mStop){
			try{
				if(mmInStream == null){
					initializeSocket();
					Thread.sleep(2000);
				}
				else{
					int readBytes = mmInStream.read(inBuffer);					
				
					// Bytes read while no listener is set are discarded, not buffered.
					if(mListener != null)
					{
						try
						{
							carriedLine += new String(inBuffer, 0, readBytes, "UTF-8");
							// Only a GGA or RMC sentence with too few fields is carried into the
							// next read. Fragments of other sentences are dropped when carriedLine
							// is cleared.
							String[] lines = carriedLine.split(System.getProperty("line.separator"));
							carriedLine = "";
							String altitudeTimeStamp = "";
							double altitude = 0;
							for(String line: lines){
								String[] values = line.split(",");
								
								if(line.startsWith("$GPGGA"))
								{
									// GGA needs ten fields so that index 9, the altitude, exists.
									// A shorter sentence is kept as the carried partial line.
									if(values.length < 10){
										carriedLine = line;
										continue;
									}
									altitude = Double.parseDouble(values[9]);
									altitudeTimeStamp = values[1];
								}
								if(line.startsWith("$GPRMC"))
								{
									if(values.length < 12){
										carriedLine = line;
										continue;
									}
									Location loc = new Location("External GPS");
									if(values[2].equals("A")) //signal valid
									{
										// The time field is hhmmss.sss. For example, 123519.250
										// gives hrs 12 and minutes 35, and 123519250 % 100000
										// gives 19250 ms. These are added to midnight UTC of the
										// current day, taken from currentTimeMillis.
										double gpsTimeStamp = Double.parseDouble(values[1]);
										long timeStamp = (long)(gpsTimeStamp * 1000);
										
										int hrs = (int)gpsTimeStamp/10000;
										int minutes = (int)(gpsTimeStamp%10000)/100;
										int secsMillis = (int)(timeStamp % 100000);
										
										long baseTime = System.currentTimeMillis() / (24*3600*1000); //days
										timeStamp = baseTime*24*3600*1000 + hrs*3600*1000 + minutes*60*1000 + secsMillis; 
										loc.setTime(timeStamp);
										
										//Speed conversion from Knots to meters per second:
										//1 knot = 1852 m/3600 s = 0.5144 m/s = 1.852 km/h.
										float speedMps = Float.parseFloat(values[7])*1.852f/3.6f;
										loc.setSpeed(speedMps);
										
										// Converts ddmm.mmmm to decimal degrees. For example,
										// 4807.038 / 100 is 48.07038, which has integer part 48
										// and fraction 0.07038; the fraction times 100 / 60 is
										// 0.1173, giving about 48.1173.
										double latitude = Double.parseDouble(values[3])/100.0;
										latitude =  ((int) latitude) + ((latitude - (int)latitude)/60.0)*100.0;  
										if(values[4].equals("S")) 
											latitude = -latitude;
										double longitude = Double.parseDouble(values[5])/100.0;
										longitude =  ((int) longitude) + ((longitude - (int)longitude)/60.0)*100.0; 
										if(values[6].equals("W")) 
											longitude = -longitude;
										
										loc.setLongitude(longitude);
										
										loc.setLatitude(latitude);
										
										// altitudeTimeStamp is reset for each read batch, so
										// altitude is set only when a GGA with this RMC's time
										// appeared in the same batch.
										if(altitudeTimeStamp.equals(values[1]))
											loc.setAltitude(altitude);
										
										 mListener.onLocationChanged(loc);
									}
								}
							}
						}catch(Exception x){
							x.printStackTrace();
						}
					}
				}
			}catch(IOException e)
			{
				// Nulling both fields below makes the next loop pass call initializeSocket and
				// build a new socket.
				try {
					mmInStream.close();
					mmSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				mmInStream = null;
				mmSocket = null;
				e.printStackTrace();
			}catch(InterruptedException e){
				e.printStackTrace();
			}			
		}
		
		mStop = true;
		try {
			if(mmSocket != null) mmSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes a new socket from BluetoothManager only when none is kept, opens it and stores its
	 * input stream. On any failure mmInStream stays null, so run sleeps two seconds and tries
	 * again.
	 */
	private void initializeSocket(){
		if(mmInStream == null)
		{
			InputStream tmpIn = null;
			try{
				if(mmSocket == null) mmSocket = mBtManager.getGpsSocket();

				if(mmSocket != null){
					if(mBtManager.connect(mmSocket)){
						tmpIn = mmSocket.getInputStream();
					}
					// A failed socket can't connect again, so the next attempt asks for a new one.
					else mmSocket = null;
				}
			}catch(IOException e){
				e.printStackTrace();
			}
	        mmInStream = tmpIn;
		}
	}
	
	@Override
	public void stopProcessing() {
		mStop = true;
	}

	@Override
	public void requestLocationUpdates(LocationListener listener) {
		mListener = listener;
	}
}

/*
 * Drives an OBD-II adapter with AT commands over Bluetooth as a state machine. It resets the
 * adapter, turns echo, spaces and linefeeds off, then tries bus protocols in turn until a speed
 * request is accepted, and from then on polls vehicle speed and reports it as a Location. A second
 * reader thread fills receiveQueue with raw text and stamps lastRead. The main loop writes one
 * queued command at a time after a ready prompt and parses the replies, moving a command from
 * sendQueue to readyQueue once its reply matches. A read gap longer than streamTimeOut forces a
 * full reset.
 */
package com.zenrevia.communication;

import android.bluetooth.BluetoothSocket;
import android.location.Location;
import android.location.LocationListener;
import android.util.Log;

import com.zenrevia.model.AdapterStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OBD2AdapterManager extends Thread implements ISpeedDataSourceManager{
	/**
	 * Static commands are shared instances. enqueueCommand resets their state each time they are
	 * queued, so each can be tracked only once at a time.
	 */
	private static final OBDCommand CMD_GET_SPEED = new OBDCommand("01 0D 1","410D");
	private static final OBDCommand CMD_GET_RPM = new OBDCommand("01 0C 1","410C");
	/**
	 * The bus-init speed request gets 5000 ms and ATZ gets 4000 ms, instead of the default 200 ms,
	 * before either counts as timed out.
	 */
	private static final OBDCommand CMD_INIT_GET_SPEED = new OBDCommand("010D1","410D",5000);
	private static final OBDCommand CMD_GET_PROTOCOL = new OBDCommand("AT DP");
	private static final OBDCommand CMD_ECHO_OFF = new OBDCommand("AT E0","OK");
	private static final OBDCommand CMD_NO_SPACES = new OBDCommand("AT S0","OK");
	private static final OBDCommand CMD_NO_LINEFEED = new OBDCommand("AT L0","OK");
	private static final OBDCommand CMD_ADAPTER_INFO = new OBDCommand("AT I");
	private static final OBDCommand SEARCH_PROTOCOL = new OBDCommand("AT SP A6", "OK");
	private static final OBDCommand CMD_ATZ = new OBDCommand("ATZ", "ELM",4000);
	/**
	 * The adapter's prompt. A reply ending with it marks the adapter ready for the next command.
	 */
	private static final String READY_CHAR = ">";
	private static final String CARRIAGE_RETURN = "\r";
	/**
	 * Inserted before each carriage return so the end of a line survives the split.
	 * analyzeResponse uses it to tell a complete line from a fragment.
	 */
	private static final String CR_READABLE = "<CR>";
	
	public static final String RESP_STOPPED = "STOPPED";
	
	private volatile boolean mStop = false;  
	private LocationListener mListener;
	private final BluetoothManager mBtManager;
    private volatile BluetoothSocket mmSocket;
    private OutputStream mmOutStream;
    private volatile InputStream mmInStream;
    private Thread readFromStreamThread;
    public static final String OBD_PROVIDER = "OBD Provider";
    /**
     * Only the reader thread uses this buffer.
     */
    byte[] inBuffer = new byte[1024];
    
    /**
     * When no data has arrived for 15 s, checkTimeOut drops the state to NOT_CONNECTED and the
     * adapter is reset.
     */
    private long streamTimeOut = 15000;
    private long delayAfterSend = 1;
    private long nextAllowedTransmission = 0;
	private volatile long lastRead = 0;
    private ConcurrentLinkedQueue<OBDCommand> sendQueue = new ConcurrentLinkedQueue<OBDCommand>();
    private ConcurrentLinkedQueue<String> receiveQueue = new ConcurrentLinkedQueue<String>();
    private ConcurrentLinkedQueue<OBDCommand> readyQueue = new ConcurrentLinkedQueue<OBDCommand>();
    private AdapterStatus deviceState = AdapterStatus.NOT_CONNECTED;
	/**
	 * Integer.MIN_VALUE means there is no fresh value. reportLocation resets both fields after
	 * each report.
	 */
	int speed = Integer.MIN_VALUE;
	int rpm = Integer.MIN_VALUE;
	
	/**
	 * Cleared by writeToStream and set again by a prompt or a timeout, which limits the adapter to
	 * one outstanding command.
	 */
	boolean readyToSend = false;
	/**
	 * Protocol number that AT SP tries next, written in hex. It rises on each bus init error.
	 */
	int obdProtocol = 1;
	int busInitDelay = 1;
	
	public OBD2AdapterManager(BluetoothManager btManager)
	{
		mBtManager = btManager;
		super.setName("OBD Adapter thread");
	}

	@Override
	public void run() {
		String carriedLine = "";
		
		// Each pass advances the state by at most one step (NOT_CONNECTED, RESET, BUS_INIT,
		// INITIALIZED) and then handles timeouts, sending and replies.
		while(!mStop){
			try{
				if(mmInStream == null){
					connectSocket();
				}
				else{
					if(deviceState == AdapterStatus.NOT_CONNECTED){
						resetAdapter();
					}else if(deviceState == AdapterStatus.RESET)
					{
						initializeAdapter();
					}else if(deviceState == AdapterStatus.BUS_INIT){
						initializeBus();
					}else if(deviceState == AdapterStatus.INITIALIZED)
					{
						sendPidRequest();
					}

					// checkTimeOut runs before sendDataFromQueue so that a timed-out command can
					// be resent in the same pass.
					checkTimeOut();
					sendDataFromQueue();
					carriedLine = checkResponse(carriedLine);
				}
			}catch(InterruptedException e){
				//skip
			}
		}
		
		mStop = true;
		// The reader is woken and the socket closed, so neither outlives the processing.
		if(readFromStreamThread != null) readFromStreamThread.interrupt();
		try {
			if(mmSocket != null) mmSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the head of the queue is written. It is sent when it was never sent or its timeout has
	 * passed, and it stays queued until an accepted reply moves it to readyQueue.
	 */
	private void sendDataFromQueue() {
		if(readyToSend && nextAllowedTransmission < System.currentTimeMillis() && !sendQueue.isEmpty()){
			OBDCommand cmd = sendQueue.peek();
			if(cmd.sentTimestamp == 0 || cmd.isTimedOut())
			{
				writeToStream(cmd);
			}
		}
	}

	/**
	 * Waits up to about 10 ms for data, joins all queued chunks after any carried fragment, and
	 * passes each line to analyzeResponse.
	 */
	private String checkResponse(String carriedLine) throws InterruptedException {
		int respTimeout = 10;
		
		while(receiveQueue.isEmpty() && respTimeout-- > 0){
			Thread.sleep(1);
		}
		if(!receiveQueue.isEmpty()){
			String response = "";
			while(!receiveQueue.isEmpty()){
				response += receiveQueue.poll();
			}
			if(carriedLine.length() > 0) response = carriedLine + response;
			
			// For example, "410D32\r>" becomes "410D32<CR>\r>" and splits into "410D32<CR>" and
			// ">". Only the first ends with the marker, so only it can match a command.
			String debug = response.replace(CARRIAGE_RETURN, CR_READABLE + CARRIAGE_RETURN);
			String[] lines = debug.split(CARRIAGE_RETURN);
			if(debug.length() > 0) Log.i(OBD_PROVIDER, "Data processed: " + debug);					
			String lastNonEmpty = "";
			for (String line : lines) {
				lastNonEmpty = line;					
				line = line.toUpperCase(Locale.US).replace(" ", "");
				if(line.length() > 0) analyzeResponse(line);
			}
			// lastNonEmpty is simply the last split element. If it lacks both the prompt and the
			// marker it is an unfinished line and is carried into the next call, where the rest of
			// it completes it.
			if(lastNonEmpty.endsWith(READY_CHAR) || lastNonEmpty.endsWith(CR_READABLE) || lastNonEmpty.trim().length() <= 0){
				carriedLine = "";
			}
			else{
				carriedLine = lastNonEmpty;
				Log.i(OBD_PROVIDER, "Carried line: " + carriedLine);					
			}
			
			// At most one finished command is taken per call.
			if(!readyQueue.isEmpty())
			{
				OBDCommand resp = readyQueue.poll();
				if(resp.isSpeedResponse()){
					try{
						//pozycje w response: 410D256
						speed = Integer.parseInt(resp.receivedResponse.substring(4, 6), 16);
						Log.i(OBD_PROVIDER, "Speed received");					
					}catch(NumberFormatException e){
					}
				}
				if(resp.isRpmResponse()){
					try{
						//41 0c 0f 3d 
						//0                   1				      2
						//01234567890123456789012345678
						//410C12 EC
						String toParse = resp.receivedResponse.substring(4, 8).replace(" ", "");

						// Two hex bytes give quarter rpm. For example, "410C1AF8" gives 0x1AF8 =
						// 6904, and 6904 / 4 = 1726 rpm.
						rpm = Integer.parseInt(toParse, 16)/4;
						Log.i(OBD_PROVIDER, "Rpm received");					
					}catch(NumberFormatException e){
					}					
				}
			}
			
			if(speed != Integer.MIN_VALUE)
			{
				reportLocation();
			}
			// The prompt at the end, once line breaks are removed, means the adapter is waiting
			// for input.
			if(response.replace(CARRIAGE_RETURN, "").endsWith(READY_CHAR)){
				this.readyToSend = true;
				Log.i(OBD_PROVIDER, "Interface ready");					
			}
		}
		else Thread.sleep(5); 
		return carriedLine;
	}

	/**
	 * A head command past its timeout reopens sending, so sendDataFromQueue writes it again.
	 * lastRead is refreshed by the reader thread and by resetAdapter.
	 */
	private void checkTimeOut() {
		//resend timed out command
		if(!readyToSend && !sendQueue.isEmpty()){
			if(sendQueue.peek().isTimedOut()){
				Log.i(OBD_PROVIDER, "TIMED OUT");					
				readyToSend = true;
			}
		}
		//invalidate stream if TIMED OUT
		if(lastRead <= System.currentTimeMillis() - streamTimeOut)
		{
			Log.i(OBD_PROVIDER, "STREAM TIMED OUT");	
			// The reset happens on the next pass. This also covers a stream that is open but
			// silent.
			deviceState = AdapterStatus.NOT_CONNECTED;
		}
	}

	/**
	 * Queues three setup commands and moves on without waiting for them. initializeBus waits for
	 * sendQueue to drain.
	 */
	private void initializeAdapter() {
		enqueueCommand(CMD_ECHO_OFF);
		enqueueCommand(CMD_NO_SPACES);
		enqueueCommand(CMD_NO_LINEFEED);
		deviceState = AdapterStatus.BUS_INIT;
	}

	private void initializeBus() {
		// Queues one protocol attempt only after earlier commands are gone, so attempts do not
		// pile up. On an error, analyzeResponse clears the queue to make room for the next
		// protocol.
		if(sendQueue.isEmpty()){
			enqueueCommand(new OBDCommand("AT SP " + Integer.toHexString(obdProtocol),"OK"));
			enqueueCommand(CMD_INIT_GET_SPEED);
		}
	}

	private void reportLocation() {
		if(mListener != null)
		{
			try{
				Location loc = new Location(OBD_PROVIDER);
				loc.setTime(System.currentTimeMillis());
				// Speed is divided by 3.6, which converts km/h to m/s. The accuracy field carries
				// rpm, which is Integer.MIN_VALUE when no rpm arrived.
				loc.setSpeed(speed/3.6f);
				loc.setAccuracy(rpm);
				
				 mListener.onLocationChanged(loc);
				 // Values are cleared only after the listener returns. If the listener throws, the
				 // same speed is reported again on the next call.
				 speed = Integer.MIN_VALUE;
				 rpm = Integer.MIN_VALUE;
				 Log.i(OBD_PROVIDER, "Location provided");					
			}catch(Exception x){
				x.printStackTrace();
			}
		}
	}
	
	/**
	 * Only lines carrying the <CR> marker are judged, always against the head of sendQueue. During
	 * bus init the head must be the init speed request itself. An error there moves on to the next
	 * protocol, a "BUSINIT." reply extends the timeout by 2 s, and an accepted reply marks the bus
	 * initialized.
	 */
	private void analyzeResponse(String line) {
		if(line.endsWith(CR_READABLE) ){
			OBDCommand cmd = sendQueue.peek();
			
			if(deviceState == AdapterStatus.BUS_INIT && cmd != null && cmd == CMD_INIT_GET_SPEED)
			{
				if(cmd.isInitResponseError(line)){
					sendQueue.clear();
					obdProtocol++;
					// Once protocols 1 through 0x0A have all failed, the adapter is reset, and
					// resetAdapter starts the search again at 1.
					if(obdProtocol == 0x0B) deviceState = AdapterStatus.NOT_CONNECTED;
					busInitDelay = 1;
				}else if (cmd.isInitResponseWait(line)){
					cmd.allowedTimeout += 2000; // retry later
				}
				else if (cmd.isResponseAccepted(line)){
					sendQueue.clear();
					deviceState = AdapterStatus.INITIALIZED;
				}
			}
			else if(cmd != null && cmd.isResponseAccepted(line)){
				// Moving the head to readyQueue lets the next queued command be sent.
				readyQueue.add(sendQueue.poll());
			}
			else if(cmd != null && cmd.retries == 20)
			{
				deviceState = AdapterStatus.NOT_CONNECTED;
			}
		}		
	}

	private void sendPidRequest() {
		// Keeps at most one speed request queued or waiting to be parsed.
		if(!sendQueue.contains(CMD_GET_SPEED) && !readyQueue.contains(CMD_GET_SPEED))
		{
			enqueueCommand(CMD_GET_SPEED);
		}
	}
	
	/**
	 * Clears all queues and per-session values and queues ATZ. lastRead is restarted so the stream
	 * timeout does not fire at once, and readyToSend is forced true because no prompt precedes the
	 * first command.
	 */
	private void resetAdapter() {
		Log.i(OBD_PROVIDER, "Resetting device");					
		readyToSend = true;
		sendQueue.clear();
		receiveQueue.clear();
		readyQueue.clear();
		enqueueCommand(CMD_ATZ);
		deviceState = AdapterStatus.RESET;
		speed = Integer.MIN_VALUE;
		rpm = Integer.MIN_VALUE;
		lastRead = System.currentTimeMillis();
		obdProtocol = 1;
		startReadFromStreamTask(false);
	}
	
	private void startReadFromStreamTask(boolean forceStop) {
		// Without forceStop an existing live reader is kept, and a new one starts only when none
		// is running.
		if(forceStop && readFromStreamThread != null && readFromStreamThread.isAlive()) 
		{
			// Only a forced restart interrupts the running reader; otherwise it goes on reading.
			readFromStreamThread.interrupt();
			readFromStreamThread = null;
		}
		if(readFromStreamThread == null || !readFromStreamThread.isAlive()) {
			readFromStreamThread = new Thread(){
				@Override
				public void run() {
					while(!mStop)
					{
						try{
							String newData = readfromStream();
							if(newData != null){ 
								receiveQueue.add(newData);
								lastRead = System.currentTimeMillis();
							}
						}catch(Exception e){
							e.printStackTrace();
							// A "Try again" message keeps the stream. Any other error closes it,
							// so the main loop sees mmInStream null and reconnects.
							if(!"Try again".equals(e.getMessage())) {
								try {
									if(mmInStream != null) mmInStream.close();
									if(mmSocket != null) mmSocket.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								mmInStream = null;
								mmSocket = null;
							}
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			};
			readFromStreamThread.start();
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
	
	/**
	 * Marks the command sent, which stamps the time and counts a retry, then writes it with a
	 * carriage return and clears readyToSend. Nothing happens while the output stream is missing.
	 */
	private void writeToStream(OBDCommand cmd){
		if(mmOutStream != null){
			try{
				cmd.send();
				String data = cmd.request + CARRIAGE_RETURN;
				byte[] buf = data.getBytes("UTF-8");

				Log.i(OBD_PROVIDER, "OBD Data sent: " + data.replace(CARRIAGE_RETURN, CR_READABLE + CARRIAGE_RETURN));					

				mmOutStream.write(buf);

				mmOutStream.flush();

				Thread.sleep(delayAfterSend);
				
				readyToSend = false;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	

	private String readfromStream() throws IOException{
		// Blocks in read until the adapter sends data. Returns null when there is no stream yet.
		if(mmInStream != null){
			int readBytes = mmInStream.read(inBuffer,0,inBuffer.length);

			return new String(inBuffer, 0, readBytes, "UTF-8");
		}
		else return null;
	}

	/**
	 * Also takes the output stream. Returns true only when the socket opened during this call.
	 */
	private boolean initializeSocket(){
		boolean result = false;
		if(mmInStream == null)
		{
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try{
				if(mmSocket == null) mmSocket = mBtManager.getObdSocket();

				if(mmSocket != null)
				{
					if(mBtManager.connect(mmSocket)){
						tmpIn = mmSocket.getInputStream();
						tmpOut = mmSocket.getOutputStream();
						result = true;
					}
					// A failed socket can't connect again, so the next attempt asks for a new one.
					else mmSocket = null;
				}
			}catch(IOException e){
				e.printStackTrace();
			}
	        mmInStream = tmpIn;
	        mmOutStream = tmpOut;
		}
		return result;
	}	
	
	private void connectSocket() {
		// Setting the state first means every fresh connection starts again with ATZ. On failure
		// the method waits 2 s before the loop retries.
		deviceState = AdapterStatus.NOT_CONNECTED;
		if(initializeSocket())
		{
			Log.i(OBD_PROVIDER, "Socket initialized");
		}else{
			try {
				Log.i(OBD_PROVIDER,"Socket not initialized");
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		}
	}
	
	private void enqueueCommand(OBDCommand cmd){
		// Resetting clears the send time, retry count and extended timeout left over from an
		// earlier use of a shared command instance.
		cmd.reset();
		sendQueue.add(cmd);
	}
}

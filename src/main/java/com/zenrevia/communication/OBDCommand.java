/*
 * Holds one adapter request together with its expected reply prefix and its send bookkeeping: send
 * time, retry count and a timeout that can grow. OBD2AdapterManager resets it when queuing, calls
 * send when writing and feeds reply lines to the check methods. Most of those methods store the
 * space-free reply in receivedResponse and set isSuccessfull.
 */
package com.zenrevia.communication;

public class OBDCommand {
	public String request = "";
	public String expectedResponse = "";
	public String receivedResponse = "";
	public long sentTimestamp = 0;
	/**
	 * 200 ms unless the three-argument constructor sets another value. initialTimeout keeps that
	 * value so that reset can undo any growth.
	 */
	public int allowedTimeout = 200;
	private int initialTimeout = 200;
	public boolean isSuccessfull = false;
	public int retries = 0;
	    
    public OBDCommand(String cmd){
    	request = cmd;
     }

    public OBDCommand(String cmd, String expResponse){
    	request = cmd;
    	expectedResponse = expResponse;
     }
    
    public OBDCommand(String cmd, String expResponse,int timeout){
    	request = cmd;
    	expectedResponse = expResponse;
    	allowedTimeout = timeout;
    	initialTimeout = timeout;
     }

	public boolean isTimedOut()
    {
    	// A command that was never sent (sentTimestamp 0) never times out. For example, one sent
    	// at 1000 with 200 ms allowed counts as timed out from 1200 on.
    	return sentTimestamp != 0 && System.currentTimeMillis() >= sentTimestamp + allowedTimeout;
    }
	
	public void reset(){
		sentTimestamp = 0;
		isSuccessfull = false;
		receivedResponse = "";
		retries = 0;
		allowedTimeout = initialTimeout;
	}

	// A response already accepted earlier is not accepted a second time.
	public boolean isResponseAccepted(String response) {
		boolean accepted = false;
		if(!isSuccessfull)
		{
			if(response != null) { 
				receivedResponse = response.replace(" ","");
				// An empty expectedResponse accepts any reply, as for AT DP or AT I.
				isSuccessfull = expectedResponse.equals("") || receivedResponse.startsWith(expectedResponse);
			}else{
				isSuccessfull = false;
			}
			
			if(!isSuccessfull && response != null){
				// A rejected reply containing STOPPED grants 200 ms more before the command counts
				// as timed out.
				if(response.contains(OBD2AdapterManager.RESP_STOPPED)) allowedTimeout += 200;  
			}
			accepted = isSuccessfull;
		}
		return accepted;
	}
	
	public boolean isInitResponseOk(String response) {
		if(response != null) { 
			receivedResponse = response.replace(" ","");
			isSuccessfull = receivedResponse.contains("BUSINIT") && receivedResponse.contains("OK");
		}else{
			isSuccessfull = false;
		}	
		return isSuccessfull;
	}

	public boolean isInitResponseWait(String response) {
		if(response != null) { 
			receivedResponse = response.replace(" ","");
			isSuccessfull = receivedResponse.contains("BUSINIT.");
		}else{
			isSuccessfull = false;
		}	
		return isSuccessfull;
	}

	public boolean isInitResponseError(String response) {
		if(response != null) { 
			receivedResponse = response.replace(" ","");
			// Any reply containing ERROR matches here, including CANERROR.
			isSuccessfull = receivedResponse.contains("CANERROR") || 
							receivedResponse.contains("ERROR") || 
							receivedResponse.contains("NODATA") || 
							receivedResponse.contains("TIMEDOUT"); 
		}else{
			isSuccessfull = false;
		}	
		return isSuccessfull;
	}

	public void send() {
		sentTimestamp = System.currentTimeMillis();
		// retries counts every write, so the first send sets it to 1.
		retries++;
	}

	public boolean isResponseStopped(String response) {
		return response.contains(OBD2AdapterManager.RESP_STOPPED);
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof OBDCommand){
			return ((OBDCommand)o).request == request;
		}
		return super.equals(o);
	}
	
	@Override
	public String toString() {
		return request;
	}

	public boolean isSpeedResponse() {
		// Meaningful only after a check method has stored a reply. The stored text has no spaces.
		return receivedResponse.startsWith("410D");
	}

	public boolean isRpmResponse() {
		return receivedResponse.startsWith("410C");
	}

}

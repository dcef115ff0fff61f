/*
 * Keeps a probe alive by having a timer send a "_heartbeat" request to the probe's own name. The
 * registered command callback records when each request arrives, and the timer callback ends the
 * process once no arrival has been recorded for more than two timeout periods.
 */
package com.brivedex.nimbus;

public class NimHeartbeat {

	private static final String COMMAND_NAME = "_heartbeat";

	private String sName;
	private long lTimeout;
	private long lLast;
	private static NimLog logger = NimLog.getLogger(NimHeartbeat.class);

	/**
	 * 
	 * @param probe How to call back
	 * @param timeoutinsec How often, in seconds, to check the heartbeat
	 * @throws NimException 
	 */
	public NimHeartbeat(NimProbe probe, long timeoutinsec) throws NimException {
		this.lTimeout = timeoutinsec * 1000;
		sName = NimInfo.getInstance().getProbeName();
		// Starting one period ahead gives a grace window, so the first exit can come only after
		// three periods.
		lLast = now() + lTimeout;
		probe.registerCallback(this, COMMAND_NAME, "cbHeartbeat");
		probe.registerCallbackOnTimer(this, "cbHeartbeatOnTimer", lTimeout, true);
		logger.log(6, "Activating heartbeat for " + sName + " with " + timeoutinsec + " sec intervals");
	}


	/**
	 * Up to three send attempts are made, with a one-second pause after each failure and a stop at
	 * the first success.
	 */
	public void cbHeartbeatOnTimer() throws NimException {
		
		// try a few times before giving up
		for (int times=0; times < 3; times++) {
			try {
				logger.log(6, "Try to send a heartbeat to myself (" + sName + ")");
				NimRequest request = new NimRequest(sName, COMMAND_NAME, new PDS());
				try {
					request.send();
				} finally {
					request.close();
				}
				break; // heartbeat ok : no need to continue trying
			} catch (Exception e) {
				try {
					Thread.sleep(1000);
				} catch(InterruptedException ex) {
				    logger.log(4, "Interrupted while sleeping in cbHeartbeanOnTimer");
				}
			}
		}

		// With a 30-second timeout, the process exits with status 2 once the last arrival is more
		// than 60000 ms old.
		if (lLast + lTimeout * 2 < now()) {
			logger.log(0, "I lost my heartbeat. Exiting");
			System.exit(2);
		}

	}
	
	public void cbHeartbeat(NimSession session) throws NimException
    {
		// This is the only place lLast moves forward, so it is what keeps the timer check from
		// exiting.
		lLast = now();
		logger.log(6, "cbHeartbeat");
        session.sendReply(0, new PDS());
    }

	private long now() {
        return System.currentTimeMillis();
    }

}

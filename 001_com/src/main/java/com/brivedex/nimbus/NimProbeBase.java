package com.brivedex.nimbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;

/**
	A class to handle the boiler plate commands for the probes<br><br>
*/
public class NimProbeBase {
/**
 * These ports are public, static and mutable, shared by every probe in the JVM.
 * updatePortsFromEnvironment can overwrite the first two.
 */
public static	int NIMPORT_CONT = 48000;
public static	int NIMPORT_SPOOL = 48001;
public static	int NIMPORT_HUB = 48002;

protected Object hubpostObject;
protected String  hubpostMethodName;
protected NimCallback timerCallback=null;
protected HashSet hsImmediateRun = new HashSet();
private String[] timerkeys=null;
private long[] timerwaits=null;
private long[] timerlasts=null;

static NimLog logger = NimLog.getLogger(NimProbeBase.class.getName());





/**Creates a NimProbeBase object.
@exception	NimException	on error
*/
public NimProbeBase() throws NimException {	super();
	// timerCallback is created before anything that can throw, so subclasses can always add
	// timers.
	timerCallback = new NimCallback();
	// Check the environment for port numbers
	try {
		// A NumberFormatException from a bad port property is not a NimException, so it
		// propagates.
		updatePortsFromEnvironment();
		String	securitykey = System.getProperty("NIM_PROBE_KEY");
		if (securitykey != null && securitykey.length()>0) {
			NimSecurity.getInternalInstance().setKey(securitykey, null);
		} else {
			// Default key
			NimSecurity.getInternalInstance().setKey(256,167);
		}
	} catch (NimException ne) {
		// A NimException with code 111 is ignored and construction continues. Any other code
		// propagates.
		if (ne.getCode()!=111) {
			throw ne;
		}
	}}

/**
* Update the NIM port numbers from the system properties
* NIM_CONTROLLER_PORT and NIM_SPOOLER_PORT.
*
* throws NumberFormatException when a property is set but its value cannot be parsed to an integer.
*/
protected static void updatePortsFromEnvironment() throws NimException {

	// Check the environment for port numbers
	String controllerport = null;
	controllerport = System.getProperty("NIM_CONTROLLER_PORT",null);
	// An empty property counts as unset, and the current value is kept.
	if (controllerport!=null && controllerport.length()>0)
		NIMPORT_CONT = Integer.parseInt(controllerport);
	String spoolerport = null;
	spoolerport = System.getProperty("NIM_SPOOLER_PORT",null);
	if (spoolerport!=null && spoolerport.length()>0)
		NIMPORT_SPOOL = Integer.parseInt(spoolerport);
}

/**
	Register standard callback methods (_debug, _command, _status)
	on the given session listener.<br>
*/
protected void registerStdCallback(NimSessionListener session) throws NimException {
	// register auto callbacks
	session.registerCallback(this, "_debug",	"cbDebug",		new String[] { "level" } );
	session.registerCallback(this, "_command",	"cbCommand",	new String[] { "detail" } );
	session.registerCallback(this, "_status",	"cbStatus",		new String[] { "detail" } );
}

protected void	setHubpostCallback(Object object, String method) {
	hubpostObject = object;
	hubpostMethodName = method;
}


protected void cbDebug(NimSession session, int loglevel) throws NimException {
	session.sendReply(0, null);
	NimLog.setLogLevel(loglevel);
}

protected void cbCommand(NimServerSession session, int detail) throws NimException {
   // Lists the registered commands with their parameters (and access level for detail 1 and 2)
   PDS pds = new PDS();
   NimCallback cb = session.getCallback();
   String[] commands = cb.getCallbackCommands();
   for ( int i = 0; i < commands.length; i++ ) {
   	  StringBuffer sb = new StringBuffer();
   	  String[] parameters = cb.getCallbackCommandParameters(commands[i]);
   	  for (int j = 0; j < parameters.length; j++) {
   	  	if (j > 0) sb.append(',');
   	  	sb.append(parameters[j]);
   	  }
   	  // For detail 1, each entry reads "params :: level", e.g. "detail :: 3". For detail 2, each
   	  // command becomes one row of the "commands" table. Any other value lists only the
   	  // parameters.
   	  if (detail==1) {
   	  	sb.append(" :: ");
   	  	sb.append(cb.getAccessLevel(commands[i]));
   	  	pds.put(commands[i], sb.toString());
   	  } else if (detail == 2) {
   	  	PDS cmdDetail = new PDS();
   	  	cmdDetail.put("command", commands[i]);
   	  	cmdDetail.put("format", sb.toString());
   	  	cmdDetail.put("access", cb.getAccessLevel(commands[i]));
   	  	pds.putTable("commands", cmdDetail);
   	  } else {
      	pds.put(commands[i], sb.toString());
   	  }
   }

	session.sendReply(0, pds);
}

protected void cbStatus(NimSession session, int detail) throws NimException {
   NimInfo niminfo = NimInfo.getInstance();
   PDS pds = new PDS();
   pds.put("name",niminfo.getProbeName());
   pds.put("company", niminfo.getCompanyName());
   pds.put("version", niminfo.getVersion());
   pds.put("started", niminfo.getStarted());
   pds.put("restarted", niminfo.getRestarted());
   // The connection count is a fixed value, not a count.
   pds.put("connections", 2);
   pds.put("messages", session.getMessagesReceived());
   pds.put("libversion", NimVersion.getLibVersion());
   pds.put("libdate", NimVersion.getLibDate());
   // Java properties
   try {
   	pds.put("java.version", System.getProperty("java.version"));
   	pds.put("java.vendor", System.getProperty("java.vendor"));
   	pds.put("java.home", System.getProperty("java.home"));
   } catch (Exception ign) {}

	session.sendReply(0, pds);
}

/**
	Get a specific integer environment variable.<br>
*/
protected int nimGetVarInt(int var) throws NimException {
	return NimVar.getInstance().getAsInt(var);
}

/**
	Get a specific string environment variable.
 */
protected String nimGetVarStr(int var) throws NimException {
	return NimVar.getInstance().getAsString(var);
}

/** get process id of application.
 *
 * @return 	long		- pid of application, 0 if not available
 */
protected long		getPid() throws NimException {
    // Any Throwable, including Errors from the native call, yields 0 instead of failing startup.
    try {
		NimNative nn          = new NimNative();
		long      pid         = nn.getCurrentProcessId();
		NimInfo.getInstance().setPid(pid);
		return(pid);
    } catch(Throwable th) {
    	logger.log(6, "No pid found, reason: " + th);
    	return 0L;
    }
}

/**
	Register our port to the controller.<br><br>
	@param listener	a NimSessionListener that waits for connections
	@exception NimException
*/
protected void nimRegisterProbe(NimSessionListener listener) throws NimException {
    PDS pds = new PDS();
    PDS pdsret = new PDS();
    String host = NimVar.getInstance().getAsString(NimVar.NIMV_CONTIP);	// controller host

    pds.put("name",NimInfo.getInstance().getProbeName());
    pds.put("port", listener.getPort());

	logger.log(6, "session = " + listener);
	logger.log(6, "port_register@" + host + ":" + NIMPORT_CONT + " with " + NimUtility.displayPDS(pds));

    NimClientSession cs = new NimClientSession(host, NIMPORT_CONT, "registerprobe");
	try {
		cs.sendRcv("port_register", pds, pdsret);
	} finally {
		cs.close();
	}

	logger.log(6, "pdsret =" + NimUtility.displayPDS(pdsret));
}

/**
	Unregister the probe from the controller.<br>
	This must be called just before the probes exits.
	Errors are ignored.
*/
public void nimUnRegisterProbe() {
	// Only NimException is swallowed here. Runtime exceptions still propagate to doForever.
	try {

		PDS pds = new PDS();
    	PDS pdsret = new PDS();
    	String host = NimVar.getInstance().getAsString(NimVar.NIMV_CONTIP);	// controller host

    	pds.put("name",NimInfo.getInstance().getProbeName());

		logger.log(6, "port_unregister");

		logger.log(6, "port_unregister@" + host + ":" + NIMPORT_CONT + " with " + NimUtility.displayPDS(pds));
		NimClientSession cs = new NimClientSession(host, NIMPORT_CONT, "unregisterprobe");
		try {
			cs.sendRcv("port_unregister", pds, pdsret);
		} finally {
			cs.close();
		}

    	logger.log(7, "pdsret =" + NimUtility.displayPDS(pdsret));
	} catch (NimException ne ) {
	}

}

/*
	Sleeps the given time and then checks whether the subscription
connection is still ok.<br>
@return	false means that the connection is lost and the probe should be
reconnected.<br><br>
*/
protected boolean checkSubscribeOk(NimSessionListener session, long sleeptime) throws Exception {
	boolean bRet = true;

	// Any exception from the sleep, including interruption, is ignored here.
	try {
		Thread.sleep(sleeptime);
	} catch (Exception e) {}

	if (session!=null) {
		bRet = session.connectionOk();
	}

	return bRet;
}

/**
	Attach a probe to the hub queue (or subject) and login.<br><br>
	@param hubqueuename 		name of hub queue to listen to
	@param subject 				subject to subscribe to when attaching to the hub queue fails
    @param sessionlistenerold 	the already established subscription (removed from the list)
    @param sessionlistenerlist  the list of sessions that should be included for filtering
	@exception NimException
*/
protected NimSessionListener nimAttachProbe(String hubqueuename, String subject, NimSessionListener sessionlistenerold, NimSessionListenerList sessionlistenerlist) throws NimException {
    logger.log(6, "nimAttachProbe(" + hubqueuename + "," + subject + ",...)");

    /* Now we attach a subscriber session to get the messages to the wanted class(es) */
    sessionlistenerlist.remove(sessionlistenerold);
    NimSubscribe subscribe = null;
	// A subscription is made only when a hubpost callback is set. Otherwise login still runs, and
	// null is returned.
	if (hubpostObject!=null || hubpostMethodName!=null) {
		subscribe = new NimSubscribe( NimInfo.getInstance().getProbeName());

		try {
			subscribe.subscribeForQueue(hubqueuename, hubpostObject, hubpostMethodName);
		} catch (NimException ne) {
			logger.log(3, "attach failed (" + ne  + "), trying subscribe");
			// If attaching to the hub queue fails, the subject is used instead.
			subscribe.subscribeForSubject(subject, hubpostObject, hubpostMethodName);
		}
		sessionlistenerlist.add(subscribe.getSessionListener());
	}

    // login to password protected NimBUS
    if (subscribe!=null) {
    	login();

    	return subscribe.getSessionListener();
    }
    login();
	return null;

}

protected void initOnTimer() {
	// Keys are captured here. Timers registered later are not seen until this runs again.
	timerkeys = timerCallback.getKeys();
	timerlasts = new long[timerkeys.length];
	timerwaits = new long[timerkeys.length];
	for (int i=0;i<timerkeys.length;i++) {
		timerlasts[i]=now();
		int l=timerkeys[i].indexOf(".");
		// For "poll.5000" the period is 5000 ms. A key without a dot is parsed whole as the
		// period.
		if (l>0)
			timerwaits[i] = Long.parseLong(timerkeys[i].substring(l+1));
		else 
			timerwaits[i] = Long.parseLong(timerkeys[i]);

		// Backdating the last run by one period makes the first activateOnTimer call run it at
		// once.
		if(hsImmediateRun.contains(timerkeys[i]))
				timerlasts[i] = now()-timerwaits[i];
	}
}
	
/**
 * This must be called after initOnTimer, or timerkeys is null. A matching separate-thread timer
 * runs now. A matching same-thread timer only has its period restarted and is not run here.
 */
public long activateNow(String name,int period) throws NimException {
    long t=10000;
    String timeKeyName = name + "." + period;
    for(int n = 0; n < timerkeys.length; n++) {
		if ( timerkeys[n].equals(timeKeyName) ) {
			if ( timerCallback.isSeparateThread(timerkeys[n]) ) { // Separate thread
				OnTimerExecuteThread ontimerthread = new OnTimerExecuteThread(timerkeys[n]);
				ontimerthread.start();
			}
			timerlasts[n] = now();
		}
	}	


	for (int n=0;n<timerkeys.length;n++) {
		long delta = timerlasts[n]+timerwaits[n]-now();
		if (delta<t)
			t=delta;
	}
	if (t<0)
		t=0;

	return t;
}

protected long activateOnTimer() throws NimException {
	// With no timers, this returns 10000 ms.
	long t=10000;
	for (int n=0; n<timerkeys.length; n++) {
		// For example, with last 1000, wait 5000 and now 7000, delta is -1000, so the timer runs.
		long delta = timerlasts[n]+timerwaits[n]-now();
		if (delta<=0) {	// We got a timer to run on
			if (timerCallback.isSeparateThread(timerkeys[n])) { // Separate thread
				OnTimerExecuteThread ontimerthread = new OnTimerExecuteThread(timerkeys[n]);
				ontimerthread.start();
			} else { // Same thread
				try {
					activateOnTimer(timerkeys[n]);
				} catch (NimException ne) {
					try {
						logger.log(1, "Error when running on timer method in main thread. Reason is " + ne);
					} catch (Exception e) {
					}
				}
			}
			// For same-thread timers, this is set after the callback returns, so a slow callback
			// delays its next run by its own runtime.
			timerlasts[n] = now();
		}
	}

	/* Find out how long we want to wait */
	for (int n=0; n<timerkeys.length; n++) {
		long delta = timerlasts[n]+timerwaits[n]-now();
		if (delta<t)
			t=delta;
	}
	// This keeps the result a valid sleep time when a timer is already overdue.
	if (t<0)
		t=0;

	return t;
}

/**
 * A new thread is started for each firing. If a callback takes longer than its period, runs can
 * overlap.
 */
private class OnTimerExecuteThread extends Thread {
	String callbackkey=null;

	public OnTimerExecuteThread(String callbackkey) {
		this.callbackkey = callbackkey;
	}

	public void run() {
		try {
			activateOnTimer(callbackkey);
		} catch (NimException ne) {
			try {
				logger.log(1, "Error when running on timer method in separate thread. Reason is " + ne);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

private long now() {
	return System.currentTimeMillis();
}


private void activateOnTimer(String name) throws NimException {
	try {
		Method callmethod = timerCallback.getMethod(name);
		Object[] params = new Object[0];

		// Timer methods are invoked without arguments. Errors in the target and reflection
		// failures both become NimException code 1.
		callmethod.invoke(timerCallback.getObject(name), params);
	} catch (InvocationTargetException itex) {
		Throwable t = itex.getTargetException();
		t.printStackTrace();
		throw new NimException(1, "Not able to callback for timer " + name + ". Reason is " + t);
	} catch (Exception e) {
		e.printStackTrace();
		throw new NimException(1, "Not able to callback for timer " + name + ". Reason is " + e);
	}

}

/**
* Performs login to a password protected NimBUS installation
*/

protected void login() throws NimException {
	// login to password protected NimBUS
    if (NimSecurity.getInternalInstance().hasSecurity()) {
    	// Login happens only when a security key is present. Otherwise it is skipped with a log
    	// line.
    	String controllerhost = NimVar.getInstance().getAsString(NimVar.NIMV_CONTIP);
		NimClientSession clientsession = new NimClientSession(controllerhost, NIMPORT_CONT, "login");
		try {
			clientsession.login(true);
		} finally {
			clientsession.close();
		}
		logger.log(2, "Login to NimBUS is OK");
    } else {
    	logger.log(2, "Only restricted security available, no login");
    }
}

}

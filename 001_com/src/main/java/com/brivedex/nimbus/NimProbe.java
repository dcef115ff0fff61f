package com.brivedex.nimbus;

/**
 * Stop and restart state (bContinue, bRestart) is static, so a stop or restart command to any
 * instance ends the doForever loop of every instance in the JVM.
 */
public class NimProbe extends NimProbeBase {
    private String		sCfgFile = null;
    private String		sLogFile = null;
    private int			iLogLevel = 0;
    private long        lLogSize = -1L;
    private String      sUseClassName = null;
    private int			iOption = 0;
    private static boolean	bContinue = true;
    private static boolean	bRestart = false;
    private boolean		bRestartOverride = false;
    private String		sSubject;
    private String		sHubQueueName;
    private NimInfo		niminfo;
    private int			iStartPort = 0;
    private NimCallback	callback;
    private NimSessionListenerList sessionlistenerlist = null;
    private NimSessionListener sessionlistener = null;
    private Boolean		_tsync = new Boolean(true);
    private Thread		_thread = null;


    static NimLog logger = NimLog.getLogger(NimProbe.class.getName());


/**
Creates a NimProbe object.

@param	name			Name of probe
@param	version			Version of probe
@param	company			Company who created probe
@param	configfilename	Name of config file
@param	args			Command line arguments
@exception	NimException	on error
*/
public NimProbe(String name, String version, String company, String configfilename, String[] args) throws NimException {
	super();
	niminfo = NimInfo.getInstance();

    this.sCfgFile = configfilename;
    sLogFile = name + ".log";
	niminfo.setProbeName(name);
	niminfo.setVersion(version);
    niminfo.setCompanyName(company);
    callback = new NimCallback();
    sSubject = name;
    sHubQueueName = "alarm";

	// Arguments are parsed after the defaults above and before the config file is read. iLogLevel
	// from -d only serves as the default for "loglevel", so a value in the config file wins.
	handleArgs(args);

    readConfigSetup();

    logger.setFilename(sLogFile);
    logger.setLogLevel(iLogLevel);

    // lLogSize stays -1 unless the config sets it. A configured size is in kilobytes, so 100
    // becomes 102400 bytes.
    if (lLogSize > 0)
        logger.setLogSize(lLogSize*1024);

    // Boolean.parseBoolean gives true only for "true" in any case. Any other configured text turns
    // class names off.
    if(sUseClassName != null)
    	logger.useClassName(Boolean.parseBoolean(sUseClassName));
}

/**
* Creates a NimProbe object using "<name>.cfg" as config file.
*/
public NimProbe(String name, String version, String company, String[] args) throws NimException {
	// For example, name "cpu" gives "cpu.cfg".
	this(name, version, company, name + ".cfg", args);
}

/*
* Updates the NimProbeBase values for nim ports from system properties
*
* @throws  NumberFormatException when a property is set but cannot be parsed to a valid integer.
*/
public static void updateFromEnvironment() throws NimException {
	NimProbeBase.updatePortsFromEnvironment();
}


/**
	Register a callback method of a specific object for messages received
	through the hub queue (or, if attaching fails, through the subject).<br><br>
	@param	object		callback object
	@param	methodname	name of callback method
	@exception NimException
 */
public void registerHubpostCallback(Object object, String methodname) throws NimException {
	this.setHubpostCallback(object, methodname);
}

/**
	Register a callback method of a specific object.<br>
	@param	object		callback object
	@param	cmd			name of the command that cause the callback (e.g. "habba" or "*")
	@param	methodname	name of callback method
	@exception NimException
*/
public void registerCallback(Object object, String cmd, String methodname) throws NimException {
	// Update the session listener too
	NimCallback cb = new NimCallback();
	// cb holds only this one entry, so a running listener gets just the new command. callback
	// keeps every entry for the next doForever.
	cb.add(object, cmd, methodname);

	// Only this overload reaches a running listener. The other registerCallback overloads only add
	// to callback, which takes effect when doForever registers it.
	callback.add(object, cmd, methodname);
	if (sessionlistener!=null)
		sessionlistener.registerCallback(cb);
}

/**
	Unregister a callback method that already has been registered with registerCallback (Will remove the supplied cmd)<br>
	@param	cmd		name of the command to remove
	@exception NimException
*/
public void unregisterCallback(String cmd) throws NimException {
	// This only affects the running listener. callback keeps the entry, so the command is
	// registered again on the next doForever.
	if (sessionlistener!=null) {
		sessionlistener.unregisterCallback(cmd);
	}
}

/**
	Register a callback method of a specific object with an access level.<br>
	@param	object		Callback object
	@param	cmd			Name of command that makes this callback
	@param	methodname	Name of callback method
	@param	accesslevel	Access level for callback
	@exception NimException
*/
public void registerCallback(Object object, String cmd, String methodname, int accesslevel) throws NimException {
	callback.add(object, cmd, methodname, null, accesslevel);
}


public void registerCallback(Object object, String cmd, String methodname, String[] parameternames) throws NimException {
	callback.add(object, cmd, methodname, parameternames);
}

public void registerCallback(Object object, String cmd, String methodname, String[] parameternames, int accesslevel) throws NimException {
	callback.add(object, cmd, methodname, parameternames, accesslevel);
}

/**
* Registers a method to be called every sleeptime milliseconds, optionally in a separate thread.
*/

public void registerCallbackOnTimer(Object object, String methodname, long sleeptime, boolean inseparatethread) throws NimException {
	// The key is "<method>.<sleeptime>", e.g. "poll.5000". initOnTimer reads the period back from
	// the text after the first dot.
	timerCallback.addNoSession(object, methodname+"."+sleeptime, methodname, inseparatethread);
}

/**
* Unregisters all current timer callbacks
*/

public void clearCallbackOnTimer() throws NimException {
	// The timer arrays are rebuilt only in initOnTimer, so the new set takes effect on the next
	// doForever.
	timerCallback = new NimCallback();
}


/**
	Set the subscription subject name.<br>
	This must be called prior to doForever()
	Default value is the same as the probe name.
	@param	subject		Name of the subject
*/
public void setSubscribeSubject(String subject) {
    sSubject = subject;
}

/**
	Set the subscription hubqueuename.<br>
	This must be called prior to doForever()
	@param	hubqueuename	Name of the hub queue
*/
public void setHubQueueName(String hubqueuename) {
    sHubQueueName = hubqueuename;
}


/**
	Set the port where this probe should listen.<br>
	This must be called prior to doForever()
	@param	startport		Port number
*/
public void setStartPort(int startport) {
    iStartPort = startport;
}

/**
* Returns a boolean indicating wether or not this instance
* is trying to stop or restart.
* It will return true if bContinue is false, which
* happens when cbRestart or cbStop has been called.
*/

public boolean isStoppingOrRestarting() {
	return (bContinue == false);
}

/**
	Function to keep the program running until someone <br>
	issues a restart or stop request.<br>
	The function will handle reconnects of the subscription.
	@return 	true if a restart was requested, otherwise false
	@exception NimException
*/
public boolean doForever() throws NimException {
    try {
		// Both flags are reset here, so doForever can run again after an earlier stop or restart.
		bContinue = true;
		sessionlistenerlist = new NimSessionListenerList();

		logger.logAlways(3, "****************[ Starting ]****************");
		logger.log(2, niminfo.getVersion());
		logger.log(2, niminfo.getCompanyName());
		bRestart = false;

		sessionlistener = new NimSessionListener(iStartPort, "main");
		sessionlistenerlist.add(sessionlistener);
		logger.log(4, "port=" + sessionlistener.getPort() + ", pid=" + getPid());
		// Registration happens after the listener exists, because the controller is told its port.
		nimRegisterProbe(sessionlistener);

		this.registerStdCallback(sessionlistener);
		sessionlistener.registerCallback(this, "_stop",		"cbStop");
		sessionlistener.registerCallback(this, "_restart",	"cbRestart");
		// Callbacks collected through registerCallback before this point are attached here in one
		// step.
		sessionlistener.registerCallback(callback);

		// Attach the subscription session to the hub queue (or subject)
		NimSessionListener subscribesession = initSubscribe(null, sessionlistenerlist);

		// Handle registration for timer events.
		// No timer events are registered by this base class but derivatives will add their
		// unto their own timerCallback object
		this.initOnTimer();

		// Main loop: runs timer callbacks and waits for stop/restart commands.
		// It will also handle regeneration of the subscription
		while(bContinue) {
			try	{
				// With a subscribe session of null (no hubpost callback), this always reports true
				// and never reconnects.
				boolean bsuccess = checkSubscribeOk(subscribesession, 1);
				if (!bsuccess) {
					logger.log(1, "Lost connection for the \"subscribe\" connection. Trying to reconnect");
					subscribesession = initSubscribe(subscribesession, sessionlistenerlist);
				}
				// The loop thread is published under _tsync so cbStop and cbRestart can interrupt
				// the sleep below. The InterruptedException is swallowed and bContinue is checked
				// again.
				synchronized(_tsync) {
					_thread = Thread.currentThread();
				}

				// The sleep lasts until the next timer is due, between 0 and 10000 ms.
				Thread.sleep(this.activateOnTimer());
			} catch (NimException ne) {
				ne.printStackTrace();
				logger.log(1, ""+ne);
			} catch (InterruptedException ie) {
			} catch (Exception e) {
				logger.log(1, "Error in main loop. Reason is " + e);
			}
		}
		// markRestart runs on both stop and restart.
		niminfo.markRestart();

		nimUnRegisterProbe();
		sessionlistenerlist.close();

		if (bRestart) {
			// The config singleton is reset only on restart, not on stop.
			NimConfig.getInstance().reset();
			logger.logAlways(3, "****************[ Restart ]****************");
			return true;
		}

		logger.logAlways(3, "****************[ Stopped ]****************");
		return false;
	} catch (NimException ne) {
		try {
			logger.log(0, ne.toString());
		} catch (Exception e) {
		}
		ne.printStackTrace();
		if (sessionlistenerlist != null) {
			sessionlistenerlist.close();
		}
		if (ne.getThrowable()!=null) {
			System.err.println("Caused by: ");
			ne.getThrowable().printStackTrace();
		}
		// Only failures during setup or shutdown reach here. NimExceptions inside the loop are
		// logged, and the loop continues.
		throw ne;
	}
}

/**
	Gets version of the native library.<br>
	@return	version of the library
*/
public static String getLibVersion() {
    return NimVersion.getLibVersion();
}

/**
	Gets build date of the native library.<br>
	@return	date of build
*/
public static String getLibDate() {
    return NimVersion.getLibDate();
}

// Callback functions

protected void cbStop(NimSession session) throws NimException {
	// The reply is sent before the flags change, so the caller gets its answer before the loop can
	// close the sessions.
	session.sendReply(0, null);
	bContinue = false;
	Thread thread = null;
	synchronized(_tsync) {
		thread = _thread;
	}
	if (thread != null) {
		thread.interrupt();
	}
}

protected void cbRestart(NimSession session) throws NimException {
	session.sendReply(0, null);
	bContinue = false;
	bRestart = true;
	Thread thread = null;
	synchronized(_tsync) {
		thread = _thread;
	}
	if (thread != null) {
		thread.interrupt();
	}
}

// Private function for init the subscription connection
private NimSessionListener initSubscribe(NimSessionListener subscribesessionold, NimSessionListenerList sessionlistenerlist) throws NimException {
	// Attach to the hub queue, with the subscribe subject as fallback
	return nimAttachProbe(sHubQueueName, sSubject, subscribesessionold, sessionlistenerlist);
}

/*
** Only check for the -cdlVh params.
*/
private void handleArgs(String[] args) throws NimException {
	int n = 0;
	while (args != null && n < args.length) {

		if (args[n].equals("-c")) {
			// Flags that take a value consume the next argument. A flag given last throws
			// ArrayIndexOutOfBoundsException, and a non-numeric -d throws NumberFormatException.
			// Unknown arguments are skipped.
			sCfgFile = args[++n];
		} else if (args[n].equals("-d")) {
			iLogLevel = Integer.parseInt(args[++n]);
		} else if (args[n].equals("-l")) {
			sLogFile = args[++n];
		} else if (args[n].equals("-V")) {
			System.out.println(NimInfo.getInstance().getProbeName() + " " + NimInfo.getInstance().getVersion());
			System.exit(1);
		} else if ((args[n].equals("-?")) || (args[n].equals("-h"))) {
 		    System.out.println("usage: " + NimInfo.getInstance().getProbeName() + " [cdlVh]");
			System.exit(1);
		}

		n++;
 	}
}


// Reads the setup section of the config file
private void readConfigSetup() throws NimException {
	NimConfig	nimconfig = NimConfig.getInstance();

	// The filename must be set before any value is read.
	nimconfig.setFilename(sCfgFile);

	iLogLevel = nimconfig.getValueAsInt(new String[] {"setup"}, "loglevel", iLogLevel);
	lLogSize  = Long.parseLong(nimconfig.getValueAsString(new String[] {"setup"}, "logsize", "" + lLogSize));
	// "log_size" is read with the "logsize" result as its default, so log_size wins when both are
	// present. A non-numeric value throws NumberFormatException.
	lLogSize  = Long.parseLong(nimconfig.getValueAsString(new String[] {"setup"}, "log_size", "" + lLogSize));
	sLogFile  = nimconfig.getValueAsString("setup", "logfile", sLogFile);
	logger.setLog4j(NimConfig.getInstance().getValueAsBoolean(new String[]{"setup"}, "log4j", false));
	logger.setStandard(NimConfig.getInstance().getValueAsBoolean(new String[]{"setup"}, "standard_log", true));

	iOption = nimconfig.getValueAsInt(new String[] {"setup"}, "int_option", iOption);
	sUseClassName =  nimconfig.getValueAsString(new String[] {"setup"}, "logclassname", sUseClassName);
   	// As with log size, "log_class_name" overrides "logclassname".
   	sUseClassName =  nimconfig.getValueAsString(new String[] {"setup"}, "log_class_name", sUseClassName);
}

}

package com.brivedex.nimbus;

/**
 * NimVar class for reading Nimbus variables.
 * 
 */
public class NimVar {

    NimLog logger = NimLog.getLogger(NimVar.class.getName());
	
	private NimVar() {
	}

	/** Get Controller address/info. Return string*/
	public final static int NIMV_CONTINFO = 1;
	/** Get Controller ip address . Return string*/
	public final static int NIMV_CONTIP = 2;
	/** Get Controller port.  Return integer. */
	public final static int NIMV_CONTPORT = 3;
	/** Get Spooler address/ip address.  Return string.*/
	public final static int NIMV_SPOOLIP = 4;
	/** Get Spooler port.  Return integer. */
	public final static int NIMV_SPOOLPORT = 5;
	/** Get Hub address/ip address.  Return string. */
	public final static int NIMV_HUBIP = 6;
	/** Get Hub port. Return integer. */
	public final static int NIMV_HUBPORT = 7;
	/** Get the name of the Hub robot.  Return string. */
	public final static int NIMV_ROBOTNAME = 8;
	/** Get the default HubPort.  Return default hub port. */
	public final static int NIMV_DEF_HUBPORT = 9;
	/** Get the middleware address of the hub. */
	public final static int NIMV_HUBADDR = 10;
	/** Get the domain name. */
	public final static int NIMV_HUBDOMAIN = 11;
	/** Get the default controller port. */
	public final static int NIMV_DEF_CONTPORT = 12;
	/** Get the default spooler port. */
	public final static int NIMV_DEF_SPOOLPORT = 13;
	/** Get the global session id. */
	public final static int NIMV_SID = 14;
	/** Get the ip of the robot. */
	public final static int NIMV_ROBOTIP = 15;
	/** Get the name of the Hub. Return string. */
	public final static int NIMV_HUBNAME = 16;
	/** Get the original spooler port. Return integer. */
	public final static int NIMV_SPOOLPORT_ORG = 17;

	/**
	 * A single instance that is available to all.
	 */
	private static NimVar nimvar = null;

	/**
	 * Filled by collectHubInfo; null, or -1 for the port, means not read yet.
	 */
	private String sHubIp;

	private String sHubAddr;

	private String sHubDomain;

	private int iHubPort = -1;

	private String sHubName;

	private String sHubRobotName;

	/**
	 * Get the singleton. Instantiate if not exists.
	 * 
	 * @return {@link #nimvar singleton}
	 */
	public static NimVar getInstance(){
		// Created on first use; all callers then share the cached hub fields.
		if ( nimvar==null )
			nimvar = new NimVar();
		return nimvar;
	}
	
	/**
	 * Get an int value of a specified parameter. 
	 * To get parameters that are defined as string, use {@link #getAsString(int)}.
	 * 
	 * @param var Parameter id.
	 * @return value
	 * @throws NimException
	 */
	public int getAsInt( int var ) throws NimException {
		int result = -1;
		switch(var) {
			case NIMV_CONTPORT:
				result = NimProbeBase.NIMPORT_CONT;
				break;
			case NIMV_SPOOLPORT:
				// Spooler is using the same port as controller
				result = NimProbeBase.NIMPORT_CONT;
				break;
			// NIMV_SPOOLPORT reports the controller port; this id gives the spooler's own port.
			case NIMV_SPOOLPORT_ORG:
				result = NimProbeBase.NIMPORT_SPOOL;
				break;
			case NIMV_HUBPORT:
				// NIMV_HUBPORT and NIMV_HUBIP query the controller on every call, while the other
				// hub fields reuse a cached non-null value.
				collectHubInfo();
				result = iHubPort;
				break;
			default:
				// Error code 92 is used both for unsupported ids and for unreadable hub
				// information.
				throw new NimException( 92, "The variable "+var+" is not supported  as an int resource" );
		}
		return result;
	}
	
	/**
	 * Get a string value of a specified parameter.
	 *  
	 * @param var Parameter id.
	 * @return value
	 * @throws NimException
	 */
	public String getAsString( int var ) throws NimException {
		String result;
		switch(var) {
			case NIMV_CONTIP:
				// Reading this one directly from the system property,
				// falling back to the local address
				result = System.getProperty("NIMV_CONTIP");
				if ( result==null )
					result = "127.0.0.1";
				break;
			case NIMV_SPOOLIP:
				// Reading this one directly from the system property,
				// falling back to the local address
				result = System.getProperty("NIMV_SPOOLIP");
				if ( result==null )
					result = "127.0.0.1";
				break;
			case NIMV_HUBIP:
				collectHubInfo();
				result = sHubIp;
				break;
			case NIMV_HUBADDR:
				// A reply without this field leaves it null, so every later call queries the
				// controller again.
				if ( sHubAddr==null )
					collectHubInfo();
				result = sHubAddr;
				break;
			case NIMV_HUBDOMAIN:
				if ( sHubDomain==null )
					collectHubInfo();
				result = sHubDomain;
				break;
			case NIMV_HUBNAME:
				if ( sHubName==null )
					collectHubInfo();
				result = sHubName;
				break;
			case NIMV_ROBOTNAME:
				if ( sHubRobotName==null )
					collectHubInfo();
				result = sHubRobotName;
				break;
			default:
				throw new NimException( 92, "The variable "+var+" is not supported as an String resource" );
		}
		return result;
	}
	
	/**
	 * Ask the controller about the hub info.
	 * Some of the info collection can be postponed/lazy evaluated.
	 * 
	 * @throws NimException
	 */
	private void collectHubInfo() throws NimException {
		PDS pds = new PDS();
		PDS pdsret = new PDS();
		// Safe from recursion because NIMV_CONTIP reads a system property and never calls back
		// into collectHubInfo.
		String host = getAsString(NimVar.NIMV_CONTIP);
		// pds stays empty; the gethub request is sent without arguments.
		logger.log( 6, "gethub@"+host+":"+NimProbeBase.NIMPORT_CONT+" with "+NimUtility.displayPDS(pds));
		NimClientSession session = new NimClientSession(host,NimProbeBase.NIMPORT_CONT,"hubcontroller-var");
		try {
			session.sendRcv("gethub",pds,pdsret);
		} finally {
			session.politeClose();
		}
		
		sHubIp = pdsret.getString("hubip",null);
		sHubAddr = pdsret.getString("hubaddr",null);
		sHubDomain = pdsret.getString("hubdomain",null);
		iHubPort = pdsret.getInt("hubport",-1);
		sHubName = pdsret.getString("hubname",null);
		sHubRobotName = pdsret.getString("hubrobotname",null);
		// Only hub ip and port are required; address, domain, name and robot name may come back
		// null. The fields are assigned before this check, so a failed reply still overwrites
		// every cached value.
		if ( sHubIp==null || iHubPort<=0 ) {
			throw new NimException( 92, "Unable to read hub information" );
		}
	}
}

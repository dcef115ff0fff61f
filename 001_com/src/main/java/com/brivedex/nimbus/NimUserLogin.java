package com.brivedex.nimbus;

/**
 * API for user authentication with the controller. <br>
 * Typical use: <br>
 * <code>String sSession = new NimUserLogin("username","password").login();</code><br>
 * <code>session = new NimClientSession();</code><br>
 * <code>session.setUserSession(sSession);</code><br>
 *
 */
public class NimUserLogin {

	/** Host name / ip address / middleware address of controller */
	private String sHost = null;
	/** OS username */
	private String sUsername;
	/** OS password */
	private String sPassword;
	
	/**
	 * Constructor. 
	 * 
	 * @param username Username
	 * @param password Password
	 */
	public NimUserLogin( String username, String password) {
		sUsername = username;
		sPassword = password;
	}

	/**
	 * Constructor. 
	 * 
	 * @param username Username
	 * @param password Password
	 * @param host Host name / ip address of controller
	 */
	public NimUserLogin( String username, String password, String host) {
		sUsername = username;
		sPassword = password;
		sHost = host;
	}

	/**
	 * Constructor. 
	 * When bynimaddress is true, the middleware address is resolved
	 * to the ip address of its controller.
	 * 
	 * @param username
	 * @param password
	 * @param address Address of robot (ip address) or middleware address, can use middleware
	 * name also if bynimaddress is set to true.
	 * @param bynimaddress Use false if ip address is used,
	 * otherwise use true.
	 * @throws NimException 
	 */
	public NimUserLogin( String username, String password, String address, boolean bynimaddress) 
			throws NimException {
		sUsername = username;
		sPassword = password;
		// Resolving costs a nametoip request to the controller at construction time. If the reply
		// has no "ip", sHost stays null and login() falls back to NIMV_CONTIP.
		if ( bynimaddress ) {
			// Convert name to ip
			PDS pds = new PDS();
			// "/controller" is appended so the controller probe under the given address is
			// resolved, not the bare name.
			pds.put("name",address+"/controller");
			NimRequest request = new NimRequest("controller","nametoip",pds);
			PDS pdsret = request.send();
			sHost = pdsret.getString("ip",null);
		} else
			sHost = address;
	}
	
	/**
	 * Set/change username after object creation.
	 * 
	 * @param username
	 * @param password
	 */
	public void setUsername( String username, String password) {
		// Leaves sHost unchanged; the next login() uses the new credentials against the same
		// controller.
		sUsername = username;
		sPassword = password;
	}
	
	/**
	 * Static login.
	 *  
	 * @param username OS username
	 * @param password	OS password
	 * @throws NimException 
	 **/
	public static void login( String username, String password) 
			throws NimException {
		login( username, password, null);
	}

	/**
	 * Static login.
	 * 
	 * @param username OS username
	 * @param password OS password
	 * @param host  Host name / ip address of remote controller
	 * @throws NimException 
	 **/
	public static void login( String username, String password, String host) 
			throws NimException {
		// With no host given, the controller address comes from the NIMV_CONTIP system property,
		// or the local address when it is unset.
		String controllerhost = NimVar.getInstance().getAsString(NimVar.NIMV_CONTIP);
		if (host!=null)
			controllerhost = host;
		NimClientSession clientsession = new NimClientSession(controllerhost,NimProbeBase.NIMPORT_CONT,"login");
		// Only the side effect of setting the global session id is kept; the returned session key
		// is discarded.
		try {
			clientsession.userLoginSetGlobalSid(username,password);
		} finally {
			clientsession.close();
		}
	}
	
	/**
	 * Request controller login.
	 * 
	 * @return Session key. 
	 * @throws NimException
	 */
	public String login() 
			throws NimException {
		String controllerhost = NimVar.getInstance().getAsString(NimVar.NIMV_CONTIP);
		if (sHost!=null)
			controllerhost = sHost;
		NimClientSession clientsession = new NimClientSession(controllerhost,NimProbeBase.NIMPORT_CONT,"login");
		// login to controller 
		try {
			return clientsession.userLoginSetGlobalSid(sUsername,sPassword);
		} finally {
			clientsession.close();
		}
	}
	
	/**
	 *  Request controller login for use in impersonate mode. 
	 *  An impersonation session is strictly for impersonation and should not be used for anything else.
	 *  To create a normal user session, use {@link #login login}.  
	 *  
	 * @return Session key. 
	 * @throws NimException
	 */
	public String loginImpersonate(  ) 
			throws NimException {
		String controllerhost = NimVar.getInstance().getAsString(NimVar.NIMV_CONTIP);
		if (sHost!=null)
			controllerhost = sHost;
		NimClientSession clientsession = new NimClientSession(controllerhost,NimProbeBase.NIMPORT_CONT,"login");
		// login to controller 
		try {
			return clientsession.userLogin(sUsername,sPassword);
		} finally {
			clientsession.close();
		}
	}

	/**
	 * Get a list of valid ip addresses. 
	 *  
	 * @return ip addresses
	 */
	public String getIpList() {
		// A session built with no host or port; no login is needed to list the addresses.
		NimClientSession clientsession = new NimClientSession();
		return clientsession.getAllIpAddresses();
	}
}

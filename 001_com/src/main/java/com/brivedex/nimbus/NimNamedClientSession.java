/*
 * Resolves a component name to a host and port by asking a separate session on the controller
 * host, then opens this session's socket there; connection failures are rethrown as NimException
 * code 80.
 */
package com.brivedex.nimbus;

/**
 * NimNamedClientSession opens a client session to a component looked up by name.
 */
public class NimNamedClientSession extends NimClientSession{
    NimLog logger = NimLog.getLogger(NimNamedClientSession.class.getName());
    public NimNamedClientSession (String name, String displayname) throws NimException {
    	super();
    	setDisplayName(displayname);
    	setNamedSessionName(name);

    	logger.log(6, "try to open socket for " + name);
    	// look up host and port for the name
    	String conthost = NimVar.getInstance().getAsString(NimVar.NIMV_CONTIP);
    	logger.log(6, "conthost=" + conthost);
    	NimClientSession ncs = new NimClientSession(conthost,
    			NimProbeBase.NIMPORT_CONT, "names_session");
    	// The result carries the host as a String in o[0] and the port as an Integer in o[1].
    	Object[] o = ncs.getHostAndPortForName(name);
    	String host = (String)o[0];
    	int port = ((Integer)o[1]).intValue();

    	try {
    		logger.log(6, "try to open socket for " + host + ":"+ port);
    		setSocket(newSocket(host, port));
    	} catch (Exception e) {
    		// Wrapping lets callers see which host and port failed.
    		throw new NimException(80,
    				"Unable to open a client session for " + host + ":" + port, e);
    	}
    }

}

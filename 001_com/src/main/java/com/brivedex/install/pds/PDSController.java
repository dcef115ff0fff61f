package com.brivedex.install.pds;

import com.brivedex.install.security.InstallerNimClientSession;
import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimProbeBase;
import com.brivedex.nimbus.NimRequest;
import com.brivedex.nimbus.PDS;

import java.util.Map;

/**
 * This class handles the creation of PDS messages and sending via NimRequest.
 */

public class PDSController {

	/**
	 * Creates a PDS from a hash map of values.
	 */
	public static PDS createPDS(Map<String, String> pdsMap) throws NimException {
		PDS result = new PDS();
		for(Map.Entry<String, String> entry : pdsMap.entrySet()) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
	
	/*
	 * Send a request and get a response PDS
	 */
	public static PDS send(String address, String command, int timeout, String sid) throws NimException {
		return send(address, command, timeout, null, sid);
	}

	/*
	 * Send a request and get a response PDS
	 */
	public static PDS send(String address,String probeLocation, String command, int timeout, String sid) throws NimException {
		return send(address,probeLocation, command, timeout, null, sid);
	}
	
	public static PDS send(String address, String command, int timeout, Map<String, String> pdsMap, String sid) throws NimException {
		//send the message
		return send(address,-1, command, timeout, pdsMap, sid);		
	}

	public static int getPort(String address, String probeLocation)throws NimException{
		InstallerNimClientSession clientSession = new InstallerNimClientSession(address, NimProbeBase.NIMPORT_CONT, "names_session");
		// Index 1 of the name lookup result holds the port as an Integer.
		Object hostandport[] = clientSession.getHostAndPortForName(probeLocation);
		return (Integer) hostandport[1];
	}
	public static PDS send(String address, String probeLocation,String command, int timeout, Map<String, String> pdsMap, String sid) throws NimException {
		//get the port
		InstallerNimClientSession clientSession = new InstallerNimClientSession(address, NimProbeBase.NIMPORT_CONT, "names_session");
		Object hostandport[] = clientSession.getHostAndPortForName(probeLocation);
		Integer port = (Integer) hostandport[1];

		//send the message
		return send(address, port,command, timeout, pdsMap, sid);		
	}

	/*
	 * Send a request and get a response PDS
	 */
	public static PDS send(String address,int port, String command, int timeout, Map<String, String> pdsMap, String sid) throws NimException {

		//create a request. 
		NimRequest request = null;
		//if a pds map is provided create a pds and send it with the request
		if(pdsMap != null) {
			PDS requestPDS = PDSController.createPDS(pdsMap);
			// A port of -1 means no port was looked up, so the controller port (48000) is used instead.
			if(port != -1){
				request = new NimRequest(address,port, command, requestPDS);
			}
			else{
				request = new NimRequest(address,NimProbeBase.NIMPORT_CONT, command, requestPDS);
			}
		} 
		else {
			if(port != -1){
				request = new NimRequest(address,port, command);
			}
			else{
				request = new NimRequest(address,NimProbeBase.NIMPORT_CONT, command);
			}
		}
		request.setTimeout(timeout);
		PDS result;
		try {
			// A non-empty sid sends the request under that session; a null or empty sid sends it
			// plainly.
			if (sid != null && !sid.equals("")) {
				// impersonate
				result = request.sendImpersonate(sid);
			} else {
				// not impersonate
				result = request.send();
			}	
		} finally {
			// The request is closed after a reply and also when sending throws; the exception goes
			// to the caller.
			request.close();
		}
		return result;		
	}

}

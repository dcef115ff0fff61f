/*
 * Opens a NimClientSession on a new socket to host and port, after setting the display name; any
 * failure while opening becomes NimException code 80 naming host:port.
 */
package com.brivedex.install.security;

import com.brivedex.nimbus.NimClientSession;
import com.brivedex.nimbus.NimException;

public class InstallerNimClientSession extends NimClientSession {
	public InstallerNimClientSession(String host, int port_num, String displayName) throws NimException{
		this.setDisplayName(displayName);
		try {
			this.setSocket(newSocket(host, port_num));
		} catch (Exception e) {
			throw new NimException(80, "Unable to open a client session for " + host + ":" + port_num,e);
		}
	}
}

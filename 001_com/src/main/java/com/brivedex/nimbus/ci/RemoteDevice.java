package com.brivedex.nimbus.ci;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimLog;
import com.brivedex.nimbus.NimSecurity;
import com.brivedex.nimbus.PDS;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A remote probe-fetched device to a probe.
 *
 */
public class RemoteDevice extends Device {

	private static final String IP_KEY = "remote_dev_ip";
	private static final String HOST_NAME_KEY = "remote_dev_hostname";
	private static final String REMOTE_ID_KEY = "remote_dev_key";

    private static final NimLog logger = NimLog.getLogger(RemoteDevice.class);

	/**
	 * Kept unresolved; every getMD5, save and createPDS call performs its own lookup.
	 */
	private final String hostName;


	/**
	 * Creates a device object.
	 *
	 * @param hostName the hostname of the device
	 */
	public RemoteDevice(String hostName) {
		this.hostName = hostName;
	}

	private InetAddress getInetAddress() throws UnknownHostException {
		InetAddress addr;
		try {
			addr = InetAddress.getByName(hostName);
		} catch (UnknownHostException dnsFail) {
			// Logged here, then rethrown so callers still see the failure.
			logger.log(1, "Failed to resolve host name \"" + hostName + "\" for remote device: " + dnsFail);
			throw dnsFail;
		}
		return addr;
	}

	private String getIpAddress() throws UnknownHostException {
		return getInetAddress().getHostAddress();
	}

	private String getCanonicalHostName() throws UnknownHostException {
		return getInetAddress().getCanonicalHostName();
	}


	public String getMD5() throws NimException, UnknownHostException {
		// The id depends on the local robot id and the resolved IP, not on the name given. Two
		// names resolving to one IP share a device id, and an IP change produces a new id.
		return TYPE + NimSecurity.md5Digest(ROBOT_ID + getIpAddress());
	}

	public void save() throws NimException, IOException {
		String monitoredDeviceId = getMD5();
		PDS pds = createPDS(monitoredDeviceId);
		ConfigurationItem.save(pds, monitoredDeviceId + FILE_SUFFIX);
	}

	/**
	 * Creates an internal PDS.
	 *
	 * @param monitoredDeviceId the device id of the remote device
	 * @return the PDS
	 * @throws NimException
	 * @throws java.net.UnknownHostException  if the remote host name cannot be resolved, or the local host name is not found
	 */
	private PDS createPDS(String monitoredDeviceId) throws NimException, UnknownHostException {
		PDS pds = new PDS();
		pds.putString(ConfigurationItem.TYPE_KEY, TYPE);
		pds.putString(ConfigurationItem.ID_KEY, monitoredDeviceId);
		// The IP and the canonical name each trigger a separate lookup, in addition to the one in
		// getMD5.
		pds.putString(IP_KEY, getIpAddress());
		pds.putString(HOST_NAME_KEY, getCanonicalHostName());
		pds.putString(REMOTE_ID_KEY, hostName);
		return pds;
	}

}

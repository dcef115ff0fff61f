package com.brivedex.install.probe;

import com.brivedex.install.pds.PDSController;
import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimRequest;
import com.brivedex.nimbus.PDS;

import java.util.HashMap;
import java.util.Map;

public class ProbeControl {

	private String name;
	private NimBusAddress address;
	private final static String SetProbeConfigCommand = "probe_config_set";
	private final static int SetProbeConfigTimeout = 1000;

	public ProbeControl(String name, NimBusAddress address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return this.name;
	}

	public NimBusAddress getAddress() {
		return this.address;
	}

	/**
	 * Extracts a specific value from the PDS.
	 * 
	 * @param key
	 */
	private static String getValue(PDS pds, String key) {
		if (pds.containsKey(key)) {
			return pds.getValueAsString(key);
		}
		return null;
	}

	/**
	 * Extracts the port.
	 * 
	 * @return port
	 */

	public static int getPort(PDS pds) {
		// -1 means no usable port: the key is missing, so parseInt gets null, or the value is not
		// a number.
		int result = -1;
		try {
			result = Integer.parseInt(getValue(pds, "port"));
		} catch (Exception e) {
			// ignore
		}
		return result;
	}

	/**
	 * Extracts the address.
	 * 
	 * @return ip
	 */

	public static String getAddress(PDS pds) {
		// "ip" is preferred; "address" is read only when "ip" is absent.
		String result = getValue(pds, "ip");
		if (result == null) {
			result = getValue(pds, "address");
		}
		return result;
	}

	public static void setConfigurationValue(String address, final String name, final String section, final String key, final String value, String sid) throws NimException {
		// The anonymous map captures the final parameters; together they name the probe, section,
		// key and new value.
		Map<String, String> values = new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;
			{
				put("name", name);
				put("section", section);
				put("key", key);
				put("value", value);
			}
		};
		PDSController.send(address, SetProbeConfigCommand, SetProbeConfigTimeout, values, sid);
	}

	public static void addJob(String address, final String jobId, final String sid, final String pkg, final NimBusAddress robot) throws NimException {
		Map<String, String> values = new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;
			{
				put("job_id", jobId);
				put("job_description", "Distribution initiated by UR installation");
				put("package", pkg);
				put("version", "");
				put("robot", robot.getRobotAddress());
			}
		};
		PDS pds = PDSController.createPDS(values);

		System.out.println("Creating new NimRequest");
		// Sent directly under the sid rather than through PDSController, with no timeout set.
		NimRequest req = new NimRequest(address, "job_add", pds);
		System.out.println("sending request for package " + pkg + " with " + jobId);
		try {
			req.sendImpersonate(sid);
		} finally {
			req.close();
		}
		System.out.println("request sent!");
	}

	private static PDS getStatusPDS(String ipAddress, String sid) throws NimException {
		return PDSController.send(ipAddress, "_status", 15, sid);
	}

	private static PDS getNameToIpPDS(String ipAddress, final String name, String sid) throws NimException {
		Map<String, String> values = new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;
			{
				put("name", name);
			}
		};
		return PDSController.send(ipAddress, "nametoip", 15, values, sid);
	}

	private static PDS getProbeListPDS(String address, final String name, String sid) throws NimException {
		Map<String, String> values = new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;
			{
				put("name", name);
			}
		};
		return PDSController.send(address, "probe_list", 15, values, sid);
	}

	/**
	 * Determine if a probe is active
	 * 
	 * @param robotAddr
	 * @param probeName
	 * @param sid
	 * @param timeout
	 * @return true if input probe is active, false otherwise
	 * @throws NimException
	 */
	public static boolean isProbeActive(String robotAddr, String probeName, String sid, int timeout) throws NimException {
		boolean result = false;
		// A null or empty probe name, or a null robot address, returns false without sending
		// anything.
		if (probeName != null && probeName.length() > 0 && robotAddr != null) {
			// The probe list is asked of the robot's controller, and the slash is added only if
			// missing.
			String fullAddress = robotAddr.endsWith("/") ? robotAddr + "controller" : robotAddr + "/controller";
			PDS probeListPDS = getProbeListPDS(fullAddress, probeName, sid);
			PDS infoTable = probeListPDS.getPDS(probeName);
			// The reply holds one table per probe, keyed by probe name; only an "active" value of
			// 1 counts as active.
			result = (infoTable.getInt("active") == 1);
		}
		return result;
	}

	/**
	 * 
	 * @param timeout
	 * @param probeName
	 *            the name of the probe we're waiting to respond
	 * @param sid
	 *            session id
	 * @param controllerIpAddress
	 *            the controller ip of the robot containing the probe we're waiting for
	 * @return
	 * @throws InterruptedException
	 */
	public static boolean waitForResponse(int timeout, String probeName, String sid, String controllerIpAddress) throws InterruptedException {
		// Seconds since the epoch. Both loops below share this start, so timeout bounds the whole
		// wait, not each phase.
		int startTime = (int) (System.currentTimeMillis() / 1000L);

		// set defaults
		int port = 48000;

		// we only care about name_to_ip if we're looking for a name
		if (probeName != null && probeName.length() > 0) {
			// we'll enter the loop and break when stuff is available
			while ((int) (System.currentTimeMillis() / 1000L) <= startTime + timeout) {
				try {
					// try and get the name_to_ip info
					PDS nameToIpAddressResponse = getNameToIpPDS(controllerIpAddress, probeName, sid);
					if (nameToIpAddressResponse != null) {

						String ipAddress = getAddress(nameToIpAddressResponse);

						// try to get port; if it's -1, it doesn't exist
						port = getPort(nameToIpAddressResponse);
						if (port == -1 || ipAddress == null) {
							// no port or no address, wait and try again
							Thread.sleep(500);
						} else {
							// we're ok; drop out of this loop and check controller status
							break;
						}
					}
				}
				catch (NimException e) {
					// Code 4 is retried; any other code ends the lookup phase, and the status
					// phase still runs on the remaining time.
					if (e.getCode() == 4) {
						// keep waiting on error code 4
						Thread.sleep(500);
					} else {
						// any other error is printed and ends the wait
						System.out.println(e);
						break;
					}
				}
			}
		}

		// if the name_to_ip was ok (if we're checking) and we have an address & port, wait for the status check
		while ((int) (System.currentTimeMillis() / 1000L) <= startTime + timeout) {
			try {
				PDS statusPDS = getStatusPDS(controllerIpAddress, sid);
				if (statusPDS != null) {
					return true;
				} else {
					Thread.sleep(500);
				}
			}
			catch (Exception e) {
				Thread.sleep(500);
				continue;
			}
		}
		return false; // ran out of time :(
	}

	/**
	 * Activates the probe via the controller.
	 */
	public void activate() {
		PDS pds = new PDS();
		// Failures are printed and not rethrown, so the caller cannot tell whether the probe was
		// activated.
		NimRequest request = null;
		try {
			pds.put("name", this.getName());
			String controller = this.address.getControllerAddress();
			request = new NimRequest(controller, "probe_activate", pds);
			request.send();
		}
		catch(NimException e) {
			e.printStackTrace();
		}
		finally {
			if (request != null) request.close();
		}
	}

	/**
	 * Deactivates the probe via the controller.
	 */
	public void deActivate() {
		PDS pds = new PDS();
		NimRequest request = null;
		try {
			pds.put("name", this.getName());
			String controller = this.address.getControllerAddress();
			request = new NimRequest(controller, "probe_deactivate", pds);
			request.send();
		}
		catch(NimException e) {
			e.printStackTrace();
		}
		finally {
			if (request != null) request.close();
		}
	}

	/**
	 * Restarts the probe via the controller.
	 * 
	 * @param hardRestart true - if the probe should be stopped (hard restart), else a soft restart should be used.
	 */
	public void restart(boolean hardRestart) {
		PDS pds = new PDS();
		NimRequest request = null;
		try {
			pds.put("name", this.getName());
			String controller = this.address.getControllerAddress();
			// A hard restart sends "_stop" to the controller instead of "_restart".
			if (hardRestart) {
				request = new NimRequest(controller, "_stop", pds);
			}
			else {
				request = new NimRequest(controller, "_restart", pds);
			}
			request.send();
		}
		catch (NimException e) {
			e.printStackTrace();
		}
		finally {
			if (request != null) request.close();
		}
	}

}

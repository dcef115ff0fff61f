package com.brivedex.nimbus.ci;

/**
 * A local probe-fetched device to a probe.
 *
 */
public class LocalDevice extends Device {

	/**
	 * The local device id is the robot's device id itself, not hashed and without the "D" prefix.
	 */
	public String getMD5() {
		return ROBOT_ID;
	}

	public void save() {
		// this is a no op since the MD5 is the local robot's ID
	}
}

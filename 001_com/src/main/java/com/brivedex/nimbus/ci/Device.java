package com.brivedex.nimbus.ci;

import com.brivedex.nimbus.NimEnv;
import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimLog;
import com.brivedex.nimbus.NimUtility;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Device object.
 *
 */
public abstract class Device {

    /**
	 * Device type
	 */
	public static final String TYPE = "D";

	/**
	 * Device file suffix
	 */
	public static final String FILE_SUFFIX = ".dev";

	/**
	 * The device ID of the local robot
	 */
	public static final String ROBOT_ID = NimEnv.NIM_DEVICE_ID;

	static {
		// This runs once, when the class loads. It only logs and never throws, so devices are
		// still created, and LocalDevice then returns this empty id as its MD5.
		if (NimUtility.isEmpty(ROBOT_ID)) {
			final String msg = "NIM_DEVICE_ID not found in the environment. Looks like this robot does not support NIS2.";
			final NimLog log = NimLog.getLogger(Device.class);
			log.logAlways(3, msg);
		}
	}

	/**
	 * Gets the MD5 of this device
	 * @return the MD5
	 * @throws com.brivedex.nimbus.NimException
	 * @throws java.net.UnknownHostException  if the remote host name cannot be resolved, or the local host name is not found
	 */
	public abstract String getMD5() throws NimException, UnknownHostException;

	/**
	 * Saves the PDS for this device
	 *
	 * @throws com.brivedex.nimbus.NimException
	 * @throws java.io.IOException
	 */
	public abstract void save() throws NimException, IOException;


}

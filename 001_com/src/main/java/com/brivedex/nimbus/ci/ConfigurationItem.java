package com.brivedex.nimbus.ci;

import com.brivedex.nimbus.NimEnv;
import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimSecurity;
import com.brivedex.nimbus.PDS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configuration-item object.
 * Represents a general configuration item as collected by
 * some robot that monitors the configuration items. Some
 * examples of configuration items are hosts, NT services, 
 * databases.
 * 
 */
public class ConfigurationItem {

	/**
	 * The ConfigurationItem type
	 */
	public static final String TYPE = "C";

	/**
	 * The configuration item's file suffix
	 */
	public static final String FILE_SUFFIX = ".ci";
	public static final String CI_ID_KEY = "ci_id";
	public static final String DEVICE_ID_KEY = "dev_id";
	public static final String NAME_KEY = "ci_name";
	public static final String CI_TYPE_KEY = "ci_type";
	public static final String TYPE_KEY = "__type";
	public static final String ID_KEY = "__id";

	/**
	 * Every .ci, .dev, .met and .attr file is written under this directory through save(PDS,
	 * String).
	 */
	public static final String NIM_DEVICE_DIRECTORY = NimEnv.NIM_ROOT + File.separator + "niscache";

    private final Device device;
	private final String path;
	private final String name;

	/**
	 * Creates a ConfigurationItem object on a remote device and saves it. 
	 * <p/>
	 * The ConfigurationItem path must contain only numbers and dots.
	 *
	 * @param ciPath       the ConfigurationItem path;
	 *                       may not be <code>null</code>.
	 * @param configurationItemName the ConfigurationItem name.
	 * @param monitoredHostName the name of the system being monitored.
	 * @throws com.brivedex.nimbus.NimException
	 * @throws java.io.IOException
	 */
	public ConfigurationItem(String ciPath, String configurationItemName, String monitoredHostName) throws NimException, IOException {
		this(ciPath, configurationItemName, new RemoteDevice(monitoredHostName));
	}

	/**
	 * Creates a ConfigurationItem object on the local robot's device and saves it. 
	 * <p/>
	 * The ConfigurationItem path must contain only numbers and dots.
	 *
	 * @param ciPath       the ConfigurationItem path;
	 *                       may not be <code>null</code>.
	 * @param configurationItemName the ConfigurationItem name.
	 * @throws com.brivedex.nimbus.NimException
	 * @throws java.io.IOException
	 */
	public ConfigurationItem(String ciPath, String configurationItemName) throws NimException, IOException {
		this(ciPath, configurationItemName, new LocalDevice());
	}

	/**
	 * Creates a ConfigurationItem for the specified path and name in the specified device.
	 *
	 * @param ciPath       the path to the CI instance
	 * @param configurationItemName the name of the CI instance
	 * @param device the device on which the CI resides
	 * @throws com.brivedex.nimbus.NimException
	 * @throws java.io.IOException
	 */
	private ConfigurationItem(String ciPath, String configurationItemName, Device device) throws NimException, IOException  {
		// Validation runs before any field is set or any file is written. A null path makes
		// Pattern.matcher throw NullPointerException rather than NimException.
		if (!validateId(ciPath)) {
			throw new NimException(3, "Invalid configuration item: " + ciPath + " (should contain only numbers and dots.)");
		}
		this.path = ciPath;
		this.name = configurationItemName;
		this.device = device;
		// Construction writes files as a side effect, so a constructor can fail with IOException
		// when the directory is not writable.
		save();
	}

	private void save() throws NimException, IOException {
		// The device is saved first, so the dev_id stored in the CI file names a device file that
		// already exists. For a RemoteDevice, a failed host lookup throws here, before any CI file
		// is written.
		device.save();
		String ciId = getMD5();
		PDS pds = createPDS(ciId);
		save(pds, ciId + FILE_SUFFIX);
	}

	/**
	 * Creates an internal PDS.
	 *
	 * @param ciId the CI id of this instance.
	 * @return the PDS
	 * @throws NimException
	 * @throws java.net.UnknownHostException  if the remote host name cannot be resolved, or the local host name is not found
	 */
	private PDS createPDS(String ciId) throws NimException, UnknownHostException {
		PDS pds = new PDS();
		pds.putString(TYPE_KEY, TYPE);
		pds.putString(ID_KEY, ciId);
		pds.putString(DEVICE_ID_KEY, device.getMD5());
		pds.putString(NAME_KEY, name);
		pds.putString(CI_TYPE_KEY, path);
		return pds;
	}

    /**
     * Gets the MD5 of the device this CI resides on.
     *
     * @return the device MD5
     * @throws NimException
     * @throws java.net.UnknownHostException
     */
    public String getDeviceMD5() throws NimException, UnknownHostException {
        return device.getMD5();
    }

	/**
	 * Gets the id of this CI, built from the device MD5, the path and the name.
	 *
	 * @return the CI id
	 * @throws NimException
	 * @throws java.net.UnknownHostException
	 */
	public String getMD5() throws NimException, UnknownHostException {
		// The id is "C" followed by the digest of device MD5, path and name. The same three inputs
		// always give the same id, so recreating a CI overwrites its existing file.
		String id = getDeviceMD5() + path + name;
		return TYPE + NimSecurity.md5Digest(id);
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	/**
	 * The whole string must match, and at least one character is required. The empty string fails;
	 * "1.2.3" passes, and so does "..".
	 */
	protected static boolean validateId(String id) {
		final Pattern pattern = Pattern.compile("[0-9.]+");
		final Matcher matcher = pattern.matcher(id);
		return matcher.matches();
	}

	/**
	 * The static synchronized lock serializes writes from every caller in this class loader. An
	 * existing file of the same name is truncated and replaced.
	 */
	public static synchronized void save(PDS pds, String fileName) throws NimException, IOException {
		// The stream is opened outside the try block, so if opening fails there is nothing to
		// close. The finally block closes it even when the write throws.
		FileOutputStream fileOut = new FileOutputStream(NIM_DEVICE_DIRECTORY + File.separator + fileName);
		try {
			fileOut.write(pds.getPDSAsBytes());
		} finally {
			fileOut.close();
		}
	}

}

package com.brivedex.nimbus.ci;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimSecurity;
import com.brivedex.nimbus.PDS;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Metric object.
 * Represents a generic configuration metric as collected by
 * some robot. A metric belongs to the ConfigurationItem 
 * of which the metric is a part. 
 * 
 */

public class Metric {

	/**
	 * Metric type
	 */
	public static final String TYPE = "M";
	/**
	 * File suffix of metric
	 */
	public static final String FILE_SUFFIX = ".met";
	public static final String CI_METRIC_TYPE_KEY = "ci_metric_type";

	private final ConfigurationItem ci;
	private final String id;

	/**
	 * Creates a metric from a specified ConfigurationItem and id.
	 * 
	 * @param ci - ConfigurationItem to which this metric belongs.
	 * @param id - the id of the metric.
	 */
	public Metric(ConfigurationItem ci, String id) {
		this.id = id;
		this.ci = ci;
	}

	/**
	 * Gets the full path name of this metric, i.e., the ConfigurationItem path:metric id.
	 * @return the metric path, as it is known to the directory.
	 */
	public String getFullPath() {
		// Without a CI there is no path. getMD5 and save also return early in that case.
		if (ci == null) {
			return null;
		} else {
			// For example, CI path "1.2" and id "cpu" give "1.2:cpu".
			return ci.getPath() + ":" + id;
		}
	}

    /**
     * Gets the MD5 of the device containing this metric's ConfigurationItem.
     * @return the MD5 of the containing device, or null if it cannot be determined
     * @throws NimException
     */
    public String getDeviceMD5() throws NimException {
        if(ci == null) {
            return null;
        }
        // A host lookup failure on a remote device becomes null here instead of an exception.
        try {
            return ci.getDeviceMD5();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
	 * Gets the MetricID referencing this metric.
	 * 
	 * @return the MetricID referenced when associating this metric with a ConfigurationItem,
	 * or null if it cannot be determined.
	 * @throws NimException if the MD5 could not be calculated
	 */
	public String getMD5() throws NimException {
		if (ci == null || id == null) {
			return null;
		}
		try {
			// Each call recomputes the device MD5, so for a remote device the host name is
			// resolved again every time.
			String s = ci.getDeviceMD5() + ci.getMD5() + getFullPath();
			return TYPE + NimSecurity.md5Digest(s);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * Does nothing, silently, when ci or id is null or the remote host cannot be resolved. Only a
	 * write failure surfaces, as NimException code 6.
	 */
	public void save() throws NimException {
		if (ci != null && id != null) {
			String md5 = getMD5();
			if (md5 == null) {
				return;
			}
			try {
				PDS pds = new PDS();
				pds.putString(ConfigurationItem.TYPE_KEY, TYPE);
				pds.putString(ConfigurationItem.ID_KEY, md5);
				// Links this metric to the CI file saved as ci.getMD5() + ".ci".
				pds.putString(ConfigurationItem.CI_ID_KEY, ci.getMD5());
				pds.putString(CI_METRIC_TYPE_KEY, getFullPath());
				ConfigurationItem.save(pds, md5 + FILE_SUFFIX);
			} catch (UnknownHostException ignored) {
			} catch (IOException e) {
				throw new NimException(6, e);
			}
		}
	}

}

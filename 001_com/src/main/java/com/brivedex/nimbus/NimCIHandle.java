/*
 * Holds the descriptor of one CI as plain fields with getters and setters, which callers fill in
 * before passing the handle on. NimCIBase.ciSaveMetric reads the CI id, the metric id and the
 * cache directory to write a .met file. NimClientSession.ciSendPostMessage reads the monitoring
 * device id and the metric id for a post. clear() empties the reference fields so the handle can
 * be filled again.
 */
package com.brivedex.nimbus;

/**
 * CI descriptor class
 */
public class NimCIHandle {
    private String ciType;
    private String ciName;
    private int remote_dev;
    private String remoteDevKey;
    private String remoteDevHostname;
    private String remoteDevIp;
    /**
     * Directory part of the metric cache file: ciSaveMetric appends File.separator, the CI id and
     * ".met", so cacheDir "/var/c" with CI id "a1" gives "/var/c/a1.met" where the separator is
     * "/".
     */
    private String cacheDir;
    private PDS attributes = null;
    private String monDevId;
    private String srcDevId;
	private String parentDevId;
    private String ciID;
    /**
     * Written as "__id" in the saved metric PDS and sent as the metric id of CI posts.
     */
    private String ciMetID;
    private int ciSave;
    private int devSave;
    
	public String getCiType() {
		return ciType;
	}
	public void setCiType(String ciType) {
		this.ciType = ciType;
	}
	public String getCiName() {
		return ciName;
	}
	public void setCiName(String ciName) {
		this.ciName = ciName;
	}
	public int getRemote_dev() {
		return remote_dev;
	}
	public void setRemote_dev(int remote_dev) {
		this.remote_dev = remote_dev;
	}
	public String getRemoteDevKey() {
		return remoteDevKey;
	}
	public void setRemoteDevKey(String remoteDevKey) {
		this.remoteDevKey = remoteDevKey;
	}
	public String getRemoteDevHostname() {
		return remoteDevHostname;
	}
	public void setRemoteDevHostname(String remoteDevHostname) {
		this.remoteDevHostname = remoteDevHostname;
	}
	public String getRemoteDevIp() {
		return remoteDevIp;
	}
	public void setRemoteDevIp(String remoteDevIp) {
		this.remoteDevIp = remoteDevIp;
	}
	public String getCacheDir() {
		return cacheDir;
	}
	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}
	public PDS getAttributes() {
		return attributes;
	}
	public void setAttributes(PDS attributes) {
		this.attributes = attributes;
	}
	public String getMonDevId() {
		return monDevId;
	}
	public void setMonDevId(String monDevId) {
		this.monDevId = monDevId;
	}
	public String getSrcDevId() {
		return srcDevId;
	}
	public void setSrcDevId(String srcDevId) {
		this.srcDevId = srcDevId;
	}
	public String getParentDevId() {
		return parentDevId;
	}
	public void setParentDevId(String parentDevId) {
		this.parentDevId = parentDevId;
	}
	public String getCiID() {
		return ciID;
	}
	public void setCiID(String ciID) {
		this.ciID = ciID;
	}
	public String getCiMetID() {
		return ciMetID;
	}
	public void setCiMetID(String ciMetID) {
		this.ciMetID = ciMetID;
	}
	public int getCiSave() {
		return ciSave;
	}
	public void setCiSave(int ciSave) {
		this.ciSave = ciSave;
	}
	public int getDevSave() {
		return devSave;
	}
	public void setDevSave(int devSave) {
		this.devSave = devSave;
	}
	/**
	 * Resets only the reference fields; remote_dev, ciSave and devSave keep their values, so a
	 * reused handle carries them unless they are set again.
	 */
	public void clear()
    {
    	ciType = null;
    	ciName = null;
    	remoteDevKey = null;
    	remoteDevHostname = null;
    	remoteDevIp = null;
    	cacheDir = null;
    	attributes = null;
    	monDevId = null;
    	srcDevId = null;
    	parentDevId = null;
    	ciID = null;
    	ciMetID = null;
    }

}

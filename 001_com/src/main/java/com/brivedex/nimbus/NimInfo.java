package com.brivedex.nimbus;

/**
 * What the probe in this JVM is: its name, version, company and pid, and when it started and
 * last restarted (seconds since the epoch; restarted is 0 until a restart).
 */
public class NimInfo {

    private static NimInfo instance = null;

    private String sProbeName = null;
    private String sVersion = null;
    private String sCompanyName = null;
    private long lPid = 0;
    private long lStarted = System.currentTimeMillis() / 1000;
    private long lRestarted = 0;

    private NimInfo() {
    }

    public static synchronized NimInfo getInstance() {
        if (instance == null) {
            instance = new NimInfo();
        }
        return instance;
    }

    public String getProbeName() {
        return sProbeName;
    }

    public void setProbeName(String name) {
        sProbeName = name;
    }

    public String getVersion() {
        return sVersion;
    }

    public void setVersion(String version) {
        sVersion = version;
    }

    public String getCompanyName() {
        return sCompanyName;
    }

    public void setCompanyName(String company) {
        sCompanyName = company;
    }

    public void setPid(long pid) {
        lPid = pid;
    }

    public long getStarted() {
        return lStarted;
    }

    public long getRestarted() {
        return lRestarted;
    }

    public void markRestart() {
        lRestarted = System.currentTimeMillis() / 1000;
    }
}

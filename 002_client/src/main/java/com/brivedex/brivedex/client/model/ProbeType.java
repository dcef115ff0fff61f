package com.brivedex.brivedex.client.model;

/**
 * A kind of probe: its name and the version of its package.
 */
public class ProbeType {

    private final String name;
    private final String version;

    public ProbeType(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

}

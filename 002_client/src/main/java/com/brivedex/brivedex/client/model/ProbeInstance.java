package com.brivedex.brivedex.client.model;

/**
 * One probe on one robot: its type and its name "robot/probe".
 */
public class ProbeInstance {

    private final ProbeType probeType;
    private final String name;

    public ProbeInstance(ProbeType probeType, String name) {
        this.probeType = probeType;
        this.name = name;
    }

    public ProbeType getProbeType() {
        return probeType;
    }

}

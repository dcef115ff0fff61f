package com.brivedex.nimbus.client.core;

/**
 * A bus domain, the top of the path "/domain/hub/robot/probe".
 */
public class NimbusDomain extends AbstractNimbusComponent {

    /**
     * A null domainName throws IllegalArgumentException from the base constructor.
     */
    NimbusDomain(String domainName) {
        super(domainName);
    }

    @Override
    public String getAddress() {
        // For example, name "D" gives "/D".
        return String.format("/%s", getName());
    }

}

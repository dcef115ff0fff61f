package com.brivedex.nimbus;

/**
 * Simple class to keep an ADE address broken down into its hierarchical components.
 */
public class NimAddress {

    private final String domain;
    private final String hub;
    private final String robot;
    private final String probe;


    /**
     * Create a NimAddress object based on the ADE hierarchy.
     * @param domain Should be non-null. May be an empty string.
     * @param hub Should be non-null. May be an empty string.
     * @param robot Should be non-null. May be an empty string.
     * @param probe Should be non-null. Must not be an empty string.
     */
    public NimAddress(String domain, String hub, String robot, String probe) {

        if ((probe == null) || (probe.isEmpty())) {
            throw new IllegalArgumentException("Cannot create a NimAddress with a null or empty probe component.");
        }

        // Null domain, hub or robot are stored as empty strings, so the getters never return null
        // and equals never compares null.
        this.domain = (domain == null) ? "" : domain;
        this.hub = (hub == null) ? "" : hub;
        this.robot = (robot == null) ? "" : robot;
        this.probe = probe;
    }

    /**
     * Create a NimAddress object based on an existing ADE address.
     * @param address Should be non-null and non-empty.
     */
    public NimAddress(String address) {
        if ((address == null) || (address.isEmpty())) {
            throw new IllegalArgumentException("Cannot create a NimAddress with a null or empty address");
        }

        // The address may consist of one or more elements.
        // For example, the address could be "/domain/hub/robot" or "callback", or "/domain/hub/robot/cdm"
        if (!address.contains("/")) {
            // address may only consist of the probe name
            domain = "";
            hub = "";
            robot = "";
            probe = address;
        }
        else {
            // address is a full path
            String[] arrTokens = address.split("/");

            // first element is empty, second element is domain, third is hub, fourth is robot, fifth is probe
            this.domain = ((arrTokens != null) && (arrTokens.length >= 2)) ? arrTokens[1] : "";
            // With a leading slash, split yields an empty first token, so "/d/h/r/p" gives ["",
            // "d", "h", "r", "p"]. Missing trailing parts become empty and tokens past the fifth
            // are ignored. Unlike the four-part constructor, this path can leave the probe empty,
            // e.g. for "/d/h/r".
            this.hub = ((arrTokens != null) && (arrTokens.length >= 3)) ? arrTokens[2] : "";
            this.robot = ((arrTokens != null) && (arrTokens.length >= 4)) ? arrTokens[3] : "";
            this.probe = ((arrTokens != null) && (arrTokens.length >= 5)) ? arrTokens[4] : "";
        }

        // If after attempting to parse the address, it still doesn't seem valid, throw an exception
        if (domain.isEmpty() && hub.isEmpty() && robot.isEmpty() && probe.isEmpty()) {
            // Reached e.g. for "/" or "//", where split returns no non-empty token at all.
            throw new IllegalArgumentException("Cannot create a NimAddress with a null or empty address");
        }
    }

    /**
     * Retrieve the domain element of the ADE address, if any.
     *
     * @return This should always return a non-null string. If there is no domain component
     * in the address, returns an empty string.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Retrieve the hub element of the ADE address, if any.
     *
     * @return This should always return a non-null string. If there is no hub component
     * in the address, returns an empty string.
     */
    public String getHub() {
        return hub;
    }

    /**
     * Retrieve the robot element of the ADE address, if any.
     *
     * @return This should always return a non-null string. If there is no robot component
     * in the address, returns an empty string.
     */
    public String getRobot() {
        return robot;
    }

    /**
     * Retrieve the probe element of the ADE address, if any.
     * @return This should always return a non-null string. If there is no probe component
     * in the address, returns an empty string.
     */
    public String getProbe() {
        return probe;
    }


    /**
     * Get the robot address based on this (probe) address.
     * @return Returns the robot's ADE address.
     */
    public String getRobotAddress() {
        return this.getRobotAddressSB().toString();
    }

    /**
     * Get the controller address based on this (probe) address.
     * @return Returns the controller probe's ADE address.
     */
    public String getControllerAddress() {
        StringBuilder sb = getRobotAddressSB();
        // Without a full robot path the result is just "controller"; with one it is
        // "/d/h/r/controller".
        if (!sb.toString().isEmpty()) {
            sb.append("/");
        }
        sb.append("controller");
        return sb.toString();
    }

    /**
     * Get the hub address based on this NimAddress.
     * @return Returns the hub probe's ADE address.
     */
    public String getHubAddress() {
        StringBuilder sb = getRobotAddressSB();
        // Gives "hub" alone, or "/d/h/r/hub" when domain, hub and robot are all set.
        if (!sb.toString().isEmpty()) {
            sb.append("/");
        }
        sb.append("hub");
        return sb.toString();
    }

    /**
     * Get the full probe address.
     * @return This will return the full ADE address for a probe, such as "/domain/hub/robot/probe" or "callback".
     */
    public String getProbeAddress() {
        StringBuilder sb = getRobotAddressSB();
        // Gives e.g. "/d/h/r/cdm", or only "cdm" if any of domain, hub or robot is empty, even
        // when the others are set.
        if (!sb.toString().isEmpty()) {
            sb.append("/");
        }
        sb.append(probe);
        return sb.toString();
    }

    /**
     * A convenience function for building the robot address so that it can
     * be used for other operations, such as the getControllerAddress and getHubAddress methods.
     * @return This will return a StringBuilder object with the full robot address.
     */
    protected StringBuilder getRobotAddressSB() {
        // Make sure the robot attribute is valid or return an empty StringBuilder if it is not
        StringBuilder sb = new StringBuilder();
        // A partial path is never built: domain, hub and robot must all be non-empty. Otherwise
        // callers get an empty builder and append only a bare name.
        if (domain.isEmpty() || hub.isEmpty() || robot.isEmpty()) {
            // robot address is not valid
            return sb;
        }

        // if we made it this far, the domain, hub, and robot have values. So let's
        // go ahead and build the address
        sb.append("/").append(domain).append("/").append(hub).append("/").append(robot);

        // A new builder is returned on every call, so callers may append to it freely.
        return sb;
    }

    /**
     * @deprecated Makes no sense. There are no scenarios where a NimAddress should not be valid.
     * @return Always returns 'true'.
     */
    @Deprecated
    public boolean isValid() {
        return true;
    }

    /**
     * @deprecated instead of checking isEmpty() should check for null first
     * @return Returns 'true' if the domain, hub, robot, and probe attributes are
     * all empty.
     */
    @Deprecated
    public boolean isEmpty() {
        // check the attributes. If they are empty, return 'true'. Otherwise, return 'false'.
        if (domain.isEmpty() && hub.isEmpty() && robot.isEmpty() && probe.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Determine if the full address path is present
     * @return Returns 'true' if the domain, hub, robot, and probe attributes are all present in the NimAddress
     */
    public boolean isFullAddressPath() {
        return (!domain.isEmpty() && !hub.isEmpty() && !robot.isEmpty() && !probe.isEmpty());
    }

    @Override
    public int hashCode() {
        // Combines the same four parts that equals compares. The null checks never fire because
        // every constructor stores empty strings instead of null.
        int hash = 7;
        hash = 47 * hash + (this.domain != null ? this.domain.hashCode() : 0);
        hash = 47 * hash + (this.hub != null ? this.hub.hashCode() : 0);
        hash = 47 * hash + (this.robot != null ? this.robot.hashCode() : 0);
        hash = 47 * hash + (this.probe != null ? this.probe.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a plain NimAddress.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final NimAddress other = (NimAddress) obj;
        if ((this.domain == null) ? (other.domain != null) : !this.domain.equals(other.domain)) {
            return false;
        }
        if ((this.hub == null) ? (other.hub != null) : !this.hub.equals(other.hub)) {
            return false;
        }
        if ((this.robot == null) ? (other.robot != null) : !this.robot.equals(other.robot)) {
            return false;
        }
        if ((this.probe == null) ? (other.probe != null) : !this.probe.equals(other.probe)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // A partial address prints as just the probe name.
        return getProbeAddress();
    }
}

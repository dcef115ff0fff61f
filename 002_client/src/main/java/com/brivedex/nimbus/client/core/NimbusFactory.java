package com.brivedex.nimbus.client.core;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimRequest;
import com.brivedex.nimbus.PDS;

import org.apache.commons.lang3.StringUtils;

/**
 * The NimbusFactory serves as a factory for the various Nimbus objects, i.e.
 * NimbusDomain, NimbusHub, NimbusRobot, NimbusProbe
 *
 */
public class NimbusFactory {

    /**
     * Positions of the segments in a bus path. "/dom/hub/rob/prb/svc" splits into [dom, hub, rob,
     * prb, svc]. StringUtils.split drops empty tokens, so a leading slash or doubled slashes do
     * not shift these indices.
     */
    private static final int DOMAIN_INDEX = 0;
    private static final int HUB_INDEX = 1;
    private static final int ROBOT_INDEX = 2;
    private static final int PROBE_INDEX = 3;
    private static final int SERVICE_HOST_SERVICE_INDEX = 4;

    // static inner class for safe thread lazy initialization
    private static class Singleton {

        /**
         * Holder class: the instance is created on the first getInstance call, and JVM class
         * initialisation makes that thread safe.
         */
        public static final NimbusFactory instance = new NimbusFactory();

    }

    public static NimbusFactory getInstance() {

        return Singleton.instance;

    }

    // prevent instantiation
    private NimbusFactory() {
    }

    public NimbusDomain newDomain(String path) {

        // valid only if we have a valid path
        if (path == null) {
            throw new IllegalArgumentException("Missing path for domain");
        }

        // split the address into its separate items
        String[] items = StringUtils.split(path, '/');

        // A path with no segments, such as "" or "/", yields a null domain name.
        return new NimbusDomain(items.length > 0 ? items[DOMAIN_INDEX] : null);

    }

    public NimbusHub newHub(String path) {

        // valid only if we have a valid path
        if (path == null) {
            throw new IllegalArgumentException("Missing path for hub");
        }

        // split the address into its separate items
        String[] items = StringUtils.split(path, '/');

        // parent domain
        NimbusDomain domain = newDomain(path);

        // Each level rebuilds its parents from the same path. A path too short for this level
        // gives a null name, which the base constructor rejects with IllegalArgumentException.
        return new NimbusHub(domain, items.length > 1 ? items[HUB_INDEX] : null);

    }

    public NimbusRobot newRobot(String path) {

        // valid only if we have a valid path
        if (path == null) {
            throw new IllegalArgumentException("Missing path for robot");
        }

        // split the address into its separate items
        String[] items = StringUtils.split(path, '/');

        // enclosing hub
        NimbusHub hub = newHub(path);

        return new NimbusRobot(hub, items.length > 2 ? items[ROBOT_INDEX] : null);

    }

    public NimbusProbe newProbe(String path) {

        // valid only if we have a valid path
        if (path == null) {
            throw new IllegalArgumentException("Missing path for probe");
        }

        // split the address into its separate items
        String[] items = StringUtils.split(path, '/');

        // parent robot
        NimbusRobot robot = newRobot(path);

        // The fifth segment is optional. It names the service of a service host probe and is null
        // otherwise.
        return new NimbusProbe(robot,
                items.length > PROBE_INDEX ? items[PROBE_INDEX] : null,
                items.length > SERVICE_HOST_SERVICE_INDEX ? items[SERVICE_HOST_SERVICE_INDEX] : null);

    }

    /**
     * Returns a NimbusRobot object for the 'this robot', the robot where this
     * thread of execution originated from.
     *
     * @return
     * @throws com.brivedex.nimbus.NimException
     */
    public NimbusRobot getThisRobot() throws NimException {

        NimRequest robotInfoRequest = null;
        NimRequest hubInfoRequest = null;

        // Each request is closed right after its send. On a NimException, whichever requests were
        // created are closed and the exception is rethrown. Other exceptions are not caught here.
        try {
            // get robot info
            robotInfoRequest = new NimRequest("controller", "get_info");
            PDS robotInfo = robotInfoRequest.send();
            robotInfoRequest.close();

            // get hub info
            hubInfoRequest = new NimRequest("controller", "gethub");
            PDS hubInfo = hubInfoRequest.send();
            hubInfoRequest.close();

            return new NimbusRobot(robotInfo, hubInfo);
        } catch (NimException nimx) {

            // release all request resources in the case of error
            if (robotInfoRequest != null) {
                robotInfoRequest.close();
            }

            if (hubInfoRequest != null) {
                hubInfoRequest.close();
            }

            throw nimx;
        }

    }

    /**
     * Get the NimbusRobot object for the hub robot of the robot on which the
     * probe resides
     *
     * @param probeAddress
     * @return
     * @throws com.brivedex.nimbus.NimException
     */
    public NimbusRobot getHubRobot(String probeAddress) throws NimException {

        return getHubRobot(probeAddress, null);

    }

    /**
     * Get the NimbusRobot object for the hub robot of the robot on which the
     * probe resides
     *
     * @param probeAddress the bus address of the probe for which to get the
     * hub robot
     * @param sid
     * @return
     * @throws com.brivedex.nimbus.NimException
     */
    public NimbusRobot getHubRobot(String probeAddress, String sid) throws NimException {

        // sanity...
        if (probeAddress == null) {
            throw new IllegalArgumentException("Missing path for probe address");
        }

        // using the controller of the probe to get the robot info for the supplied
        // probe, we get a request for this robot and create a temp probe to
        // get this answer.
        NimbusProbe probe = newProbe(probeAddress);

        // now using the controller probe on the robot running the probe
        // we use it to send our request for robot info
        NimbusProbe controller = probe.getRobot().getProbe("controller");

        PDS info;
        // A non-null sid sends get_info impersonating that session.
        if (sid != null) {
            info = controller.invokeCommandImpersonate("get_info", sid);
        } else {
            info = controller.invokeCommand("get_info");
        }

        // return the robot based on the response
        return newRobot(String.format("/%s/%s/%s", info.getString("domain"),
                info.getString("hubname"), info.getString("hubrobotname")));

    }

}

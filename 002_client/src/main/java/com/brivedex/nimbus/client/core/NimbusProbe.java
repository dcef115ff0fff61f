/*
 * Addresses a probe under a robot and sends commands to it over the bus. The invokeCommand and
 * invokeCommandImpersonate overloads all funnel into a four-argument form. That form builds a
 * NimbusRequest for the probe's address, sets the timeout and UTF-8 charset, and sends it,
 * optionally under a session id; the request is then closed whether the send succeeds or fails.
 * NimbusRequest overrides close to set socket linger before disconnecting. isActive asks the
 * robot's controller, and implementsPFInterface asks the probe itself. Equality and hashing go by
 * address.
 */
package com.brivedex.nimbus.client.core;

import com.brivedex.nimbus.NimClientSession;
import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimLog;
import com.brivedex.nimbus.NimRequest;
import com.brivedex.nimbus.NimUtility;
import com.brivedex.nimbus.PDS;

import java.io.IOException;

import org.apache.commons.io.Charsets;

public class NimbusProbe extends AbstractNimbusComponent {

    /**
     * Static and shared with the nested NimbusRequest, whose close logs failures at level 1.
     */
    private static final NimLog logger = NimLog.getLogger(NimbusProbe.class);

    private NimbusRobot robot;
    /**
     * Fifth path segment when built by the factory; non-null marks a service-host service.
     */
    private String serviceName;

    public static class NimbusMessage {

        protected PDS pds;

        NimbusMessage(PDS pds) {
            this.pds = pds;
        }
    }

    public static class NimbusResponse extends NimbusMessage {

        NimbusResponse(PDS pds) {
            super(pds);

        }

    }

    /**
     * Leaves serviceName null, so isServiceHostService returns false.
     */
    public NimbusProbe(NimbusRobot robot, String probeName) {
        super(probeName);
        this.robot = robot;
    }

    public NimbusProbe(NimbusRobot robot, String probeName, String serviceName) {
        super(probeName);
        this.robot = robot;
        this.serviceName = serviceName;
    }

    public boolean isServiceHostService() {
        return serviceName != null;
    }

    public NimbusRobot getRobot() {
        return robot;
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getAddress() {
        // For example, robot address "R" and probe name "p" give "R/p"; the request target is
        // built from this on every call.
        return String.format("%s/%s", robot.getAddress(), getName());
    }

    /**
     * The timeout is passed to the request as given; the shorter overloads supply 20000.
     */
    public PDS invokeCommand(String command, PDS pds, int timeout) throws NimException {

        NimbusRequest request = null;

        try {

            // create a new request
            request = new NimbusRequest(getAddress(), command, pds);

            // sanity
            request.setTimeout(timeout);
            // Every request uses UTF-8, whatever the client default is.
            request.setCharset(Charsets.UTF_8.name());

            // get the response
            return request.send();
        } catch (NimException nimx) {
            // Rethrown unchanged; the finally block still closes the request first.
            throw nimx;
        } finally {

            // close the request
            if (request != null) {
                // Runs after both success and failure, so every request goes through
                // NimbusRequest.close, which sets linger and disconnects.
                request.close();
            }
        }
    }

    public PDS invokeCommand(String command, PDS pds) throws NimException {

        return invokeCommand(command, pds, 20000);

    }

    public PDS invokeCommand(String command) throws NimException {

        // Sends the command with null arguments and the 20000 default timeout.
        return invokeCommand(command, null);

    }

    /**
     * Same steps as invokeCommand, except that send goes through sendImpersonate with the given
     * session id.
     */
    public PDS invokeCommandImpersonate(String command, PDS pds, String sid,
            int timeout) throws NimException {

        NimbusRequest request = null;

        try {

            // create a new request
            request = new NimbusRequest(getAddress(), command, pds);

            // sanity
            request.setTimeout(timeout);
            request.setCharset(Charsets.UTF_8.name());

            // get the response
            return request.sendImpersonate(sid);
        } catch (NimException nimx) {
            throw nimx;
        } finally {

            // close the request
            if (request != null) {
                request.close();
            }
        }
    }

    public PDS invokeCommandImpersonate(String command, PDS pds,
            String sid) throws NimException {

        return invokeCommandImpersonate(command, pds, sid, 20000);

    }

    public PDS invokeCommandImpersonate(String command,
            String sid) throws NimException {

        return invokeCommandImpersonate(command, null, sid);

    }

    public boolean isActive() throws NimException {

        // new controller probe
        NimbusProbe controller = new NimbusProbe(getRobot(), "controller");

        PDS params = new PDS();
        params.put("name", getName());

        PDS pds = controller.invokeCommand("probe_list");

        // A probe missing from the controller's list reports inactive rather than raising an
        // error.
        if (!pds.containsKey(getName())) {
            return false;
        }

        PDS probeInfo = pds.getPDS(getName());
        int state = probeInfo.getIntIfExists("active");

        // Only an "active" value of exactly 1 counts as running.
        return state == 1;

    }

    public boolean implementsPFInterface(String sid) throws NimException {

        // "_command" returns the probe's command names as keys; a non-null sid sends it
        // impersonated.
        PDS response
                = (sid != null)
                ? invokeCommandImpersonate("_command", sid)
                : invokeCommand("_command");

        // True only when both the get and the set configuration commands are listed.
        return response.containsKey("get_ctd_configuration")
                && response.containsKey("set_ctd_configuration");

    }

    public boolean implementsPFInterface() throws NimException {

        return implementsPFInterface(null);

    }

    @Override
    public String toString() {

        return getAddress();

    }

    @Override
    public int hashCode() {

        return getAddress().hashCode();

    }

    @Override
    public boolean equals(Object obj) {

        try {
            // Probes compare by full address, so two instances that differ only in serviceName are
            // equal.
            return obj != null && obj instanceof NimbusProbe
                    && getAddress().equals(((NimbusProbe) obj).getAddress());
        } catch (ClassCastException ccx) {
            return false;
        }

    }

    static class NimbusRequest extends NimRequest {

        /**
         * Linger time in seconds, passed to Socket.setSoLinger.
         */
        private int lingerTimeout = 5;

        NimbusRequest(String probeAddress, String command, PDS args) {
            super(probeAddress, command, args);
        }

        NimbusRequest(String probeAddress, String command) {
            super(probeAddress, command);
        }

        @Override
        public void close() {

            // A failed session lookup is logged, not thrown, so close never raises NimException.
            NimClientSession session = null;

            try {
                session = getSession();
            } catch (NimException e) {
                logger.log(1, String.format(
                        "Failed getting client session when attempting to close bus connection: %s",
                        e.getMessage()));
            }

            // Linger and disconnect happen only when a session with a socket is present.
            if (session != null && session.getSocket() != null) {
                try {
                    // With linger on, closing the socket blocks for up to lingerTimeout seconds
                    // while unsent data is delivered.
                    session.getSocket().setSoLinger(true, lingerTimeout);
                } catch (IOException e) {
                    logger.log(1, String.format(
                            "Failed setting socket linger when attempting to close bus connection: %s",
                            e.getMessage()));
                } finally {
                    // In finally so the disconnect runs even when setting linger throws.
                    super.disconnect();
                }
            }
        }
    }

    /**
     * Sends the first argument, or "_command" when none is given, to this robot's controller and
     * prints the reply.
     */
    public static void main(String[] args) throws Exception {

        // command and arguments
        String command = args.length > 0 ? args[0] : "_command";

        // get the this robot
        NimbusRobot myRobot = NimbusFactory.getInstance().getThisRobot();

        // the controller probe on this robot
        NimbusProbe me = myRobot.getProbe("controller");

        // invoke the command and get the response
        PDS response = me.invokeCommand(command);

        System.out.println(NimUtility.displayPDS("Results of '" + command + "'", response, true));

    }

}

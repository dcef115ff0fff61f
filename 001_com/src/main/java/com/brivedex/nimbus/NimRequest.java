package com.brivedex.nimbus;

/**
 * Brivedex generic request.
 */
public class NimRequest extends NimObjectSender {
    /**
     * Whether this block is in the init state.
     */
    private boolean bInit;
    /**
     * Name of the command to send.
     */
    private String sCommand;
    /**
     * PDS to send along with the request.
     */
    private PDS pds;
    /**
     * The host to connect to.
     */
    private String sHost;
    /**
     * Port to connect to.
     */
    private int iPort;
    /**
     * Address string to use for connection.
     */
    private String sAddr;
    /**
     * Timeout to use as read timeout in milliseconds.
     */
    private int iTimeout;
    /**
     * Strings representing timeout.
     */
    private String[] TIMEOUTS = {"Read timed out",};
    /**
     * Charset of the strings in the request PDS, or null for the PDS default.
     */
    private String sCharset;

    /**
     * Create a new NimRequest.
     * 
     * @param host - Host name (IP address).
     * @param port - Port number to connect to.
     * @param command - Command to send.
     */
    public NimRequest(String host, int port, String command) {
        this.pds = null;
        this.sHost = null;
        this.iPort = 0;
        this.sAddr = null;
        this.bInit = true;
        this.iTimeout = 0;
        this.sHost = host;
        this.iPort = port;
        this.sCommand = command;
    }

    /**
     * Create a new NimRequest.
     * 
     * @param host - Host name (IP address).
     * @param port - Port number to connect to.
     * @param command - Command to send.
     * @param pds - PDS to append to the request.
     */
    public NimRequest(String host, int port, String command, PDS pds) {
        this.pds = null;
        this.sHost = null;
        this.iPort = 0;
        this.sAddr = null;
        this.bInit = true;
        this.iTimeout = 0;
        this.sHost = host;
        this.iPort = port;
        this.sCommand = command;
        this.pds = pds;
    }

    /**
     * Create a new NimRequest.
     * 
     * @param addr - Address string to connect to.
     * @param command - Command to send.
     */
    public NimRequest(String addr, String command) {
        this.pds = null;
        this.sHost = null;
        this.iPort = 0;
        this.sAddr = null;
        this.bInit = true;
        this.iTimeout = 0;
        // With an address string set, sendImpersonate() connects by name and ignores host and
        // port.
        this.sAddr = addr;
        this.sCommand = command;
    }

    /**
     * Create a new NimRequest.
     * 
     * @param addr - Address string to connect to.
     * @param command - Command to send.
     * @param pds - PDS to append to the request.
     */
    public NimRequest(String addr, String command, PDS pds) {
        this.pds = null;
        this.sHost = null;
        this.iPort = 0;
        this.sAddr = null;
        this.bInit = true;
        this.iTimeout = 0;
        this.sAddr = addr;
        this.sCommand = command;
        this.pds = pds;
    }

    /**
     * Get the command to send.
     * 
     * @return The command in String format.
     */
    public String getCommand() {
        return this.sCommand;
    }

    /**
     * Set the command to send.
     * 
     * @param command - Command to send in String format.
     */
    public void setCommand(String command) {
        this.sCommand = command;
    }

    /**
     * Set the PDS to add along with the request.
     * 
     * @param pds - PDS that will be appended to the request.
     */
    public void setPds(PDS pds) {
        this.pds = pds;
    }

    /**
     * Get the PDS to add along with the request.
     * 
     * @return The PDS that will be appended to the request.
     */
    public PDS getPds() {
        return this.pds;
    }

    /**
     * Check if the block is in the init state.
     * 
     * @return True is the block is in the init state, otherwise false.
     */
    public boolean isInInitState() {
        return this.bInit;
    }

    /**
     * Send the given command and PDS without a sid.
     * 
     * @param command - Command to send.
     * @param pds - PDS that will be appended to the request.
     * @return Successful message PDS.
     * @throws NimException - On failure to send the command.
     */
    public PDS send(final String command, final PDS pds) throws NimException {
        // Stores command and PDS on this request and sends without a sid.
        return this.sendImpersonate(command, pds, null);
    }

    /**
     * Send the command to the configured hosts address and port.
     * 
     * @return Successful message PDS.
     * @throws NimException - On failure to send the command.
     */
    public PDS send() throws NimException {
        return this.sendImpersonate(null);
    }

    /**
     * Send the given command and PDS using the given sid.
     * 
     * @param command - Command to send.
     * @param pds - PDS that will be appended to the request.
     * @param sid - SID to use when sending the command, null corresponds to no
     *        sid.
     * @return Successful message PDS.
     * @throws NimException - On failure to send the command.
     */
    public PDS sendImpersonate(String command, PDS pds, String sid) throws NimException {
        // Overwrites the stored command and PDS, so a later send() repeats them.
        this.bInit = false;
        this.setCommand(command);
        this.setPds(pds);

        // call with nothing as the command since it would have been set
        return this.sendImpersonate(sid);
    }

    /**
     * Send the command to the configured hosts address and port.
     * 
     * @param sid - SID to use when sending the command, null corresponds to no
     *        sid.
     * @return Successful message PDS.
     * @throws NimException - On failure to send the command.
     */
    public PDS sendImpersonate(String sid) throws NimException {
        // The init state ends at the first send attempt, whether or not it succeeds.
        this.bInit = false;

        // try to send the request twice
        for (int i = 0; i < NRETRY; i++) {
            try {
                // The address string takes precedence over host and port.
                if (this.sAddr != null) {
                    this.connectNamed(this.sAddr);
                } else {
                    this.connect(this.sHost, this.iPort);
                }

                NimClientSession clientsession = this.getSession();
                if (this.sCharset != null && this.pds != null) {
                    this.pds.setCharset(this.sCharset);
                }
                // Applied on every attempt, so setTimeout() takes effect on the next send.
                clientsession.setTimeout(this.iTimeout);

                if (sid != null) {
                    // The sid is set on the session and cleared after send returns or fails, so
                    // later requests on that session go without it.
                    clientsession.setPrivatSid(sid);
                }

                PDS reply;
                try {
                    reply = clientsession.send(this);
                } finally {
                    if (sid != null) {
                        clientsession.setPrivatSid(null);
                    }
                }

                return reply;
            } catch (NimException ne) {
                // Only code 2, a socket failure, is retried, and at most once; any other code is
                // rethrown at once without disconnecting.
                switch (ne.getCode()) {
                case 2:
                    // socket failure, which may also indicate a read timeout
                    String err = ne.toString();

                    // a read timeout is not retried
                    boolean timeout = false;

                    // Timeouts are found by substring match on the exception text; any listed text
                    // makes the failure final.
                    for (int n = 0; n < this.TIMEOUTS.length; n++) {
                        if (err.indexOf(this.TIMEOUTS[n]) != -1) {
                            timeout = true;
                        }
                    }
                    if (timeout) {
                        // A read timeout disconnects and rethrows without a second attempt.
                        this.disconnect();
                        throw ne;
                    }
                    else {
                        // Other socket failures disconnect so the next attempt connects again; a
                        // second failure is rethrown.
                        this.disconnect();

                        if (i == NRETRY - 1) {
                            throw ne;
                        }
                    }
                    break;

                default:
                    // dont retry when failure is not caused by a socket failure
                    throw ne;
                }
            }
        }

        return null;
    }

    /**
     * Set the timeout.
     * 
     * @param msec - Timeout in milliseconds.
     */
    public void setTimeout(int msec) {
        this.iTimeout = msec;
    }

    /**
     * Set the charset of the strings sent.
     * 
     * @param charset - Name of the charset, e.g. "UTF-8".
     */
    public void setCharset(String charset) {
        this.sCharset = charset;
    }
}

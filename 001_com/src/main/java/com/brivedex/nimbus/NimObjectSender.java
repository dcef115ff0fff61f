package com.brivedex.nimbus;

/**
 * Base class for objects that are sent over a client session.
 */
public class NimObjectSender
{
    /**
     * Counts total send attempts, not extra retries: 2 means one send plus one retry.
     */
    protected static final int        NRETRY = 2;
    private String                    sHost = null;
    private int                       iPort = 0;
    private String                    sAddr = null;
    NimClientSession	    clientsession = null;

    /**
     * open a connection to the spooler
     */
    protected void connect()
    throws NimException
    {
        connect( NimVar.getInstance().getAsString(NimVar.NIMV_CONTIP),
                 NimProbeBase.NIMPORT_SPOOL);
    }

    /**
     * open a persistent connection to the spooler 
     * @param ip - the ip or name of the host where spooler is running
     */
    protected void connect(String ip)
    throws NimException
    {
        connect(ip, NimProbeBase.NIMPORT_SPOOL);
    }

    /**
     * open a client session
     */
    protected void connect(String ip, int port)
    throws NimException
    {
    	if (isConnected())
    	{
    		// The same host and port keep the old session. ip must be non-null while connected.
    		if (port==iPort && ip.equals(sHost))
    			return;
    		disconnect(); // disc from old and connect to new
    		// disconnect() has cleared the session, so this call takes the open path and recurses
    		// only once.
    		connect(ip,port);
    		return;
    	}
    	sHost = ip;
    	iPort = port;
        clientsession = new NimClientSession(sHost, iPort, "ObjectSender");
    }

    /**
     * open a named client session
     */
    protected void connectNamed(String addr)
    throws NimException
    {
    	if (isConnected())
    	{
    		// addr must be non-null while connected.
    		if (addr.equals(sAddr))
    			return;
    		disconnect(); // disc from old and connect to new
    		connectNamed(addr);
    		return;
    	}
        sAddr = addr;
        clientsession = new NimNamedClientSession(sAddr, "ObjectSender");
    }

    /** get the connection for this session
     */
    protected NimClientSession getSession()
    throws NimException
    {
        return clientsession;
    }

    /**
     * check to see if this object is connected to a session
     */
    public boolean isConnected()
    {
        return (clientsession!=null);
    }

    /**
     * close the client session
     */
    public void close()
    {
    	disconnect();
    }
    
    /**
     * disconnect from the current session
     */
    public void disconnect()
    {
    	try
    	{
    		// When not connected, clientsession is null and the exception is swallowed, so
    		// disconnecting twice is harmless.
    		clientsession.politeClose();
    	}
    	catch (Exception e)
    	{
    		// errors in close can be thrown away
    	}
    	// Cleared even if the close failed, so isConnected() reports false and the next connect
    	// opens a fresh session.
    	clientsession=null;
    }

    /**
     * disconnect and reconnect to the current session with
     * the current parameters but ignore errors
     */
    protected void reconnect()
    {
    	disconnect();
    	try {
    		// Reopens only the last host and port given to connect(ip, port). A failure leaves the
    		// sender disconnected.
    		connect(sHost,iPort);
    	} catch(Exception e) {}
    }

}

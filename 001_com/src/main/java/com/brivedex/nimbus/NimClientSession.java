/*
 * Client end of a session: the constructor opens a socket to the given host and port, and the send
 * methods turn requests, posts, alarms and QoS data into PDS payloads for sendRcv, sendPost or
 * sendPostAsGiven. A loopback host can be redirected to a configured local address before the
 * socket is made. close() asks the server to end the session with "_close" and then closes
 * locally, so it belongs last.
 */
package com.brivedex.nimbus;

import java.net.Socket;

/** The client side implementation of the NimSession */
public class NimClientSession extends NimSession
{
    /** NimLogger */
    NimLog logger;

    /** Local address used in multi IP machines */    
    static String sLocalAddress = null;
    static Boolean bSync = new Boolean(true);

    /** Default constructor */
    protected NimClientSession()
    {
        // Sets only the logger; no socket is opened, unlike the host and port constructor.
        logger = NimLog.getLogger(NimClientSession.class.getName());
    }

    public static void setLocalAddress(String localaddress)
    {
        // Static, so it changes the address used by every later newSocket call in the process; the
        // NIMBUS_LOCAL_IP system property still takes precedence.
        sLocalAddress = localaddress;
    }

    /** Constructor that creates a session by setting up a socket to host and port */
    protected NimClientSession(String host, int port, String displayname)
        throws NimException
    {
		logger = NimLog.getLogger(NimClientSession.class.getName());
		setDisplayName(displayname);
        try {
            logger.log(6, "try to open socket for " + host + ":" + port);
            // Any failure while connecting, such as an unknown host or a refused connection, is
            // rethrown as NimException 80 naming the host and port.
            setSocket(newSocket(host, port));
        }
        catch (Exception e) {
            throw new NimException(80, "Unable to open a client session for " 
                                   + host + ":" + port, e);
        }

    }

    protected Socket newSocket(String host, int port)
        throws Exception
    {
        String key = "NIMBUS_LOCAL_IP";
        String value = System.getProperty(key, null);
        if (value == null && sLocalAddress != null)
            value = sLocalAddress;
        if (value != null && host != null && (host.equals("127.0.0.1") || host.equals("localhost")))
            host = value;
        return new Socket(host, port);
    }

    /** Core send method that sends a command to the server side */
    protected PDS send(NimRequest request)
        throws NimException
    {
        /** Send it and have a PDS that contains the response */
        PDS pdsret = new PDS();
        sendRcv(request.getCommand(), request.getPds(), pdsret);
        return pdsret;
    }

    /** Send asynchronous (normal post)  */
    protected String send(NimPost post) 
        throws NimException
    {
        return sendPost(post.getName(), 1, null, post.getPds());
    }

    /** Send alarm */
    protected String send(NimAlarm alarm)
        throws NimException
    {
        String suppression = alarm.getSuppressionId();
        PDS pdsdata = new PDS();
        
        // The severity goes both into "level" and, below, into the post priority; message, subsys
        // and source are added only when non-null and non-empty.
        pdsdata.put("level", alarm.getSeverity());
        if ((alarm.getMessage() != null) && (!alarm.getMessage().equals("")))
        {
            pdsdata.put("message", alarm.getMessage());
        }
        if ((alarm.getSubSystem() != null) && (!alarm.getSubSystem().equals("")))
        {
            pdsdata.put("subsys", alarm.getSubSystem());
        }
        if ((alarm.getSource() != null) && (!alarm.getSource().equals("")))
        {
            pdsdata.put("source", alarm.getSource());
        }
        return sendPost("alarm", alarm.getSeverity(),
            suppression, alarm.getDevId(),
            alarm.getMetId(), pdsdata);
    }

    protected String sendDefinition(NimQoS qos)
        throws NimException
    {
		PDS data = new PDS();
		return sendDefinition(qos, data);
	}

	private String sendDefinition(NimQoS qos, PDS data)
		throws NimException
    {

        data.put("name", qos.getName());
        data.put("group", qos.getGroup());
        data.put("description", qos.getDescription());
        data.put("unit", qos.getUnit());
        data.put("unit_short", qos.getUnitShort());
        data.put("flags", qos.getFlags());
        data.put("type", qos.getType());
        return sendPost("QOS_DEFINITION", 1, null, data);
    }

    /** Send qos*/
    protected String send(NimQoS qos)
        throws NimException
    {

        PDS data = new PDS();
        data.put("qos", qos.getName());
        data.put("source", qos.getSource());
        data.put("target", qos.getTarget());
        data.put("sampletype",  qos.getType());
        // The measure time is divided by 1000 and truncated to int, so 1999 becomes 1.
        data.put("sampletime", (int)(qos.getMeasureTime() / 1000));
        
        /** Use appropriate push/put call to handle both integer and others */
        Object object = qos.getValueAsObject();
        // Integer values go through the int overload of put; any other value is put from
        // getValue().
        if ( object instanceof Integer ) {
        	int i = ((Integer)object).intValue();
            data.put("samplevalue", i);
        }
        else {
            data.put("samplevalue",  qos.getValue());
        }

        /** If not async, add required properties */
        if ( qos.isAsync() == false ) {
            // Standard deviation and sample rate are added only for non-async samples.
            data.put("samplestdev", qos.getStDev());
            data.put("samplerate", qos.getSampleRate());
        }
        // A negative maximum leaves "samplemax" out of the message.
        if ( qos.getSampleMax() >= 0 )
        {
            data.put("samplemax", qos.getSampleMax());
        }
        return sendPost("QOS_MESSAGE", 1, null,
            qos.getDevId(), qos.getMetId(), data);    
    }

    /** Send a post carrying the device and metric ids of a CI handle; the suppression key goes as given */
    protected String ciSendPostMessage(NimCIHandle ciHandle, String subject, int priority, String suppressionID, PDS pdsData)
        throws NimException
    {
        return sendPostAsGiven(subject, priority, suppressionID,
            ciHandle.getMonDevId(), ciHandle.getCiMetID(), pdsData);
    }

    /** Close a session */
    public void close()
    {
        try {
            logger.log(6, "Try to send _close");

            // A failed "_close" is only logged, so basicClose still runs and close() never throws.
            sendRcv("_close", null, null);

            logger.log(6, "Has sent _close");
        } catch (Exception e) {
            logger.log(6, "Error when trying to send _close " + e);
        }

        basicClose(false);
    }

    public String toString()
    {
        return "(C) " + super.toString();
    }
}

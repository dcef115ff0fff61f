/*
 * Represents one alarm (severity, message, subsystem, suppression id and source) and sends it
 * through a NimObjectSender session. Both send methods make up to NRETRY attempts, each of which
 * connects and sends, and a failure reconnects before the next try. The first four constructors
 * attach a metric built from nulls. The seven-argument constructor builds its metric from a
 * configuration item and metric id and saves it at once, so getDevId and getMetId can report its
 * digests.
 */
package com.brivedex.nimbus;

import com.brivedex.nimbus.ci.ConfigurationItem;
import com.brivedex.nimbus.ci.Metric;

/**
 *
 * <P><strong>Purpose:</strong> Create and send an alarm.
 *
 * <P><strong>Description:</strong> This class is used to send alarms over the session
 * of this sender or of another NimObjectSender.</p>
**/
public class NimAlarm extends NimObjectSender
{
    /**
     * Severity levels run from 0 to 5, and NimCI.ciAlarm rejects priorities outside
     * NIML_CLEAR..NIML_CRITICAL; the constructors and setSeverity store any int without checking
     * it.
     */
    public static final int NIML_CLEAR = 0;
    public static final int NIML_INFORMATION = 1;
    public static final int NIML_WARNING = 2;
    public static final int NIML_MINOR = 3;
    public static final int NIML_MAJOR = 4;
    public static final int NIML_CRITICAL = 5;

    private int iSeverity;
    private String sMessage;
    private String sSubSystem;
    private String sSuppressionId;
    private String sSource;

    /**
     * Final, so the metric chosen at construction stays for the alarm's lifetime; only its digests
     * are read back through getDevId and getMetId.
     */
    private final Metric metric;
       

    public NimAlarm(int severity, String message)
    {
        this(severity, message, null, null, null);
    }


    public NimAlarm(int severity, String message, String subsystem)
    {
        this(severity, message, subsystem, null, null);
    }


    public NimAlarm(int severity, String message, String subsystem, String suppressionid)
    {
        this(severity, message, subsystem, suppressionid, null);
    }

    public NimAlarm(int severity, String message, String subsystem, String suppressionId, String source)
    {
        iSeverity = severity;
        sMessage = message;
        sSubSystem = subsystem;
        sSuppressionId = suppressionId;
        sSource = source;
        
        // Unlike the seven-argument constructor, this metric is built from nulls and not saved
        // here.
        metric = new Metric(null, null);
    }
        
    public NimAlarm(final int severity,
                    final String message,
                    final String subsystem,
                    final String suppressionId,
                    final String source,
                    final ConfigurationItem ci,  
                    final String metricId) throws NimException 
    {
        iSeverity = severity;
        sMessage = message;
        sSubSystem = subsystem;
        sSuppressionId = suppressionId;
        sSource = source;
        
        // Saving inside the constructor means a failing save surfaces as a NimException from
        // construction itself.
        metric = new Metric(ci, metricId);
        
        // automatically save the metric to be able to provide the metric id
        metric.save();
    }


    public int getSeverity()
    {
        return iSeverity;
    }


    public void setSeverity(int severity)
    {
        iSeverity = severity;
    }

    public String getMessage()
    {
        return sMessage;
    }


    public void setMessage(String msg)
    {
        sMessage = msg;
    }


    public String getSubSystem()
    {
        return sSubSystem;
    }


    public void setSubSystem(String subsys)
    {
        sSubSystem = subsys;
    }


    public String getSuppressionId()
    {
        return sSuppressionId;
    }


    public void setSuppressionId(String suppressionid)
    {
        sSuppressionId = suppressionid;
    }


    public String getSource()
    {
        return sSource;
    }
    public void setSource(String source)
    {
        sSource = source;
    }

    /**
     * Send the nim alarm, retrying once after a reconnect
     * @return the result of the session send
     * @throws com.brivedex.nimbus.NimException
     */
    public String send() throws NimException
    {
        //
        // Connect if necessary
        //
        for (int i = 0; i < NRETRY; i++) {
            // With NRETRY of 2, a first failure reconnects and the loop tries again; a second
            // failure also reconnects, then rethrows that attempt's exception.
            try {
                connect();
                return getSession().send(this);
            } catch (NimException ne) {
                reconnect();
                if (i == NRETRY - 1) {
                    throw ne;
                }
            }
        }
        // Reached only when NRETRY is zero or negative, since every loop pass either returns or
        // throws on its last attempt.
        return null;
    }


    /**
     * Uses the same retry scheme as send, but connects, sends and reconnects on the given sender's
     * session, leaving this object's own connection untouched.
     */
    public String sendOnConnectionFrom(NimObjectSender nos) throws NimException
    {
        //
        // Connect if necessary
        //
        for (int i = 0; i < NRETRY; i++) {
            try {
                nos.connect();
                return nos.getSession().send(this);
            } catch (NimException ne) {
                nos.reconnect();
                if (i == NRETRY - 1) {
                    throw ne;
                }
            }
        }
        return null;
    }



    public String toString()
    {

        StringBuffer sb = new StringBuffer();

        // Reports this object's own connection state, which may differ from the sender used by
        // sendOnConnectionFrom.
        sb.append((this.isConnected() ? "C" : "D")).append(", ");
        sb.append("severity=").append(getSeverity()).append(", ");
        sb.append("message==").append(getMessage()).append(", ");
        sb.append("subsystem=").append(getSubSystem()).append(", ");
        sb.append("suppressionid=").append(getSuppressionId()).append(", ");
        sb.append("source=").append(getSource());

        return sb.toString();
    }
    
    /**
     * Delegates to the metric, so the result depends on which constructor created it.
     */
    public String getDevId() throws NimException {
        return  metric.getDeviceMD5();
    }
    
    public String getMetId() throws NimException {
        return  metric.getMD5();
    }
    
}

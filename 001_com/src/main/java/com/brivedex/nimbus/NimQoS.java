package com.brivedex.nimbus;

import com.brivedex.nimbus.ci.ConfigurationItem;
import com.brivedex.nimbus.ci.Metric;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Quality of Service object.
 * 
 * @see NimObjectSender
 */
public class NimQoS extends NimObjectSender {
    /**
     * QoS flag - none
     */
    private static final int NIMQOS_DEF_NONE = 0;
    /**
     * QoS flag - boolean
     */
    private static final int NIMQOS_DEF_BOOLEAN = 1;
    /**
     * QoS flag - has maximum
     */
    private static final int NIMQOS_DEF_HASMAX = 2;
    /**
     * QoS flag - asynch
     */
    private static final int NIMQOS_DEF_ASYNCH = 8192;
    /**
     * QoS flag - redefined
     */
    private static final int NIMQOS_DEF_REDEFINE = 16384;
    /**
     * Null value
     */
    public static final double NIMQOS_NULL = -987654321d;
    
    private boolean isAsync = false;
    private String name;
    private String group;
    private String description;
    private String unitsOfMeasure;
    private String unitsOfMeasureShort;
    private String source;
    private String target;
    private long measureTime = 0;
    private long startTime = 0;
    private long stopTime = 0;
    private int intValue = 0;
    private long longValue = 0;
    private double doubleValue = 0;
    private double standardDeviation = 0d;
    /**
     * Sample rate and sample max start at -1 and are not reset by init(), so they carry over from
     * one send to the next.
     */
    private int sampleRate = -1;
    private double sampleMax = -1d;
    private boolean isBoolean = false;
    private boolean hasMax = false;
    private boolean isRedefined = false;
    private boolean isDefinition = false;
    private boolean isDefinitionSent = false;

    /**
     * Metric containing device data.
     */
    private final Metric metric;

    /**
     * CI handle bound by NimCI.ciBindQoS; its device and metric ids then go with the QoS.
     */
    private NimCIHandle ciHandle = null;
    
    /**
     * Constructor.
     * 
     * @param qosName QoS name (monitored item identification)
     * @throws NimException If an error occurred
     */
    public NimQoS(String qosName) throws NimException {
        this(null, null, qosName, false);
    }
    
    /**
     * Constructor.
     * 
     * @param qosName QoS name (monitored item identification)
     * @param asynch Asynchronous
     * @throws NimException If an error occurred
     */
    public NimQoS(String qosName, boolean asynch) throws NimException {
        this(null, null, qosName, asynch);
    }
    
    /**
     * Constructor.
     * 
     * @param ci Device.
     * @param id Metric identification.
     * @param qosSource QoS name.
     * @throws NimException If an error occurred
     */
    public NimQoS(ConfigurationItem ci, String id, String qosSource) throws NimException {
        this(ci, id, qosSource, false);
    }

    /**
     * Constructor.
     * 
     * @param ci Device.
     * @param id Metric identification.
     * @param qosSource QoS name.
     * @param asynch Asynchronous.
     * @throws NimException If an error occurred
     */
    public NimQoS(ConfigurationItem ci, String id, String qosSource, boolean asynch) throws NimException {
        // The metric is built before the name is checked, but save() runs only after the name
        // check and host lookup have passed, so a failing constructor never saves it.
        metric = new Metric(ci, id);
        parameterCheck(qosSource, "Quality of service name");
        name = qosSource;
        // Source defaults to the local host name, or to its IP address when the name cannot be
        // resolved; setSource() overrides it.
        source = getHostAddr();
        // A new QoS carries no definition; setDefinition() must be called before one is sent.
        isDefinition = false;
        isDefinitionSent = false;
        isAsync = asynch;
        metric.save();
    }
    
    /**
     * Set resource definition.
     * 
     * @param group QoS group
     * @param desc QoS description
     * @param unit Units of measure
     * @param unitsh Units of measure - short
     * @throws NimException If an error occurred
     */
    public void setDefinition(String group, String desc, String unit, String unitsh) throws NimException {
        setDefinition(group, desc, unit, unitsh, false, false, false);
    }
    
    /**
     * Set resource definition.
     * 
     * @param group QoS group
     * @param desc QoS description
     * @param unit Unit of measure
     * @param unitsh Units of measure - short
     * @param hasMax Has maximum
     * @param isBool Is boolean
     * @param redefined Is redefined
     * @throws NimException If an error occurred
     */
    public void setDefinition(String group, String desc, String unit, String unitsh,
            boolean hasMax, boolean isBool, boolean redefined) throws NimException {
        // Group and description must be non-null and non-empty; the units are stored unchecked and
        // may be null.
        parameterCheck(group, "Quality of service group");
        parameterCheck(desc, "Quality of service description");
        
        this.group = group;
        description = desc;
        unitsOfMeasure = unit;
        unitsOfMeasureShort = unitsh;
        // These three flags overwrite anything set earlier through setHasMax(), setIsBoolean() or
        // setRedefined().
        this.hasMax = hasMax;
        isBoolean = isBool;
        isRedefined = redefined;
        isDefinition = true;
        // Clearing the sent flag makes the next send deliver the new definition before the data,
        // even if an older one was already sent.
        isDefinitionSent = false;
    }
    
    /**
     * Set if definition has a maximum value.
     * 
     * @param hasMax Has maximum.
     */
    public void setHasMax(boolean hasMax) {
        this.hasMax = hasMax;
    }
    
    /**
     * Returns if definition has a maximum value.
     * 
     * @return Has maximum.
     */
    public boolean getHasMax() {
        return hasMax;
    }
    
    /**
     * Sets if it is a boolean value.
     * 
     * @param isBool Boolean value / not.
     */
    public void setIsBoolean(boolean isBool) {
        isBoolean = isBool;
    }
    
    /**
     * Returns if it is a boolean value.
     * 
     * @return Boolean value / not.
     */
    public boolean getIsBoolean() {
        return isBoolean;
    }
    
    /**
     * Sets if it is a redefined metric.
     * 
     * @param redefined Redefined metric / not.
     */
    public void setRedefined(boolean redefined) {
        isRedefined = redefined;
    }
    
    /**
     * Returns if it is a redefined metric.
     * 
     * @return Redefined metric / not.
     */
    public boolean getRedefined() {
        return isRedefined;
    }
    
    /**
     * Get Quality of Service name
     * 
     * @return Qos name (monitored item identification)
     */
    public String getName() {
        return name;
    }
    
    /**
     * Get Quality of Service group
     * 
     * @return QoS group
     */
    public String getGroup() {
        return group;
    }
    
    /**
     * Get Quality of Service description
     * 
     * @return QoS description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Get units of measure
     * 
     * @return Units of measure
     */
    public String getUnit() {
        return unitsOfMeasure;
    }

    
    /**
     * Get units of measure - Short
     * 
     * @return Units of measure
     */
    public String getUnitShort() {
        return unitsOfMeasureShort;
    }

    /**
     * Get QoS has max
     * 
     * @return QoS has max
     */
    public boolean hasMax() {
        return hasMax;
    }
    
    /**
     * Get QoS is boolean
     * 
     * @return QoS is boolean
     */
    public boolean isBool() {
        return isBoolean;
    }
    
    /**
     * Define measuretime as current time.
     */
    public void setMeasureTime() {
        setMeasureTime(System.currentTimeMillis());
    }
    
    /**
     * Set measuretime for the qos.
     * 
     * @param time Measuretime
     */
    public void setMeasureTime(long time) {
        measureTime = time;
    }
   
    /**
     * Get measuretime for the qos.
     * 
     * @return Measuretime
     */
    public long getMeasureTime() {
        return measureTime;
    }
    
    /**
     * Start timer
     */
    public void startTimer() {
        // Clears any value set earlier, so the elapsed time is what getValue() reports once
        // stopTimer() runs.
        initValue();
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Stop timer
     */
    public void stopTimer() {
        // Does not clear the values; the elapsed time only counts when stopTime is later than
        // startTime.
        stopTime = System.currentTimeMillis();
    }

    /**
     * Set null value of metric.
     */
    public void setNull() {
        // The null marker is stored as a double; being non-zero, getValue() returns it and
        // toString() prints it as null.
        setValue(NIMQOS_NULL);
    }
    
    /**
     * Set integer value of metric.
     * 
     * @param value integer value
     */
    public void setValue(int value) {
        // Each setter clears all value fields and the timer first, so only the latest value is
        // non-zero; without this an earlier int would shadow a later double in getValue().
        initValue();
        intValue = value;
    }
    
    /**
     * Set long value of metric.
     * 
     * @param value long value
     */
    public void setValue(long value) {
        initValue();
        longValue = value;
    }
    
    /**
     * Set double value of metric.
     * 
     * @param value double value
     */
    public void setValue(double value) {
        initValue();
        doubleValue = value;
    }

    /**
     * Set boolean value of metric.
     * 
     * @param value boolean
     * @throws NimException If an error occurred.
     */
    public void setValue(boolean value) throws NimException {
    
        // Boolean values are refused with code 3 unless the QoS is marked boolean.
        if (!isBoolean) {
            throw new NimException(3, "true / false only allowed on boolean QoS");
        }
        
        initValue();
        // False stores 0, which getValue() reports through the final zero branch.
        intValue = value ? 1 : 0;
    }
    
    /**
     * Get value of metric as double (even if it was set as an integer or long)
     * 
     * @return Value of metric
     */
    public double getValue() {
        // Precedence is a finished timer, then int, long and double. Zero fields count as unset,
        // so a value of 0 falls through to 0.0. Example: startTime 1000 and stopTime 1250 give
        // 250.0. A timer stopped in the millisecond it started falls through.
        if ((startTime != 0) && (stopTime != 0) && (stopTime > startTime)) {
            return (double) (stopTime - startTime);
        }
        if (intValue != 0) {
            return (double) intValue;
        }
        if (longValue != 0) {
            return (double) longValue;
        }
        if (doubleValue != 0) {
            return doubleValue;
        }
        
        return 0.0;
    }
    
    /**
     * Get value of metric as Object
     * 
     * @return Value of metric
     */
    public Object getValueAsObject() {
        // Must keep the same precedence as getValue(), since toString() tests getValue() against
        // NIMQOS_NULL but prints this object.
        if ((startTime != 0) && (stopTime != 0) && (stopTime > startTime)) {
            return Double.valueOf((double) (stopTime - startTime));
        }
        if (intValue != 0) {
            // An int value is the only one returned as Integer; a long is widened to Double.
            return Integer.valueOf(intValue);
        }
        if (longValue != 0) {
            return Double.valueOf((double) longValue);
        }
        if (doubleValue != 0) {
            return Double.valueOf(doubleValue);
        }
        return Double.valueOf(0.0);
    }
    
    /**
     * Set the standard deviation for the metric.
     * 
     * @param stdev The standard deviation
     */
    public void setStDev(double stdev) {
        standardDeviation = stdev;
    }
    
    /**
     * Get the standard deviation for the metric.
     * 
     * @return Standard deviation
     */
    public double getStDev() {
        return standardDeviation;
    }
    
    /**
     * Set metric source name.
     * 
     * @param source Metric source
     * @throws NimException If an error occurred.
     */
    public void setSource(String source) throws NimException {
        parameterCheck(source, "Source name");
        this.source = source;
    }
    
    /**
     * Get metric source name.
     * 
     * @return Metric source
     */
    public String getSource() {
        return source;
    }
    
    /**
     * Set metric target name.
     * 
     * @param target Metric target
     * @throws NimException If an error occurred
     */
    public void setTarget(String target) throws NimException {
        parameterCheck(target, "Target name");
        this.target = target;
    }
    
    /**
     * Get metric target name.
     * 
     * @return Metric target
     */
    public String getTarget() {
        return target;
    }
    
    /**
     * Set the sample max.
     * 
     * @param samplemax Sample max
     */
    public void setSampleMax(double samplemax) {
        sampleMax = samplemax;
    }
    
    /**
     * Get the sample max
     * 
     * @return samplemax
     */
    public double getSampleMax() {
        return sampleMax;
    }
    
    /**
     * Set the sample rate in seconds.
     * 
     * @param samplerate Sample rate
     */
    public void setSampleRate(int samplerate) {
        sampleRate = samplerate;
    }
    
    /**
     * Get the sample rate in seconds.
     * 
     * @return Sample rate
     */
    public int getSampleRate() {
        return sampleRate;
    }
    
    /**
     * Checks if resource definition should be squeezed in before sending the resource data.
     * 
     * @return True if the definition should be sent.
     */
    protected boolean isDefinitionToBeSent() {
        // True from the time a definition is set until it has been delivered; setDefinition()
        // makes it true again.
        return isDefinition && !isDefinitionSent;
    }
    
    /**
     * Set sent flag.
     * 
     * @param sent - Whether the definition has been sent.
     */
    protected void setDefinitionSent(boolean sent) {
        isDefinitionSent = sent;
    }
    
    /**
     * Check if asynch is set.
     * 
     * @return True if asynch, false otherwise.
     */
    public boolean isAsync() {
        return isAsync;
    }
    
    /**
     * Return the session type.
     * 
     * @return 1 if asynch, otherwise 0.
     */
    protected int getType() {
        // Session type is 1 for asynchronous, 0 otherwise.
        return isAsync ? 1 : 0;
    }
    
    /**
     * Return flag.
     * 
     * @return the flags
     */
    public int getFlags() {
        // Flags are OR-ed bits: boolean 1, has-max 2, async 8192, redefined 16384. Example: a
        // boolean asynchronous QoS gives 8193.
        int flags = NIMQOS_DEF_NONE;
        
        if (isBoolean) {
            flags |= NIMQOS_DEF_BOOLEAN;
        }
        
        if (hasMax) {
            flags |= NIMQOS_DEF_HASMAX;
        }
        
        if (isAsync) {
            flags |= NIMQOS_DEF_ASYNCH;
        }
        
        if (isRedefined) {
            flags |= NIMQOS_DEF_REDEFINE;
        }
        
        return flags;
    }
    
    /**
     * Send the qos.
     * 
     * @return The message id returned by the session.
     * @throws NimException If an error occurred.
     */
    public String send() throws NimException {
        String messageId = null;

        // At most two attempts: a NimException on the first reconnects and retries; on the second
        // it is rethrown after reconnecting.
        for (int i = 0; i < NRETRY; i++) {
            try {
                connect();
                if (isDefinitionToBeSent()) {
                    getSession().sendDefinition(this);
                    // Marked only after sendDefinition returns, so a retry after a failed data
                    // send does not repeat the definition, while a failed definition is sent
                    // again.
                    setDefinitionSent(true);
                }

                // A measure time of 0 means now; it is stamped once, so a retry keeps the first
                // attempt's timestamp.
                if (getMeasureTime() == 0) {
                    setMeasureTime(System.currentTimeMillis());
                }
                messageId = getSession().send(this);
                // After a successful send the value, standard deviation and measure time are
                // cleared; definition, source, target and sample settings stay.
                init();
                return messageId;
            } catch (NimException exception) {
                // reconnect
                reconnect();

                if (i == NRETRY - 1) {
                    throw exception;
                }
            }
        }

        return messageId;
    }

    /**
     * Send the qos. Use the connection of the given
     * NimObjectSender object.
     * 
     * @param nos Sender whose connection is used.
     * @return The message id returned by the session.
     * @throws NimException If an error occurred
     */
    public String sendOnConnectionFrom(NimObjectSender nos) throws NimException {
        String messageId = null;

        // Same retry rules as send(), but connect and reconnect act on the given sender's session.
        // The definition-sent flag belongs to this QoS, so a definition delivered through one
        // sender is not repeated on another.
        for (int i = 0; i < NRETRY; i++) {
            try {
                nos.connect();
                if (isDefinitionToBeSent()) {
                    nos.getSession().sendDefinition(this);
                    setDefinitionSent(true);
                }

                if (getMeasureTime() == 0) {
                    setMeasureTime(System.currentTimeMillis());
                }
                messageId = nos.getSession().send(this);
                init();
                return messageId;
            } catch (NimException exception) {
                // reconnect
                nos.reconnect();

                if (i == NRETRY - 1) {
                    throw exception;
                }
            }
        }

        return messageId;
    }

    /**
     * Human readable representation
     * 
     * @return A String
     */
    public String toString() {
        // D marks a disconnected sender. A measure time of 0 is shown as now() because send()
        // stamps it with the current time.
        return new StringBuffer().append(isConnected() ? "C" : "D").append(", ").append("source=").append(
                getSource()).append(", ").append("target=").append(getTarget()).append(", ").append("measuretime=")
                .append((getMeasureTime() == 0) ? "now()" : new StringBuffer().append(getMeasureTime()).toString()).append(", ").append("value=").append(
                        (getValue() == NIMQOS_NULL) ? "null" : new StringBuffer().append(getValueAsObject()).toString()).append(", ").append("stdev=").append(
                getStDev()).toString();
    }
    
    /**
     * Clean old values
     */
    protected void init() {
        initValue();
        standardDeviation = 0.0;
        measureTime = 0;
    }

    /**
     * Clean old values
     */
    protected void initValue() {
        startTime = 0;
        stopTime = 0;
        intValue = 0;
        longValue = 0;
        doubleValue = 0.0;
    }
    
    /**
     * Resolve the local host name, falling back to the local IP address.
     * 
     * @return Local host name or IP address
     * @throws NimException If an error occurred
     */
    private String getHostAddr() throws NimException {
        String host = null;
        try {
            // The host name is tried first; the IP address is the fallback.
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            try {
                host = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException ex1) {
                // Raised only when both lookups fail, as code 2 with the first failure as cause.
                throw new NimException(2, "UnknownHostException", ex);
            }
        }
        return host;
    }
    
    /**
     * Checks for null parameter
     * 
     * @param obj Parameter value
     * @param info Parameter description
     * @throws NimException If parameter is null
     */
    private void parameterCheck(Object obj, String info) throws NimException {
        if (obj == null) {
            throw new NimException(1, new StringBuffer().append(info).append(" is null").toString());
        }
    }
    
    /**
     * Checks for null or empty parameter
     * 
     * @param para Parameter value
     * @param info Parameter description
     * @throws NimException If parameter is null or empty
     */
    private void parameterCheck(String para, String info) throws NimException {
        // The cast selects the Object overload; without it this method would call itself.
        parameterCheck((Object) para, info);
        
        // Null is rejected first, so length() is reached only with a non-null string. Both
        // failures raise code 1.
        if (para.length() == 0) {
            throw new NimException(1, new StringBuffer().append(info).append(" is empty").toString());
        }
    }
    
    /**
     * Get MD5 for the device source that this QoS represents.
     * 
     * @return Device MD5.
     * @throws NimException If unable to create MD5 data.
     */
    public String getDevId() throws NimException {
        if (ciHandle != null) {
            return ciHandle.getMonDevId();
        }
        return metric.getDeviceMD5();
    }
    
    /**
     * Get MD5 for the metric source that this QoS represents.
     * 
     * @return Metric MD5.
     * @throws NimException If unable to create MD5 data.
     */
    public String getMetId() throws NimException {
        if (ciHandle != null) {
            return ciHandle.getCiMetID();
        }
        return metric.getMD5();
    }

    /**
     * Bind a CI handle to this QoS, or unbind it with null.
     */
    public void setCiHandle(NimCIHandle handle) {
        ciHandle = handle;
    }
}

/*
 * Represents one hub at its bus address and manages hub queues by sending commands to a "hub"
 * probe. A hub is built either from a parent domain and a name taken from a parsed path, or from a
 * controller "gethub" reply that also supplies the hub robot name, IP and port. The address is the
 * domain address plus "/" plus the name, and hashCode, equals and toString all derive from it.
 * Each queue method first calls NimbusFactory.getThisRobot (two controller requests), follows that
 * robot's hub to its hub robot, and invokes a queue_* command on that robot's "hub" probe.
 */
package com.brivedex.nimbus.client.core;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimLog;
import com.brivedex.nimbus.PDS;

public class NimbusHub extends AbstractNimbusComponent {

	public enum QueueConfigStatus {
		EXISTS_ACTIVE,
		EXISTS_NOT_ACTIVE,
		DOES_NOT_EXIST, 
		MISCONFIGURED,
		ERROR
	}
	

    /**
     * Queue create, delete and activate calls log at level 4.
     */
    private static transient NimLog logger = NimLog.getLogger(NimbusHub.class.getSimpleName());

    /**
     * Only the PDS constructor sets robotName, ipAddress and port; a hub made from a domain and
     * name keeps all three null.
     */
    private NimbusDomain domain;
    private String robotName;
    private String ipAddress;
    private Integer port;

    /**
     * A null hubName makes the base constructor throw IllegalArgumentException, so a factory path
     * with fewer than two segments cannot produce a hub.
     */
    NimbusHub(NimbusDomain domain, String hubName) {
        super(hubName);
        this.domain = domain;
    }

    /**
     * "hubname" is read with getString while the other keys are optional; port stays null unless
     * "hubport" is present.
     */
    NimbusHub(PDS info) throws NimException {
        super(info.getString("hubname"));
        this.domain = new NimbusDomain(info.getStringIfExists("domain"));
        this.robotName = info.getStringIfExists("hubrobotname");
        this.ipAddress = info.getStringIfExists("hubip");
        this.port = info.containsKey("hubport") ? Integer.valueOf(info.getInt("hubport")) : null;
    }

    public NimbusRobot getRobot() {
        // For example, a hub at address A with robotName "hr" yields path "A/hr", which the
        // factory splits on '/' again. The returned robot's hub is rebuilt from that path and so
        // has no IP or port.
        return NimbusFactory.getInstance().newRobot(String.format("%s/%s", getAddress(), robotName));
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Integer getPort() {
        return port;
    }

    public NimbusDomain getDomain() {
        return domain;
    }

    @Override
    public String getAddress() {
        // Recomputed on every call from the domain's current address, so it always reflects the
        // domain and name as they are at that moment.
        return String.format("%s/%s", domain.getAddress(), getName());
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
            // Hubs compare equal when their addresses match, even if one was built from a PDS with
            // IP and port and the other from a path.
            return obj != null && obj instanceof NimbusHub
                    && getAddress().equals(((NimbusHub) obj).getAddress());
        } catch (ClassCastException ccx) {
            return false;
        }

    }

    /**
     * Ensure that the specified queue is configured. 
     * @param queueName -- The name of the queue to verify
     * @param queueType -- the queue type expected
     * @param subjectName --the subject name expected.. 
     * @return
     * @throws NimException 
     */
    
    public QueueConfigStatus verifyQueue(String queueName, String queueType, String subjectName) throws NimException {
    	
    	// Stays DOES_NOT_EXIST when the reply has no "sections" table or no section matches the
    	// queue name.
    	QueueConfigStatus status = QueueConfigStatus.DOES_NOT_EXIST; 

    	// The lookup starts from the robot running this code, not from this hub's domain or name.
    	NimbusRobot thisRobot = NimbusFactory.getInstance().getThisRobot();
    	NimbusRobot myHubRobot = thisRobot.getHub().getRobot();
    	NimbusProbe myHubProbe = myHubRobot.getProbe("hub"); 
    	PDS response = myHubProbe.invokeCommand("queue_list");

    	PDS[] queueList = response.getTablePDSs("sections");
    	
    	if (queueList != null) { 
    		
    		PDS queueEntry = getSection(queueList, queueName);
    		if (queueEntry != null) {

    			String type = queueEntry.getStringIfExists("type"); 
    			String subject = queueEntry.getStringIfExists("subject"); 
    			String active = queueEntry.getStringIfExists("active");
    			
    			// All three keys must be present and type and subject must match exactly; a
    			// missing key or any mismatch gives MISCONFIGURED.
    			if (type != null && subject != null && active != null
    					&& type.equals(queueType) && subject.equals(subjectName))  {
    				
    				// Only the exact string "yes" counts as active, the same value activateQueue
    				// sends.
    				if (! active.equals("yes")) {
    					status = QueueConfigStatus.EXISTS_NOT_ACTIVE; 
    				} else {
    					status = QueueConfigStatus.EXISTS_ACTIVE; 
    				}
    			}
    			else {
    				status = QueueConfigStatus.MISCONFIGURED;
    			}    				
    		}
    	}
    	
    	return status; 
    	
    }
    
    
    public static PDS getSection(PDS [] queues, String probeName) throws NimException
    
    {
    	// For example, probeName "q1" matches only an entry whose "__section" is "/postroute/q1".
    	// The first match is returned, and a null array or no match returns null.
    	String sectionName = "/postroute/" + probeName;
    	
    	if (queues != null) {
	    	for (PDS queue: queues) {
	    		String name = queue.getString("__section");
	    		if (sectionName.equals(name))
	    			return queue;
	    	}
    	}
    	
    	return null;
    }
    
    
    

	/**
	 * Create a new queue on the hub with the passed-in rules.
	 * 
	 * @param queueName
	 * @param type
	 * @param subject
	 * 
	 * @return -- the response PDS 
	 * 
	 * @throws NimException
	 */
	
	public PDS createQueue(String queueName, String type, String subject) throws NimException { 
	
		logger.log(4, "Creating Hub Queue '" + queueName + "'"); 
		
		// Uses the same hub-probe lookup as verifyQueue, costing two controller requests before
		// queue_new is sent.
		NimbusRobot thisRobot = NimbusFactory.getInstance().getThisRobot();
		
    	NimbusRobot myHubRobot = thisRobot.getHub().getRobot();
    	NimbusProbe myHubProbe = myHubRobot.getProbe("hub"); 
    	PDS newRequestPDS = new PDS(); 
    	newRequestPDS.put("queue", queueName);
    	newRequestPDS.put("type", type);
    	newRequestPDS.put("subject", subject);
    	// The hub's reply is returned to the caller unchanged.
    	PDS response = myHubProbe.invokeCommand("queue_new", newRequestPDS);
   
		
		return response; 
	}


	/**
	 * Delete the queue for this probe 
	 * @param queueName -- 
	 * @return
	 * @throws NimException
	 */
	
	public PDS deleteQueue(String queueName) throws NimException { 
		logger.log(4, "Deleting Hub Queue '" + queueName + "'"); 
		
		NimbusRobot thisRobot = NimbusFactory.getInstance().getThisRobot();
		
    	NimbusRobot myHubRobot = thisRobot.getHub().getRobot();
    	NimbusProbe myHubProbe = myHubRobot.getProbe("hub"); 
    	PDS pds = new PDS(); 
    	pds.put("queue", queueName);

    	PDS response = myHubProbe.invokeCommand("queue_delete", pds);
   
		
		return response; 
	}
	
	/**
	 * Activate / deactivate the queue for this probe
	 *  
	 * @param queueName
	 * @throws NimException
	 */
	
	public PDS activateQueue(String queueName, boolean activate) throws NimException { 
		
		logger.log(4, (activate ? "Activating" : "Deactivating") + " Hub Queue '" + queueName + "'"); 
		
		NimbusRobot thisRobot = NimbusFactory.getInstance().getThisRobot();
		
    	NimbusRobot myHubRobot = thisRobot.getHub().getRobot();
    	NimbusProbe myHubProbe = myHubRobot.getProbe("hub"); 
    	PDS pds = new PDS(); 
    	pds.put("queue", queueName);
    	// The boolean is sent as "yes" or "no", the same strings verifyQueue reads back from
    	// "active".
    	pds.put("active", activate ? "yes" : "no");

    	PDS response = myHubProbe.invokeCommand("queue_active", pds);
   
		
		return response; 
	}

	public NimbusProbe getRobotProbe(String probeName) {

		throw new UnsupportedOperationException("Not supported yet.");

	}
}

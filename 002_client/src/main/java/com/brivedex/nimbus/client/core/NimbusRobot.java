package com.brivedex.nimbus.client.core;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimLog;
import com.brivedex.nimbus.NimUserLogin;
import com.brivedex.nimbus.NimUtility;
import com.brivedex.nimbus.PDS;
import com.brivedex.nimbus.ci.ConfigurationItem;
import com.brivedex.nimbus.ci.Metric;
import com.brivedex.brivedex.client.model.ProbeInstance;
import com.brivedex.brivedex.client.model.ProbeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NimbusRobot extends AbstractNimbusComponent {

    private static transient NimLog logger = NimLog.getLogger(NimbusRobot.class.getSimpleName());

    private NimbusHub hub;
    private String ipAddress;

    NimbusRobot(NimbusHub hub, String robotName) {
        super(robotName);
        this.hub = hub;
    }

    /**
     * If get_info lacks robotname, the name is null and the base constructor throws
     * IllegalArgumentException.
     */
    NimbusRobot(PDS robotInfo, PDS hubInfo) throws NimException {
        super(robotInfo.getStringIfExists("robotname"));
        this.ipAddress = robotInfo.getStringIfExists("robotip");
        this.hub = new NimbusHub(hubInfo);
    }

    public NimbusProbe getProbe(String probeName) {
        return new NimbusProbe(this, probeName);
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public NimbusHub getHub() {
        return hub;
    }

    /**
     * Reads phub_domain, phub_name and phub_robotname from gethub. "D", "H" and "R" give the
     * address "/D/H/R".
     */
    public NimbusRobot getPrimaryHubRobot() throws NimException {

        // get the controller to get the 'phub' information
        NimbusProbe controller = getProbe("controller");

        // get the primary hub domain and hub name
        PDS pds = controller.invokeCommand("gethub");

        String primaryHubDomainName = pds.getString("phub_domain");
        String primaryHubName = pds.getString("phub_name");
        String primaryHubRobotName = pds.getString("phub_robotname");

        String primaryHubAddress = String.format("/%s/%s", primaryHubDomainName, primaryHubName);
        String primaryHubRobotAddress = String.format("%s/%s", primaryHubAddress, primaryHubRobotName);

        // and finally use the address to construct a new nimbus robot
        return NimbusFactory.getInstance().newRobot(primaryHubRobotAddress);

    }

    public NimbusHub getPrimaryHub() throws NimException {

        return getPrimaryHubRobot().getHub();

    }

    public String getOrigin() throws NimException {

        // get the controller of this robot
        NimbusProbe controller = getProbe("controller");

        // get the robot info
        PDS pds = controller.invokeCommand("get_info");

        // Null when get_info has no origin.
        return pds.containsKey("origin") ? pds.getString("origin") : null;

    }

    public String getOrigin(String sid) throws NimException {

        // get the controller of this robot
        NimbusProbe controller = getProbe("controller");

        // get the robot info
        PDS pds = controller.invokeCommandImpersonate("get_info", sid);

        // Same as getOrigin(), but the request impersonates sid.
        return pds.containsKey("origin") ? pds.getString("origin") : null;

    }

    /**
     * Every top-level key of probe_list is a probe name. The map is a HashMap, so iteration order
     * is unspecified.
     */
    public Map<String, NimbusProbe> getProbes() throws NimException {

        Map<String, NimbusProbe> probes = new HashMap<>();

        // get the controller of this robot
        NimbusProbe controller = getProbe("controller");

        // get the list of probes
        PDS pds = controller.invokeCommand("probe_list");

        // iterate all the probes
        Enumeration e = pds.keys();
        while (e.hasMoreElements()) {

            // the probe name
            String probeName = (String) e.nextElement();

            probes.put(probeName, getProbe(probeName));

        }

        return probes;

    }

    /**
     * Each probe's entry must carry pkg_version. The instance name is robot name plus probe name,
     * e.g. "r1/p1".
     */
    public Map<String, ProbeInstance> getProbeInstances() throws NimException {

        Map<String, ProbeInstance> probeInstances = new HashMap<>();

        // get the controller of this robot
        NimbusProbe controller = getProbe("controller");

        // get the list of probes
        PDS pds = controller.invokeCommand("probe_list");

        // iterate all the probes
        Enumeration e = pds.keys();
        while (e.hasMoreElements()) {

            // the probe name
            String probeName = (String) e.nextElement();

            // get the probe info
            PDS probeInfo = pds.getPDS(probeName);

            // probe type
            ProbeType probeType = new ProbeType(probeName, probeInfo.getString("pkg_version"));

            // probe instance
            ProbeInstance probeInstance
                    = new ProbeInstance(probeType, String.format("%s/%s", getName(), probeName));

            // add the probe to the map
            probeInstances.put(probeName, probeInstance);

        }

        return probeInstances;

    }

    @Override
    public String getAddress() {
        return String.format("%s/%s", hub.getAddress(), getName());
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
            return obj != null && obj instanceof NimbusRobot
                    && getAddress().equals(((NimbusRobot) obj).getAddress());
        } catch (ClassCastException ccx) {
            return false;
        }

    }

    public static void main(String[] args) throws NimException {

        NimUserLogin.login("administrator", "<password>");

        NimbusRobot robot = NimbusFactory.getInstance().getThisRobot();

        Map<String, ProbeInstance> probes = robot.getProbeInstances();

        for (String probeName : probes.keySet()) {
            ProbeInstance probe = probes.get(probeName);
            System.err.println(String.format("probe: %s version: %s",
                    probe.getProbeType().getName(), probe.getProbeType().getVersion()));
        }

        for (NimbusProbe probe : robot.getProbes().values()) {
            System.err.println(probe.getAddress());
        }
        
    }

    /**
     * Extract NimBus identity cache . 
     * 
     * The NIS (brivedex indentity system) cache is fetched from the controller
     * of this robot.
     * 
     * @param advanced whether to use the advanced NIS cache command
     * @return
     * @throws NimException 
     * @throws IOException 
     */
    public List<PDS> fetchNisCache(boolean advanced) throws NimException, IOException
    {
    	// Reads the cache from the controller of the robot this code runs on, not from this robot
    	// object.
    	List<PDS> entries = new ArrayList<PDS>(); 
    	NimbusRobot robot = NimbusFactory.getInstance().getThisRobot();
    	NimbusProbe controller = robot.getProbe("controller");

    	//
    	// We're using the controller since we can invoke the request here. 
    	//
    	
    	PDS nisCache = controller.invokeCommand(advanced ? "_nis_cache_advanced" : "_nis_cache");

    	//
    	// Get the NIS cache (as PDS)
    	//
    	PDS [] pdsEntries = nisCache.getTablePDSsIfPresent("niscache");
    	// Returns an empty list when the response has no niscache table.
    	if (pdsEntries != null && pdsEntries.length > 0) {
    		for (int i=0;i < pdsEntries.length; i++) {
    			// Null table entries are logged and left out of the result.
    			if (pdsEntries[i] == null) {
    				logger.log(2, NimUtility.displayPDS("Invalid NIS cache data entry", pdsEntries[i]));
    				continue;
    			}
    			
    			//
    			// Expiry of cache entries is not checked
    			//
    			
    			boolean expired = false;
    			
    			if (!expired) {
    				// The raw entry is added before its data is decoded. An entry whose decoding
    				// fails is still returned, and the NimException is only logged.
    				try {
    					
    					//
    					// Keep the raw entry
    					//
    					
						entries.add(pdsEntries[i]); 
						
    					//
    					// This code handles the 'data' key part of the PDS which is a binary PDS.  
    					//

    					byte [] bytes = pdsEntries[i].getBytes("data"); 
    					PDS data = new PDS (bytes); 
    					String type = data.getString("__type", null);
    					String id = data.getString("__id",null);
    					Map<String, ConfigurationItem> configurationItems = new HashMap<String, ConfigurationItem>();
    					Map<String, Metric> configurationItemMetrics = new HashMap<String, Metric>();
    					
    					// Entries are dispatched on the "__type" letter. Types other than D, C, A
    					// and M are ignored.
    					if ("D".equals(type)) {
    						@SuppressWarnings("unused")
							PDS devicesPDS = pdsEntries[i].getPDS("devices"); 

    					} else if ("C".equals(type)) {
    						String ciType = data.getStringIfExists("ci_type");
    						String ciName = data.getStringIfExists("ci_name");
        					ConfigurationItem ci = new ConfigurationItem(ciType, ciName); 
        					// This assert runs only when assertions are enabled in the JVM.
        					assert(ci.getMD5().toUpperCase().equals(id.toUpperCase()));
        					configurationItems.put(ci.getMD5().toUpperCase(), ci);        					
    					} else if ("A".equals(type)) {
    						//
    						// attribute entries are not processed
    						// 
    					} else if ("M".equals(type)) {
    						String ciMetricType = data.getStringIfExists("ci_type");
    						String ciId = data.getStringIfExists("ci_id");
    						// The CI is looked up by upper-cased ci_id. It is null when ci_id is
    						// absent or not in the map.
    						ConfigurationItem ci = ciId != null ? configurationItems.get(ciId.toUpperCase()) : null; 
    						Metric ciMetric = new Metric(ci, ciMetricType);
    						//
    						// Note, that this may or may not be true... 
    						//
    						assert(ciMetric.getMD5().toUpperCase().equals(id.toUpperCase()));
    						// The metric is stored under its upper-cased MD5, and only when that
    						// MD5 is non-null.
    						if (ciMetric.getMD5() != null)
    							configurationItemMetrics.put(ciMetric.getMD5().toUpperCase(), ciMetric);
    					}
    					
    				} catch (NimException nx) {
    					logger.log(2, NimUtility.displayPDS("Invalid NIS cache data entry", pdsEntries[i]));
    				}
    			} else {
    				logger.log(2, "NIS cach data entry expired");
    			}
    			
    		}
    	}
    	
    	return entries; 
    }

}

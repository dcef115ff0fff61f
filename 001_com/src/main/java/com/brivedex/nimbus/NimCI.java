package com.brivedex.nimbus;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

public class NimCI extends NimCIBase
{

   
    private static NimLog logger = NimLog.getLogger(NimCallback.class);
    private static final String KEY_TYPE_DEV = "D";
    private static final String KEY_TYPE_CI = "C";
    private static final String KEY_TYPE_MET = "M";


    /*
     *	type: 		is a string identifying the device type (e.g. Temperatures entries will be 'physics.temperature')
     *  name: 		is the name of the sensor (e.g. this parameter might e.g. be 'Wing left')
     *  targetHost:	is a string containing either dns name or IP for the remote host
     */

    protected NimCIHandle ciOpen(String type, String name, String targetHost) throws NimException
    {


        if (type == null || name == null) {
            logger.log(0,
                       "ciOpen - missing CI " + ((type == null) ? "type" : "name") + " parameter.");
            throw new NimException(3,
                                   "ciOpen - Missing : " + ((type == null) ? "type" : "name") +
                                   " parameter.");
        }

        NimCIHandle ciHandle = new NimCIHandle();


        // get cache dir
        String cachePath = ciGetCachePath();
        if (cachePath == null) {
            return null;
        }
            // The cache dir must be set before ciGetDeviceIdentifiers, which looks for
            // .robot_device_id in it when NIM_DEVICE_ID is not set.
            ciHandle.setCacheDir(cachePath);

            logger.log(5, "ciOpen - cache path:" + cachePath);
            ciGetDeviceIdentifiers(ciHandle, targetHost);

            // The shared element cache is created on the first open, before any cacheFind or
            // cacheAdd below uses it.
            if (!ciUsed || elementCache == null) {
                   elementCache = new Hashtable();
                   ciUsed = true;
            }




        if (!ciValidateType(type)) {
                logger.log(0,
                        "ciOpen - invalid character used in CI type '" +
                         type + "'; e.g. on valid format is 'network.tcp.http'");
            // throw error message
            throw new NimException(3,
                "ciOpen - invalid character used in CI type '" + type +
                "'");

        }

        //
        // Create CI_ID
        //
        String ciId = ciCreateKey(KEY_TYPE_CI,
                                ciHandle.getMonDevId(),
                                type, name);

        // The CI id is a key of the device id, type and name, so reopening the same type and name
        // on the same device gives the same id and the same .ci file.
        ciHandle.setCiID(ciId);
        ciHandle.setCiType(type);
        ciHandle.setCiName(name);


        if (elementCache != null) {
            // check if element is in cache
            CacheElement cElement = cacheFind(ciHandle.getCiID());

            // A new id, or one whose cache entry is older than gCacheWriteTimeout, marks the CI
            // for writing. A fresh entry sets no flag here.
            if (cElement == null) {
                // add the element to our cache
                cacheAdd(ciHandle.getCiID(), ciHandle.getCiID());

                ciHandle.setCiSave(1);
            } else {
                // check if we need to refresh cache, gCacheWriteTimeout passed ?
                if ((cElement.getTime() + gCacheWriteTimeout) < System.currentTimeMillis()) {

                    cacheFind(ciHandle.getCiID()); // refresh the time

                    ciHandle.setCiSave(1);
                }
            }
        }

        // save ci's in ciopen into cache after ciHandle is fully formed in code above
        ciSave(ciHandle);



        return ciHandle;
    }


 	public NimCIHandle ciOpenremoteDevice(String type, String name, String targetHost) throws NimException
 	{
        return  ciOpen(type, name, targetHost);
 	}


 	public NimCIHandle ciOpenlocalDevice(String type, String name) throws NimException
 	{
        return ciOpen(type, name, null);

 	}


    /**
     * Saving comes before clear() so the pending save flags are still read. The result is
     * ciSave's, which is 0 whenever no exception is thrown.
     */
    public int ciClose(NimCIHandle ciHandle) throws NimException
    {

        if (ciHandle == null) {
          throw new NimException(3, "Invalid ciHandle to close");
        }

        logger.log(1, ciHandle.getCiID());

        // save the data into a file
        int retVal = ciSave(ciHandle);

        // clear ciHandle of unneeded bindings
        ciHandle.clear();

        return retVal;
    }

    /**
     * Nothing is written here; the parent's monitored device id is only stored on the child.
     * Returns 0 on success, and null handles throw instead.
     */
    public int ciRelationShip(NimCIHandle parent, NimCIHandle child) throws NimException
    {

        int result = 1;
        if (parent == null || child == null) {
            throw new NimException(3, "Invalid ciRelationShip");
        } else {

            // save parent dev_id into child
            child.setParentDevId(parent.getMonDevId()); // handles it later on save

            result = 0;
        }
        return result;
    }

    public int ciSetAttribute(NimCIHandle handle, String key, String value) throws NimException
    {
        PDS pds = new PDS();

        if (handle.getAttributes() == null) {
            pds.putString("__type", "A");
            pds.putString("__id", handle.getCiID());
        }
        pds.putString(key, value);

        return 0;
    }



    public int ciSetAttribute(NimCIHandle handle, String key, double value) throws NimException
    {
        PDS pds = new PDS();

        // Have we set the basic params for saving attributes ?
        if (handle.getAttributes() == null) {
            pds.putString("__type", "A");
            pds.putString("__id", handle.getCiID());
        }

        // put the key with the value rounded to a whole number
        pds.putString(key, String.valueOf(Math.round(value)));

        return 0;
    }


// "metric" (optional): the CI metric; when given with a handle, the metric is cached and saved.
// "message" (optional): the alarm message.
// "priority": alarm level, 0 to 5.
// "suppression" (optional): suppression key; unless it starts with "y+" or "y-", it gets the "y+000000000#" prefix.
// "subSystem" (optional): the subsystem to be passed in the alarm.
// "source" (optional): the source of the alarm.
    public String ciAlarm(NimCIHandle ciHandle, String metric, String message, int priority, String suppression, String subSystem, String source) throws NimException
    {

    	// Same 0 to 5 range as the NIML_ severity constants of NimAlarm.
    	if (priority < NimAlarm.NIML_CLEAR || priority > NimAlarm.NIML_CRITICAL) {
            throw new NimException(3, "Invalid priority");
    	}

        // Without a handle or a metric name no metric is registered, but the alarm is still sent.
        // The metric id is a key of the device id, CI id and metric name, and it is stored on the
        // handle.
        if (ciHandle != null && metric != null) {
            String metid = ciCreateKey(KEY_TYPE_MET, ciHandle.getMonDevId(), ciHandle.getCiID(), metric);
            ciHandle.setCiMetID(metid);

            // is metid cached ?
            CacheElement cElement = cacheFind(metid);

            // The metric file is written on first use and again once the cache entry is older than
            // gCacheWriteTimeout, not on every alarm.
            if (cElement == null) {
                // add this element to our cache
                cacheAdd(metid, metid); // store key+metid, value same
                // create metric file
                ciSaveMetric(ciHandle, metric);
            } else {
                // is cache element out of date?
                if ((cElement.getTime() + gCacheWriteTimeout) < System.currentTimeMillis()) {
                    cacheFind(metid);
                    // create metric file
                    ciSaveMetric(ciHandle, metric);
                }
            }
        }

        PDS alarmPDS = new PDS();
        String suppr = suppression;

        // The priority goes both into the "level" field and to ciPostMessage.
        alarmPDS.putInt("level", priority);

        if (source != null) {
            alarmPDS.putString("source", source);
        }
        if (subSystem != null) {
            alarmPDS.putString("subsys", subSystem);
        }


        if (message != null) {
            alarmPDS.putString("message", message);
        }
        if (message != null) {
            alarmPDS.putString("message", message);
        }

        // Keys already starting with "y+" or "y-" pass unchanged; others get the prefix. "disk"
        // becomes "y+000000000#disk", and null becomes "y+000000000#null", because string
        // concatenation writes null as text.
        if (suppression == null || ((suppression.startsWith("y+") == false) && (suppression.startsWith("y-") == false))) {
            // prefix the suppression key
            suppr = "y+000000000#" + suppression;
        }


        // Send the alarm structure
        return ciPostMessage(ciHandle, "alarm", priority, suppr, alarmPDS);

    }

 	/**
 	 * ciHandle and qos must be non-null, since both are dereferenced without a check. The metric
 	 * is cached and saved by the same rules as in ciAlarm before the handle is bound to qos.
 	 */
 	public void ciBindQoS(NimCIHandle ciHandle, NimQoS qos, String metric) throws NimException
 	{

        String metid = ciCreateKey(KEY_TYPE_MET, ciHandle.getMonDevId(), ciHandle.getCiID(), metric);
        ciHandle.setCiMetID(metid);

        // is metid cached ?
        CacheElement cElement = cacheFind(metid);

        if (cElement == null) {
            // add this element to our cache
            cacheAdd(metid, metid); // store key+metid, same
            // create metric file
            ciSaveMetric(ciHandle, metric);
        } else {
            // is cache element out of date?
            if ((cElement.getTime() + gCacheWriteTimeout) < System.currentTimeMillis()) {
                cacheFind(metid);
                // create metric file
                ciSaveMetric(ciHandle, metric);
            }
        }

        // register ciHandle with QoS object
        qos.setCiHandle(ciHandle);

 	}

 	/**
 	 * A null qos is ignored.
 	 */
 	public void ciUnBindQoS(NimQoS qos)
 	{

        if (null != qos) {
            qos.setCiHandle(null);
        }

 	}


    /**
     * Reads the NIM_ROOT environment variable, not a Java system property. Example: root
     * "/opt/nim" gives "/opt/nim/niscache" with a '/' separator. The directory is not created
     * here; ciInitRobotDeviceId creates it. A missing NIM_ROOT throws code 90.
     */
    public String ciGetCachePath() throws NimException
    {

        // get nim root
        String nimroot = System.getenv("NIM_ROOT");
        if (nimroot == null) {
            throw new NimException(90,
                             "NIM_ROOT property missing from system properties");
        }

        // the cache dir is in the nimbus system directory
        return nimroot + File.separator + "niscache";
    }

    private int ciSave(NimCIHandle ciHandle) throws NimException
    {
        if (ciHandle.getRemote_dev() == 1) {
            String fileName = ciHandle.getCacheDir() + File.separator +
                ciHandle.getMonDevId() + ".dev";

            // Device flag 2 asks only for the file's modified time to be updated, and it is
            // cleared when touchFile reports success. Flag 1 asks for the whole file to be
            // rewritten.
            if (ciHandle.getDevSave() == 2) {
            logger.log(3,
                    "ciSave - saving DEV  [" + ciHandle.getMonDevId() + "]");
            if (touchFile(fileName)) { // just update last modified file
                // file existed and was touched
                ciHandle.setDevSave(0);
                }
            }

            // write out device data (whole file)
            if (ciHandle.getDevSave() == 1) {
                logger.log(3,
                        "ciSave - saving DEV [" + ciHandle.getMonDevId() + "]");
                // cache the new DEV file
                cacheAdd(ciHandle.getMonDevId(), ciHandle.getMonDevId());

                // save to disk
                PDS pds = new PDS();
                pds.putString("__type", "D");
                pds.putString("__id", ciHandle.getMonDevId()); // cache the device separately
                // store the additional device params
                pds.putString("remote_dev_ip", ciHandle.getRemoteDevIp());
                pds.putString("remote_dev_hostname", ciHandle.getRemoteDevHostname());
                pds.putString("remote_dev_key", ciHandle.getRemoteDevKey());

                ciWriteCache(pds, fileName); // write cache

                ciHandle.setDevSave(0);
            }

        }


        // write out CI data (whole file)
        if (ciHandle.getCiSave() == 1) {
            PDS pds = new PDS();

            logger.log(3,
                    "ciSave - saving CI   [" + ciHandle.getCiID() + "]");

            pds.putString("__type", "C");
            pds.putString("__id", ciHandle.getCiID());
            pds.putString("dev_id", ciHandle.getMonDevId());
            pds.putString("ci_name", ciHandle.getCiName());
            pds.putString("ci_type", ciHandle.getCiType());

            // create filename
            String ciFileName = ciHandle.getCacheDir() + File.separator +
                                ciHandle.getCiID() + ".ci";

            ciWriteCache(pds, ciFileName); // write cache
            // Clearing the flag means a later ciSave, such as the one in ciClose, does not write
            // the .ci file again.
            ciHandle.setCiSave(0);


        }

        // write out attributes (whole file)
        if (ciHandle.getAttributes() != null) {
            logger.log(3,
                    "ciSave - saving ATTR [" + ciHandle.getCiID() + "]");

            // Unlike the device and CI files, attributes carry no flag and are rewritten on every
            // save while present.
            String attrFileName = ciHandle.getCacheDir() + File.separator + ciHandle.getCiID() + ".attr";

            ciWriteCache(ciHandle.getAttributes(), attrFileName); // write cache
        }
        return 0;
    }


    private NimCIHandle ciGetDeviceIdentifiers(NimCIHandle ciHandle, String remoteHost) throws NimException
    {


        // NIM_DEVICE_ID is a JVM system property, unlike NIM_ROOT. When it is absent, the source
        // device id comes from .robot_device_id in the cache dir.
        String nimDeviceId = System.getProperty("NIM_DEVICE_ID");

        /* if NIM_DEVICE_ID == null, then look in the cache dir for device id */
        NimCIHandle nimCIHandle = ciHandle;

        if (nimDeviceId == null) {
            nimCIHandle = ciGetRobotDeviceId(nimCIHandle);
        } else {
            nimCIHandle.setSrcDevId(nimDeviceId);
        }

        // do setup to get us a remote_dev entry (IP)
        if (remoteHost != null) {

            // Remote hosts are cached by the name or IP exactly as given, mapped to the monitored
            // device id, so "host1" and its IP are separate entries.
            CacheElement cacheElement = cacheFind(remoteHost);

            if (cacheElement == null) {
                // host not found in cache

                // look up host
                nimCIHandle = ciHostLookup(nimCIHandle, remoteHost);

                // build monDevId from the looked up IP
                String monDevId = ciCreateKey(KEY_TYPE_DEV, nimCIHandle.getSrcDevId(), nimCIHandle.getRemoteDevIp(), null); // same as devid local
                // The monitored device id is a key of the source device id and the looked-up IP,
                // so the same remote host seen from different source devices gets different ids.
                nimCIHandle.setMonDevId(monDevId);

                nimCIHandle.setRemote_dev(1); // true

                nimCIHandle.setRemoteDevKey(remoteHost);

                logger.log(4,
                        "ciGetDeviceIdentifiers - host=" + nimCIHandle.getRemoteDevHostname() + ", IP=" + nimCIHandle.getRemoteDevIp() + " [" + nimCIHandle.getMonDevId() + "]");

                // add to list
                cacheAdd(remoteHost, nimCIHandle.getMonDevId());

                // mark the device for saving
                nimCIHandle.setDevSave(1);

            } else {
                // remote host found in cache

                // should we refresh the cache
                if ((cacheElement.getTime() + gCacheWriteTimeout) < System.currentTimeMillis()) {
                    // A stale entry only asks for the device file's time to be updated (flag 2). A
                    // new host asks for the full file (flag 1).
                    cacheFind(remoteHost);
                    // mark the device file for update
                    nimCIHandle.setDevSave(2);
                }

                nimCIHandle.setMonDevId(cacheElement.getValue());


                nimCIHandle.setRemote_dev(1);
                // if null
                if (nimCIHandle.getRemoteDevKey() == null) {
                    nimCIHandle.setRemoteDevKey(remoteHost);
                }
                logger.log(3,
                        "ciGetDeviceIdentifiers - " + remoteHost + " found (remote device) [" + nimCIHandle.getMonDevId() + "]");
            }

        } else {
            // A local device is monitored under its own source id.
            nimCIHandle.setMonDevId(nimCIHandle.getSrcDevId());
        }


        return nimCIHandle;
    }

    private NimCIHandle ciHostLookup(NimCIHandle ciHandle, String remoteHost)
    {

        // A name that cannot be resolved is logged and leaves the handle's hostname and IP as they
        // were. No exception reaches the caller.
        try {
            //get ip then name
            InetAddress address = InetAddress.getByName(remoteHost);

            ciHandle.setRemoteDevHostname(address.getHostName());
            ciHandle.setRemoteDevIp(address.getHostAddress());

        } catch (UnknownHostException e) {
            // host can't be resolved.
            logger.log(2,
                    "Unable to lookup host : " + remoteHost + " for ip address, " + e.getMessage());
            e.printStackTrace();

        }

        return ciHandle;
    }

    private NimCIHandle ciGetRobotDeviceId(NimCIHandle ciHandle)
    {


        FileInputStream fis = null;
        BufferedInputStream bis = null;
        BufferedReader reader = null;
        File fp = null;

        // Returns null without a handle or cache dir. A missing or empty file leaves the source
        // device id unchanged; only the first line is read.
        if (ciHandle == null || ciHandle.getCacheDir() == null) return null;
        String sz = ciHandle.getCacheDir();
        sz += File.separator + ".robot_device_id";

        fp = new File(sz);

        if (fp.exists()) {
            if (fp.length() > 0) { // file exists, not empty
                try {

                    fis = new FileInputStream(fp);
                    // Here BufferedInputStream is added for fast reading.
                    bis = new BufferedInputStream(fis);
                    reader = new BufferedReader(new InputStreamReader(bis));

                    ciHandle.setSrcDevId(reader.readLine());
                    reader.close();


                } catch (FileNotFoundException e) {
                    logger.log(0,
                            ".robot_device_id file not found : " + e.getMessage());
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.log(0,
                            ".robot_device_id file not found : " + e.getMessage());
                }
            }
        }


        return ciHandle;
    }

    // Read .robot_device_id, or create it with a key built from robot name and robot ip address.
    public String ciInitRobotDeviceId() throws NimException
    {
        String deviceId = "";
        String cacheDir = ciGetCachePath(); // get nim root

        // is cache dir found
        File dir = new File(cacheDir) ;
        if(!dir.exists()){
            dir.mkdirs();
        }
        // Read string from file ".robot_device_id"
        String fileName = cacheDir + File.separator + ".robot_device_id";
        File file = new File(fileName);

        // A missing or empty file gets a new id, built from two NimVar values and written without
        // a line break. Write failures are only logged, and the generated id is still returned.
        if (!file.exists() || file.length() <= 0) { // no device_id, generate one
            String robotName = NimVar.getInstance().getAsString(NimVar.NIMV_ROBOTNAME);
            String robotIp = NimVar.getInstance().getAsString(NimVar.NIMV_ROBOTIP);

            deviceId = ciCreateKey(KEY_TYPE_DEV, robotName, robotIp, null);

            // write out new file with data
            try {
                FileOutputStream out = new FileOutputStream(fileName);
                out.write(deviceId.getBytes());
                out.close();
            } catch (FileNotFoundException e) {
            	logger.log(2, "Unable to write deviceid to " + fileName+", FileNotFound : " + e.getMessage());
			} catch (IOException e) {
				logger.log(2, "Unable to write deviceid to " + fileName+",IOException :" + e.getMessage());
			}
        } else {
            // read file...
        	FileInputStream filein;
			try {
				filein = new FileInputStream(fileName);
			} catch (FileNotFoundException e) { // should not really happen
				throw new NimException(1,"Error reading file at :"+fileName,e);
			}
			DataInputStream is = new DataInputStream(filein);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			try {
				 // Only the first line is read. Read errors become NimException code 1.
				 deviceId = reader.readLine();
				 reader.close();

			} catch (IOException e) {
				throw new NimException(1,"Error reading file content at :"+fileName,e);
			}


        }
        return deviceId;
    }

    public void CacheDump()
    {

        // Relies on elementCache having been created, as the first ciOpen does.
        Enumeration en = elementCache.elements();
        while (en.hasMoreElements()) {
            CacheElement cacheElement = (CacheElement)en.nextElement();
            logger.log(0, "CacheDump - " + cacheElement.getKey());
        }
    }


    public void ciDump(NimCIHandle ciHandle)
    {
// formated printout of CI info
        logger.log(0,
                "CI --> type= " + ciHandle.getCiType() + " : name= " + ciHandle.getCiName());
        if (ciHandle.getRemote_dev() == 1) {
            logger.log(0,
                    "Remote: Hostname = " + ciHandle.getRemoteDevHostname() + " ip = " + ciHandle.getRemoteDevIp());
        }
        logger.log(0,
                "SRC DEV: " + ciHandle.getSrcDevId());
        logger.log(0,
                "MON DEV: " + ciHandle.getMonDevId());
        logger.log(0,
                "CI ID  : " + ciHandle.getCiID());
        logger.log(0,
                "MET ID : " + ciHandle.getCiMetID());


        logger.log(0, "ATTRIBUTES : ", ciHandle.getAttributes(), true);
    }

}

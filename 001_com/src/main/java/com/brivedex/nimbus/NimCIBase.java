package com.brivedex.nimbus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NimCIBase
{
    /**
     * gCacheWriteTimeout is 23 * 60 * 60 = 82800, which is 23 hours if read as seconds.
     */
    private static NimLog logger = NimLog.getLogger(NimCallback.class);
    protected static long gCacheWriteTimeout = 23 * 60 * 60;

    /** Class implementing caching */
    protected class CacheElement
    {
        String key;
        String value;
        long   time;
        
        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }

    /** Hashtable containing cached elements */
    protected Hashtable elementCache = new Hashtable();

    /**
     * Starts false on every instance.
     */
    protected boolean ciUsed = false;

    /**
     * Validate NimbusType (ci_type) 
     * 
     * @param type CI type
     * @return true/false - result of validation
     */
    protected boolean ciValidateType(String type)
    {
        Pattern pattern;
        Matcher matcher;
        
        // matches() requires the whole string to fit, so an empty type fails. Only lowercase
        // letters, digits, '_', '.' and '-' are accepted. A null type throws from matcher().
        pattern = Pattern.compile("[a-z_0-9.-]+");
        matcher = pattern.matcher(type);
        if (matcher.matches())
        	return true;
        else
        	return false;
    }

    /**
     * Build a key from the type followed by the MD5 hash of the concatenated values
     * 
     * @param type Nimbus type
     * @param mountPoint First value to hash
     * @param mountDevice Second value to hash
     * @param srcIp Third value to hash
     * @return String containing type and md5 hash
     */
    protected String ciCreateKey(String type, String mountPoint, String mountDevice, String srcIp) throws NimException
    {
    	// Null parts become "" and the parts are joined with no separator, so only the joined text
    	// reaches the hash. For example ("/a", "b", null) and ("/ab", null, "") give the same key.
    	String finalStr = 
            (mountPoint==null?"":mountPoint)
        + (mountDevice==null?"":mountDevice)
        + (srcIp==null?"":srcIp);
    	// The type is prepended as is, not hashed, so keys of different types never share a
    	// prefix.
    	return type + NimSecurity.md5Digest(finalStr);
    }

    /**
     * Add element to table containing cached CIs
     * 
     * @param key A key value
     * @param value A value belonging to key parameter
     */
    protected void cacheAdd(String key,String value)
    {
		// A second add under the same key replaces the earlier element and its time.
		CacheElement cElement = new CacheElement();
		cElement.setKey(key);
		cElement.setValue(value);
		cElement.setTime(System.currentTimeMillis());
        elementCache.put(key, cElement);
    }

    /**
     * Search table of cached CIs for specific key
     * 
     * @param key CI key to find
     * @return CacheElement containing key details. Null if key specified not found
     */
    protected CacheElement cacheFind(String key)
    {
    	CacheElement cElement = null;
		if (elementCache.containsKey(key))
		{
			cElement = (CacheElement)elementCache.get(key);
			// A hit refreshes the element's time, so the stored time is the last access, not the
			// creation. A miss returns null and changes nothing.
			cElement.setTime(System.currentTimeMillis());
		}
		return cElement;
    }

    /**
     * Save MET probe message to cache
     * 
     * @param ciHandle Already populated NimCIHandle object
     * @param metric Probe message to save to cache
     */
    protected void ciSaveMetric(NimCIHandle ciHandle, String metric) throws NimException
    {
        PDS pds = new PDS();
        pds.putString("__type", "M");
        pds.putString("__id", ciHandle.getCiMetID());
        pds.putString("ci_id", ciHandle.getCiID());
        pds.putString("ci_metric_type", metric);
        
        logger.log(4,"ciSaveMetric - saving MET [" + ciHandle.getCiMetID() + "] " + metric);
        // save to cache folder
        String fileName = ciHandle.getCacheDir() + File.separator + ciHandle.getCiID() + ".met";
        
        try {
        	ciWriteCache(pds,fileName);	
        }
        catch(NimException ex) {
        	// The failure is logged at level 0 and then rethrown, so callers still see the
        	// NimException.
        	logger.log(0,"ciSaveMetric - FAILED saving MET [" + ciHandle.getCiMetID() + "] " + metric);
        	throw ex;
        }
        pds = null;
    }

    /**
     * Write PDS object to cache file
     * 
     * @param pds PDS object to save
     * @param fileName Cache file to save PDS to
     */
    protected void ciWriteCache(PDS pds,String fileName) throws NimException
    {
        FileOutputStream fileOut;
        
        try {
            // FileOutputStream truncates an existing file. Any IOException, including one from
            // write(), surfaces as NimException 21.
            fileOut = new FileOutputStream(fileName);
            try {
                fileOut.write(pds.getPDSAsBytes());
            } finally {
                fileOut.close();
            }
        } catch (IOException e) {
            throw new NimException(21, "Cannot open file : " + fileName, e);
        }
    }

    /**
     * Post data on post queue.
     * 
     * @param ciHandle NimCIHandle object (must be filled in first)
     * @param subject Post message subject
     * @param priority Priority of post message
     * @param suppressionID To suppress/unsuppress this post message
     * @param pdsData PDS object containing data
     * @return UniqueId containing details of posted message
     */
    protected String ciPostMessage(NimCIHandle ciHandle, String subject, int priority, String suppressionID, PDS pdsData) throws NimException
    {
        // Host and port of the target are read from NimVar on every call.
        String spoolerIp = NimVar.getInstance().getAsString(NimVar.NIMV_SPOOLIP);
        int spoolerPort = NimVar.getInstance().getAsInt(NimVar.NIMV_SPOOLPORT_ORG);
        // Each post opens its own session and closes it after the send.
        NimClientSession clientsession = new NimClientSession(spoolerIp, spoolerPort, "ciPostMessage");
        try {
            return clientsession.ciSendPostMessage(ciHandle, subject, priority, suppressionID, pdsData);
        } finally {
            clientsession.close();
        }
    }

    /**
     * Touch a file to set last modified time stamp
     * 
     * @param fileName String containing fully qualified path of file 
     * @return True if success
     */
    protected boolean touchFile(String fileName)
    {
        try {
            java.io.File file = new java.io.File(fileName);
            return file.setLastModified(System.currentTimeMillis());
        } catch (Exception ex) {
            // An exception leads to this log at level 2 and a false result; a file that could not
            // be touched gives false without it.
            logger.log(2,"touchFile: Failed to access [" + fileName + "] :" +
                ex.getMessage());
        }
        return false;
    }
}

package com.brivedex.nimbus.ci;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.PDS;

import java.io.IOException;

/**
 * AttributeCollection represents a collection of attributes that
 * describe the Device/ConfigurationItem/Metric in some way. 
 * No checking is done to see if the values are already there or 
 * not with the put(,) method. A single key will not support
 * multiple values. Provides file-saving capabilities. 
 */
public class AttributeCollection {
        
    /**
     * Stays null until the first put; get and save both treat null as an empty collection.
     */
    protected PDS values;
    public static final String FILE_SUFFIX = ".attr";
        
    /**
     * Adds a key-value attribute pair to the collection. 
     * Stores the key-value pair in a PDS for saving later.
     * 
     * @param key - the key to be stored.
     * @param value - the value to be stored.
     * @throws NimException
     */
    public void put(String key, String value) throws NimException {
        if(values == null) {
            values = new PDS();
        }
        values.put(key,value);
    }

    /**
     * Gets the attribute value for the given key
     * @param key the attribute's key
     * @return the value for the key, or an empty string if nothing has been stored. 
     * @throws NimException
     */
    public String get(String key) throws NimException {
        String ret;
        // With nothing stored yet this returns "" rather than null. Once any key has been put, a
        // missing key is answered by PDS.getString instead.
        if(values == null) { 
            ret = "";
        } else {
            ret = values.getString(key);
        }
        return ret;
    }
    
            
    /**
     * Saves the values of the collection to
     * a file of name fileName. The file is 
     * saved to the NIM device directory. Saves 
     * the attributes in a binary-formatted
     * PDS.   
     * 
     * @param fileName the name of the file to which to save the attributes.
     * @throws NimException
     * @throws IOException
     */
    public void save(String fileName) throws NimException, IOException {
        // If nothing was ever put, no file is written at all, so an older file of the same name is
        // left untouched.
        if(values != null) {
            // For example, "host1" is written as "host1.attr" in the NIM device directory.
            ConfigurationItem.save(values,fileName+FILE_SUFFIX);
        }
    }
    
        
}

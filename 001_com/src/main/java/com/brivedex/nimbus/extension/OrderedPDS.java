package com.brivedex.nimbus.extension;

import com.brivedex.nimbus.PDS;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * OrderedPDS
 * <p>
 * A PDS that retains the order of its elements.
 * 
 */
public class OrderedPDS extends PDS
{
    
    
    /**
     * Create a map that retains the order of the elements.
     *
     * @return a new empty LinkedHashMap
     */
    protected Map getHashTable()
    {
        // Supplies an insertion-ordered map in place of the PDS default, so entries come back in
        // the order they were put.
        return new LinkedHashMap();
    }
    
}

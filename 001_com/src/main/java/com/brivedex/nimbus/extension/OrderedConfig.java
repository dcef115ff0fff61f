package com.brivedex.nimbus.extension;

import com.brivedex.nimbus.NimConfig;
import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.PDS;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * OrderedConfig
 * <p>
 * This version of nimconfig maintains the order of the file contents. This
 * is done by using LinkedHashMap and OrderedPDS.
 * 
 */
public class OrderedConfig extends NimConfig
{
    public static final Logger log = Logger.getLogger( OrderedConfig.class );
    
    /**
     * Creates a new NimConfig instance with an empty cache.
     */
    public OrderedConfig()
    {
    }

    /**
     * Creates a new NimConfig instance containing the cached data
     * from the provided PDS.
     *
     * @param oldData a PDS containing an existing set of cached data
     * @throws NimException if the contents of oldData could not be
     *                      loaded into the new cache
     */
    public OrderedConfig ( PDS oldData ) throws NimException
    {
        super( oldData );
    }

    /**
     * Creates a new NimConfig instance containing the
     * configuration file's data.
     *
     * @param fileName the name of the configuration file
     * @throws NimException if the file could not be read or the
     *                      cache could not be initialized
     */
    public OrderedConfig ( String fileName ) throws NimException
    {
        super( fileName );
    }

    public void loadString( String fileContents ) throws NimException, UnsupportedEncodingException {
        // ISO-8859-1 maps each char up to U+00FF to one byte; other chars are replaced by '?'. The
        // charset is always supported by Java.
        final ByteArrayInputStream in = new ByteArrayInputStream(fileContents.getBytes("ISO-8859-1"));
        createHashtable( new BufferedInputStream(in) );
    }
    
    /**
     * Create a map that retains the insertion order of its elements.
     */
    protected Map createMap()
    {
        // Replaces the base map so sections and keys keep the order in which they were read or
        // set.
        return new LinkedHashMap();
    }
    
    public synchronized PDS getPDS( boolean flatformat ) throws NimException
    {
        // OrderedPDS keeps entries in the order they are put, which is the traversal order below.
        PDS pds = new OrderedPDS();
        getPDS(null, flatformat, pds);
        return pds;
    }
    
    public PDS getPDSForProbeConfigSet() throws NimException
    {
        PDS pds = new OrderedPDS();
        getPDSForProbeConfigSet(null, pds);
        return pds;
    }
    
    
    protected void getPDSForProbeConfigSet( String section, PDS pds) throws NimException
    {
        // The root is "", so every path starts with "/", e.g. "/setup/setupkey". The root gets no
        // marker entry.
        if (section == null)
            section = "";
        else
        	pds.put(section+"/", "");
        
        String[] sections = getSectionList(section);
        // Subsections are visited before this section's own keys, so nested entries come first in
        // the output.
        for (int i = 0; (sections != null) && (i < sections.length); i++)
            getPDSForProbeConfigSet(section + "/" + sections[i], pds);
        
        String[] keys = getKeyList(section);
        if((keys != null) && (keys.length > 0))
        {
            for(int i = 0; i < keys.length; i++)
            	pds.put(section + "/" + keys[i], getValueAsString(section, keys[i]));
        }
    }
    
    protected void getPDS( String section, boolean flatformat, PDS pds ) throws NimException
    {
        if( section == null )
            section = "";
        
        String[] sections = getSectionList( section );
        for( int i = 0; sections != null && i < sections.length; i++ ) {
            getPDS( section + "/" + sections[i], flatformat, pds );
        }
        
        String[] keys = getKeyList( section );
        
        if( keys != null && keys.length > 0 ) {
            // Flat mode gives one entry per key, such as "/config/alarmdefs/0/def0key0". Otherwise
            // there is one sub-PDS per section path holding its keys, and sections without keys
            // add nothing.
            if( flatformat ) {
                for( int i = 0; i < keys.length; i++ ) {
                    pds.put( section + "/" + keys[i], getValueAsString( section, keys[i] ) );
                }
            }
            else {
                PDS subpds = new OrderedPDS();
                for( int i = 0; i < keys.length; i++ ) {
                    subpds.put( keys[i], getValueAsString( section, keys[i] ) );
                }
                pds.putPDS( section, subpds );
            }
        }
        
    }
    
    public static void main( String[] args )
    {
        // A demo that prints the flat PDS for a few sections set after loading an empty setup
        // section.
        BasicConfigurator.configure();
        OrderedConfig c = new OrderedConfig();
        try
        {
            c.loadString( "<setup></setup>" );
            c.setValue( "setup", "setupkey", "setupval" );
            c.setValue( "setup", "setupkey2", "setupval2" );
            c.setValue( "config/alarmdefs/0", "def0key0", "def0val0" );
            c.setValue( "config/alarmdefs/1", "def1key0", "def1val0" );
            c.setValue( "config/alarmdefs/2", "def2key0", "def2val0" );
            
            PDS pds = c.getPDS( true );
            System.out.println( pds.toString() );
            
        }
        catch( Exception ex )
        {
            log.error( "error: ", ex );
        }
    }
    
}

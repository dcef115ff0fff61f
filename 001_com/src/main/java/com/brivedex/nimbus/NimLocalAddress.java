package com.brivedex.nimbus;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The local address to bind sockets to on the local system.
 * If local address is not set then nothing will be bound to (let system decide).
 */
public class NimLocalAddress {
    private static final NimLog logger = NimLog.getLogger(NimLocalAddress.class);
    private static String localAddress = null;
    private static InetAddress localInetAddress = null;
    public synchronized static String getLocalAddress() {
        return localAddress;
    }

    /**
     * The address to bind to - or null of no binding should be used.
     * @param localAddress The address.
     * @throws Exception
     */
    public synchronized static void setLocalAddress(String localAddress) throws Exception {
        NimLocalAddress.localAddress = null;
        NimLocalAddress.localInetAddress = null;
        
        logger.log(6, "Setting local address to " + localAddress);
        
        if (localAddress != null) {
            if (localAddress.isEmpty()) {
                logger.log(1, "Not setting local address to empty address");
                return;
            }
            
            // check if local address is valid, and not only loopback
            localInetAddress = InetAddress.getByName(localAddress);
            if (localInetAddress.isLoopbackAddress()) {
                logger.log(1, "Not setting local address to loopback address");
                localInetAddress = null;
                return;
            }
        }
        NimLocalAddress.localAddress = localAddress;
    }
    
    private synchronized static InetAddress getLocalInetAddress() {
        return localInetAddress;
    }
    
    /**
     * Find the bind address to use for binding the socket
     * @return The bind address or <code>null</code> if no bind address should be used
     */
    public InetAddress getLocalBindAddress() {
        
        // assume that if caller exicitly set local binding address then use that - regardless of old way (NIMBUS_LOCAL_IP)
        InetAddress localBindAddress = getLocalInetAddress();
        
        if (localBindAddress != null) {
            return localBindAddress;
        }
        
        // old way - NIMBUS_LOCAL_IP
        localBindAddress = getNimbusLocalAddress();
        if (localBindAddress != null) {
            return localBindAddress;
        }
        
        // default
        return null;
    }


    /**
     * NIMBUS_LOCAL_IP
     * @return The address or null if no address found
     */
    public InetAddress getNimbusLocalAddress() {
        // old way - NIMBUS_LOCAL_IP
        String localIP = NimEnv.get("NIMBUS_LOCAL_IP");
        if ((localIP != null) && (!localIP.isEmpty())) {
        // only return address to bind, if not loopback address
        try {
                InetAddress address = InetAddress.getByName(localIP);
                if (address.isLoopbackAddress()) {
                    return null;
                }
                return address;
            } catch (UnknownHostException ex) {
                // can't bind
                logger.log(1, "Failed to bind to " + "NIMBUS_LOCAL_IP" + "=" + localIP + " : " + ex);
                return null;
            }
        }
        
        return null;
    }
    
}

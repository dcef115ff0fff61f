package com.brivedex.nimbus;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;

/**
 * Accepts connections and opens one NimServerSession per socket, all sharing this listener's
 * callback table. It can instead serve a single session attached to an existing client session
 * socket.
 */
public class NimSessionListener {

    static boolean bBindToNetworkAdapter=true;              // default is to bind the probe to the local address given by NIMBUS_LOCAL_IP
    static String sLocalAddress=null;               // the address (IP) of the local network adapter
    /**
     * Static, so the bind address is shared by every listener in the JVM.
     */
    static InetAddress iaLocal=null;
    /**
     * Shared lock object, so all listeners serialize on the same monitor.
     */
    static Boolean bSync=new Boolean(true);         // Use to synchronize HashSet for iaLocal and serversession
    private NimCallback callback=new NimCallback();
    private int iPort;
    private String sName;
    private ServerSocket serversocket;
    private ThreadAccept threadAccept;
    /**
     * Created by open(). Listeners built without an accept socket leave it null.
     */
    private HashSet hsServerSession=null;           // Server sessions accepted by this listener
    NimServerSession serversession=null;            // Server session attached from a client session
    static NimLog logger=NimLog.getLogger(NimSessionListener.class.getName());
    
    //
    // Open an accept socket
    public NimSessionListener (int port,String name)throws NimException{
        iPort=port;
        sName=name;
        open();        
    }
    //
    // Constructor without an accept socket
    protected NimSessionListener(String pname)throws NimException{
        // Used for attaching to a client session: no server socket or accept thread is started.
        iPort=0;
        serversocket=null;
        sName=pname;
    }
    // Set local IP address
    public static void setLocalAddress(String localaddress) throws Exception{
        // A null argument leaves the previous iaLocal unchanged. An unresolvable name throws and
        // aborts open().
        sLocalAddress=localaddress;
        if(sLocalAddress!=null){
            synchronized(bSync){
                iaLocal=InetAddress.getByName(sLocalAddress);
            }
        }
    }
    //
    // Open an acccept  socket
    private void open() throws NimException{
          //
        // Set up hashset 
        synchronized(bSync){
            hsServerSession=new HashSet();
        }
        //
        // Start provinding port number
        if(iPort==0){
            // The property only supplies a starting port when none was given. If it is missing or
            // not a number, 0 stays and the system picks any free port.
            String portProperty=System.getProperty("NIMPROBEPORT",null);
            if(portProperty!=null && portProperty.length()>0){
                try{
                    iPort=Integer.parseInt(portProperty);
                }
                catch(Exception e){
                    logger.log(2,"The command line parameter NIMPROBEPORT (first port number) is not a number ("+portProperty+")");
                }
            }
        }
        //
        // Set local address based on the (optional) system property NIMBUS_LOCAL_IP
        if(bBindToNetworkAdapter){
            String key="NIMBUS_LOCAL_IP";
            String value=null;
            try{
                value=System.getProperty(key,value);
                if(value!=null){
                    logger.log(6,"The probe is locked to the specific address "+value);
                    setLocalAddress(value);
                }
            }
            catch(Exception e){
                throw new NimException(80,"The "+value+" given by "+key+" is an illegal local address",e);
            }
        }
        //
        // Start listen on a free socket
        int cnt=100; // Avoid infinite loop, try max 100 port numbers
        while(cnt>0){
            try{
                cnt--;
                serversocket=null;
                if(iaLocal!=null){ // only handle port connections on a specific IP address
                    // Backlog of 50 pending connections, accepted only on the configured local
                    // address.
                    serversocket=new ServerSocket(iPort,50,iaLocal);
                    
                }
                else{
                    serversocket=new ServerSocket(iPort);
                }
                // Reads back the port actually bound; this is needed when iPort was 0.
                iPort=serversocket.getLocalPort();
                threadAccept=new ThreadAccept();
                threadAccept.setDaemon(true);
                threadAccept.start();
                break;
            }
            catch(Exception e){
                iPort++;
                if(cnt>0){
                    continue;
                }
                throw new NimException(80,"Unable to open the accept (listen) socket",e);
            }
        }
    }
    //
    // Attach and receive calls (with a socket or a Nimbus client)
    protected void attach(Socket socket)throws NimException{
        
        synchronized(bSync){
            // Each accepted socket gets its own session. It is tracked here so close() can end it,
            // and it removes itself through endedServerSession.
            hsServerSession.add(new NimServerSession(socket,callback,this,"attach_socket"));            
        }
        
    }
    protected void attach(NimClientSession clientsession)throws NimException{
        // No listener is passed, so this session is not in hsServerSession; it is tracked only by
        // this field.
        serversession=new NimServerSession(clientsession.getSocket(),callback,"attach_clientsession");
    }
    
    //
    // Get status for connection
    protected boolean connectionOk(){
        // Reflects only the session attached from a client session, so this returns false for a
        // listener that has only accepted sessions.
        if(serversession!=null){
            return serversession.connectionOk();
        }
        return false;
    }
    protected void endedServerSession(NimServerSession serversession){
        synchronized(bSync){
            hsServerSession.remove(serversession);
        }
    }
    //
    // Get port number
    protected int getPort(){
        return iPort;
    }
    //
    // Stop accept socket
    protected void close(){
        logger.log(6,"Close NimSessionListener "+toString());
        //
        // Stop thread
        try{
            if(threadAccept!=null){
                // The flag is cleared before the socket is closed, so the accept that then fails
                // is not printed as an error.
                threadAccept.end();    
            }
        }
        catch(Exception e){}
        //
        // Close accept socket
        try{
            if(serversocket!=null){
                serversocket.close();
            }
        }
        catch(Exception e){}
        //
        // No more socket
        serversocket=null;
        //
        // Close all related sessions
        if(hsServerSession!=null){
            // Copied first because each serverClose() calls back into endedServerSession, which
            // removes from this set while it would be iterated.
            NimServerSession[] sessions;
            synchronized(bSync){
                sessions=(NimServerSession[])hsServerSession.toArray(new NimServerSession[0]);
            }
            for(int i=0;i<sessions.length;i++){
                if(sessions[i]!=null){
                    logger.log(6,"Close serversession "+sessions[i]);
                    try{
                        sessions[i].serverClose();
                    }
                    catch(Exception e){}
                }
            }
            // clear hashset
            synchronized(bSync){
                hsServerSession.clear();
            }
        }
        try{
            if(serversession!=null){
                logger.log(6,"Close serversession "+serversession);
                serversession.serverClose();
            }
        }
        catch(Exception e){}
        serversession=null;
    }
    
     // Register a command callback
    protected void registerCallback(Object object,String cmd,String methodname)throws NimException{
        // Sessions already running hold the same NimCallback object, so new registrations reach
        // them too.
        callback.add(object,cmd,methodname,null);
    }    
     // Register a command callback with the names of its parameters
     protected void registerCallback(Object object,String cmd,String methodname,String[] parameternames)throws NimException{
        callback.add(object,cmd,methodname,parameternames);
    }    
    protected void registerCallback(NimCallback callback)throws NimException{
        this.callback.add(callback);
    }
    public void unregisterCallback(String cmd)throws NimException{
    	callback.remove(cmd);
    }
    
    public String toString(){
        return sName;
    }
    //
    // Backend class for listening and accepting
    private class ThreadAccept extends Thread {
        private volatile boolean bContinue=true;
        //
        // Stop the thread
        public void end(){
            bContinue=false;
        }
        //
        // Thread running
        public void run(){
            while(bContinue){
                try{
                    logger.log(6,"ThreadAccept.run");
                    attach(serversocket.accept());
                    logger.log(6,"accept = "+serversocket);
                }
                catch(Exception e){
                    if(bContinue){
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

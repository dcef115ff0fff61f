/*
 * Serves one accepted connection. A daemon ThreadClient, started by the constructor, loops over
 * requests: it receives a header and a data PDS, looks up the header's cmd in the shared
 * NimCallback, checks access through getAccessStatus and then invokes the registered method by
 * reflection, building its arguments from the data PDS. Access results from the controller are
 * cached for all sessions in htSecurity. The loop stops on the command "_close", on an exception
 * or when end is called, and serverClose then tells the owning NimSessionListener, if any, so it
 * drops this session from its set.
 */
package com.brivedex.nimbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Hashtable;

public class NimServerSession extends NimSession {

    /**
     * 60 * 1000 = 60000 ms, so a result cached at time t answers requests until t + 60000, after
     * which the next request asks the controller again.
     */
    static final long COMMAND_ACCESS_TIME_TO_LIVE=60*1000;          // Keep former access code for 1 minute instead of asking the controller for each command request
    /**
     * 10 * 60 * 1000 = 600000 ms; used only for the new "timeout" entry stored when the cache is
     * cleared.
     */
    static final long COMMAND_ACCESS_GLOBAL_TIME_TO_LIVE=10*60*1000;   // Lifetime of the global "timeout" cache entry; the cache is reset when it has expired
    /**
     * Set true at the start of each loop pass and false once ThreadClient.run has finished;
     * connectionOk reports it.
     */
    private boolean running=true;
    /**
     * Owner notified by serverClose; it stays null when the session is built through the
     * three-argument constructor.
     */
    NimSessionListener sessionlistener=null;
    /**
     * Supplies the method table, parameter names and classes, target objects and access levels
     * used to dispatch each command.
     */
    NimCallback callback;
    ThreadClient threadClient;
    NimLog logger=NimLog.getLogger(NimServerSession.class.getName());
    /**
     * Shared by every server session in the JVM and guarded by synchronizing on itself. Keys are
     * the command name followed by the session id and the client's address; one extra "timeout"
     * key drives the global reset.
     */
    private static Hashtable htSecurity=new Hashtable();

    protected NimServerSession(Socket socket,NimCallback pcallback,String displayname) throws NimException{
        this(socket,pcallback,null,displayname);
    }
    /**
     * The receiving thread starts last, after the callback, listener and socket are set, because
     * its loop reads all three; as a daemon it does not keep the JVM alive.
     */
    protected NimServerSession(Socket socket,NimCallback pcallback,NimSessionListener psl,String displayname) throws NimException{
        super();
        setDisplayName(displayname);
        logger.log(6,"A new server socket is opened, "+socket);
        callback=pcallback;
        sessionlistener=psl;
        setSocket(socket);        
        threadClient=new ThreadClient(this);
        threadClient.setDaemon(true);
        threadClient.start();
    }
    //
    // Get callback
    protected NimCallback getCallback() {
        return callback;
    }
    //
    // Get status for connection
    protected boolean connectionOk(){
        return running;
    }
    // 
    // Close server socket (called from client)
    protected void serverClose(){
        //
        // Terminate thread
        threadClient.end();
        //
        // Close time
        super.serverClose();
        
        if(sessionlistener!=null){ //if this is not a null, try to notify the NimSessionListener about closing.
            sessionlistener.endedServerSession(this);
        }
    }
    //
    // String representation
    public String toString(){
        return "(S) "+super.toString();
    }
    //
    // Class for "life" measure
    private class SecElem{
        /**
         * Absolute expiry time in milliseconds, fixed at construction as now plus the time to
         * live.
         */
        long lLiveTo;
        int iCode;
        public SecElem(int code, long timetolive) {
            iCode=code;
            lLiveTo=now()+timetolive;
        }      
        public int getCode(){
            return iCode;
        }
        /**
         * Alive strictly before lLiveTo: with lLiveTo 61000, now 60999 gives true and now 61000
         * gives false.
         */
        public boolean isAlive(){
            return now()<lLiveTo;
        }
    }
    //
    // Get access status from controller
    private int getAccessStatus(String cmd,String sid) {
        // An access level of 0 skips both cache and controller and returns 0, which the dispatch
        // loop treats as allowed.
        int accesslevel=callback.getAccessLevel(cmd);
        int accessstatus=0;
        //
        // Need to check security status at controller
        if(accesslevel!=0){
            //
            // Check if it is in cache, per command, sid and client address
            String ip=getRemoteAddress();
            // Example: cmd "list", sid "s1" and the client address are joined into one key, so the
            // same command from another session or address is checked separately.
            String key=cmd+sid+ip;
            if(htSecurity!=null){
                synchronized(htSecurity){
                    SecElem e=(SecElem)htSecurity.get(key);
                    if(e!=null){
                        // A live entry returns its stored status even when it is non-zero, so a
                        // refused request stays refused for up to a minute without asking the
                        // controller again.
                        if(e.isAlive()){
                            return e.getCode();
                        }
                        else{
                            // The expired entry is dropped here and replaced below with a fresh
                            // answer.
                            htSecurity.remove(key);
                        }
                    }
                }
            }
            //
            // Not in cache or expired, ask the controller
            NimRequest request=null;
            // The lock is not held during this request, so the controller round trip does not
            // block cache lookups by other sessions.
            try{
                PDS pds=new PDS();
                pds.put("cmd",cmd);
                pds.put("access",accesslevel);
                pds.put("ip",ip);
                pds.put("sid",sid);
                // A verify_login request goes to the controller address and port taken from
                // NimVar; if send completes without a NimException, accessstatus stays 0.
                request=new NimRequest(NimVar.getInstance().getAsString(NimVar.NIMV_CONTIP),NimVar.getInstance().getAsInt(NimVar.NIMV_CONTPORT),"verify_login");
                request.setPds(pds);
                request.send();
            }
            catch(NimException ne){
                // A refusal or failure arrives as a NimException, and its code becomes the status
                // sent back to the client.
                accessstatus=ne.getCode();
            }
            finally{
                if(request!=null){
                    request.close();
                }
            }
            //
            // Store in cache
            if(htSecurity!=null){
                synchronized(htSecurity){
                    // Allowed (0) and refused results are both cached for
                    // COMMAND_ACCESS_TIME_TO_LIVE.
                    htSecurity.put(key, new SecElem(accessstatus,COMMAND_ACCESS_TIME_TO_LIVE));
                    SecElem e=(SecElem)htSecurity.get("timeout");
                    // When a "timeout" entry exists and has expired, every cached result is
                    // discarded and a new "timeout" entry good for
                    // COMMAND_ACCESS_GLOBAL_TIME_TO_LIVE is stored.
                    if(e!=null && !e.isAlive()){
                        htSecurity.clear();
                        htSecurity.put("timeout",new SecElem(0,COMMAND_ACCESS_GLOBAL_TIME_TO_LIVE));
                    }
                }
            }
        }
        //
        // return result
        return accessstatus;
    }
    //
    // Get system time
    private long now(){
        return System.currentTimeMillis();
    }
    /**
     * Runs the receive and dispatch loop for the enclosing session; it keeps the session to reply
     * on and a continue flag that end clears.
     */
    private class ThreadClient extends Thread {
        private NimServerSession session;
        private boolean bContinue=true;
        //
        // Constructor 
        public ThreadClient(NimServerSession serverSession){
            session=serverSession;
        }
        //
        // Stop the thread
        public void end(){
        	// Only clears the flag, so a thread blocked in recv sees it only after recv returns or
        	// throws.
        	bContinue=false;
        }
        //
        // Thread running
		public void run(){
        	
            logger.log(6,"Into ThreadClient.run for: "+getSocket());
            while(bContinue){
                running=true;
                try{
                    // Receive the message
                    PDS pdsdata=new PDS();
                    PDS pdshead=new PDS();
                    logger.log(7,"Into ThreadClient.recv for: "+getSocket());
                    // Blocks until the next request arrives; a failure here jumps to the outer
                    // catch and ends the loop.
                    recv(pdshead,pdsdata);
                    logger.log(7,"Outof ThreadClient.recv for: "+getSocket());
                    // Decode the request, find command name
                    String cmd=pdshead.getString("cmd");
                    logger.log(6,"cmd = "+cmd);
                    // The request's seq number is stored on the session before any reply for this
                    // request is sent.
                    setSeqno(pdshead.getInt("seq"));
                    logger.log(6,"seqno = "+getSeqno());
                    logger.log(6,"socket = "+getSocket());
                    //
                    // Check if commad exists in the method table
                    if(callback.containsKey(cmd)){
                        Method method=callback.getMethod(cmd);
                        //
                        // Check if security access
                        int accessstatus=getAccessStatus(cmd,pdshead.getString("sid",""));
                        // A non-zero access status is sent back as the reply code, and the method
                        // is not invoked.
                        if(accessstatus!=0){
                            session.sendReply(accessstatus,null);
                        }
                        else{
                            String[] parameternames=callback.getParameterNames(cmd);
                            Class[] classes=callback.getParameterClasses(cmd);
                            // Slot 0 always holds this session, so the method's first parameter
                            // receives it, and classes[i] pairs with parameternames[i-1]. Example:
                            // a method (NimSession, String, int) with names {"name","count"} gets
                            // {session, data "name", data "count" as Integer}.
                            Object[] objects=new Object[classes.length];
                            objects[0]=session;
                            logger.log(6,"The callback for "+cmd+" is found. Number of parameters is 1 + "+parameternames.length);
                            for(int i=1;i<objects.length;i++){
                                String classname=classes[i].getName();
                                if(classname.equals("java.lang.String")){
                                    objects[i]=pdsdata.getString(parameternames[i-1],null);
                                }
                                else if(classname.equals("int")){
                                    // An int parameter is read as a string: absent or empty gives
                                    // 0, and a non-numeric value makes Integer.valueOf throw,
                                    // which ends the loop through the outer catch.
                                    String para=pdsdata.getString(parameternames[i-1],null);
                                    logger.log(6,"para = "+para);
                                    if(para!=null && para.length()>0){
                                        objects[i]=Integer.valueOf(para);
                                    }
                                    else{
                                        objects[i]=Integer.valueOf(0);
                                    }
                                }
                                else if(classname.equals("[B")){
                                    objects[i]=pdsdata.getBytes(parameternames[i-1],null);
                                }
                                else if(classname.equals("com.brivedex.nimbus.PDS")){
                                    // A PDS parameter receives the whole data PDS and reads no
                                    // name, so a method such as (NimSession, PDS) can be
                                    // registered with an empty name array.
                                    objects[i]=pdsdata;
                                }
                                else{
                                    logger.log(1,"The command "+cmd+" does not support the unexpected parameter classname "+classname);
                                    // Reply code 3 is sent for a parameter class other than
                                    // String, int, byte[] and PDS.
                                    session.sendReply(3,null);
                                }
                            }
                            //
                            // Call callback method
                            try{
                                method.invoke(callback.getObject(cmd),objects);
                            }
                            catch(InvocationTargetException ite){
                                Throwable th=ite.getTargetException();
                                logger.log(1,"User exception in callback for "+method+": "+th);
                                // A NimException thrown by the method becomes the reply code. Any
                                // other Exception is rethrown and ends the loop, and a Throwable
                                // that is not an Exception is only logged.
                                if(th instanceof NimException){
                                    NimException ne=(NimException)th;
                                    session.sendReply(ne.getCode(),null);
                                }
                                else if(th instanceof Exception){
                                    Exception e=(Exception)th;
                                    e.printStackTrace();
                                    throw(e);
                                }
                            }
                        }
                    }
                    else if(cmd.equals("_close")){
                        // "_close" gets no reply: the session closes and the loop exits, and
                        // serverClose runs once more after the loop.
                        try{
                            //
                            // If client is asking for disconnect, then disconnect and terminate thread (no reply)
                            serverClose();
                        }
                        catch(Exception e){
                        }
                        bContinue=false;
                        logger.log(6,"The client has notified that the connection is to be closed down");
                    }
                    else{
                        //
                        // Not supported command, send not supported reply
                        logger.log(6,"The command '"+cmd+"' is not supported ("+NimUtility.displayPDS("pdshead",pdshead)+NimUtility.displayPDS("pdsdata",pdsdata));
                        // Unknown commands get reply code 11, and the loop goes on.
                        session.sendReply(11,null);
                    }
                }
                catch(Exception e){
                    // If end has already cleared the flag, the exception is logged only at level 6
                    // and without a stack trace; either way the loop stops.
                    if(bContinue){
                        logger.log(1,"Exception in ThreadClient: "+e);
                        e.printStackTrace();
                    }
                    else{
                        logger.log(6,"Exception in ThreadClient: "+e);
                    }
                    bContinue=false;
                }
            }
            //
            // Stop thread and close socket
            serverClose();
            // Every exit from the loop closes the session and notifies the listener before running
            // turns false.
            running=false;
            logger.log(6,"End of ThreadClient (running = "+running+")");
        }
    }
}

/*
 * Connects to a hub, subscribes to a queue or a subject, and then receives the hub's "hubpost"
 * commands on that same client connection. The constructors only find the hub's address and port.
 * subscribeForQueue or subscribeForSubject sends "subscribe", then turns the client socket into a
 * server session through a NimSessionListener that has no accept socket. Each incoming hubpost
 * request reaches callbackProxy, which forwards the data to the subscriber method kept in this
 * class's own NimCallback.
 */
package com.brivedex.nimbus;

import java.lang.reflect.Method;

public class NimSubscribe {

    private NimCallback callback=new NimCallback();
    private String sQueueName;
    private NimSessionListener sessionlistener=null;
    private String sName;
    private int iHubPort;
    private String sHubIp;
    static NimLog logger=NimLog.getLogger(NimSubscribe.class.getName());

    /**
     * The hub address and port come from NimVar.
     */
    public NimSubscribe(String name)throws NimException{
        sName=name;
        //get hub ip and port from NimVar
        iHubPort = NimVar.getInstance().getAsInt(NimVar.NIMV_HUBPORT);
        sHubIp = NimVar.getInstance().getAsString(NimVar.NIMV_HUBIP);        
    }
    /**
     * Asks the controller on hostname for its hub with "gethub", and closes that session even if
     * the call fails. A reply without hubip or hubport leaves null and -1.
     */
    public NimSubscribe(String name,String hostname)throws NimException{
        sName=name;
        //get the hub ip from the robot for the given address

        //first prepare a pds to be sent to the robot
        PDS pds=new PDS();
        PDS pdsret=new PDS();
        NimClientSession session  =new NimClientSession(hostname,NimProbeBase.NIMPORT_CONT,"hubcontroller-var");
        try{
            session.sendRcv("gethub",pds,pdsret);
        }
        finally{
            session.close();
        }

        sHubIp = pdsret.getString("hubip",null);
        iHubPort = pdsret.getInt("hubport", -1);
    }
    
    /**
     * With bynimaddress false this works like the two-argument constructor. With true, the
     * controller resolves address + "/hub" through nametoip and the reply's ip and port are used,
     * defaulting to null and -1.
     */
    public NimSubscribe(String name,String address,boolean bynimaddress)throws NimException{
        sName=name;
        if(!bynimaddress){
            //get the hub ip from the robot for the given address
            //first prepare a pds to be sent to the robot
            PDS pds=new PDS();
            PDS pdsret=new PDS();
            NimClientSession session  =new NimClientSession(address,NimProbeBase.NIMPORT_CONT,"hubcontroller-var");
            try{
                session.sendRcv("gethub",pds,pdsret);
            }
            finally{
                session.close();
            }
            sHubIp = pdsret.getString("hubip",null);
            iHubPort = pdsret.getInt("hubport", -1);
        }
        else{
            //given the nimaddress, get the ip and port by making a controller nametoip call.

            PDS pds=new PDS();
            pds.put("name",address+"/hub");
            NimRequest request=new NimRequest("controller", "nametoip", pds);            
            PDS pdsret=request.send();
            
            sHubIp        = pdsret.getString("ip",null);
            iHubPort      = pdsret.getInt("port", -1);
            request.close();
        }
    }

    /**
     * Uses the given hub host and port without contacting anything.
     */
    public NimSubscribe(String name,String hubhostname, int hubport)throws NimException{
        sName=name;
        sHubIp = hubhostname;
        iHubPort = hubport;
    }

    public void subscribeForQueue(String queuename,Object object,String methodname)throws NimException{
        //
        // Attach 
        logger.log(6,"contacting HUB at " + sHubIp + ":" + iHubPort);
        sQueueName=queuename;
        NimClientSession clientsession = new NimClientSession(sHubIp,iHubPort,"hubattach");
        sessionlistener=new NimSessionListener("subscribe");
        logger.log(6,"clientsession = "+clientsession);
        //
        // Prepare command
        PDS pds=new PDS();
        PDS pdsret=new PDS();
        pds.put("attach",sQueueName);
        pds.put("id",sName);
        try{
            // If the hub refuses, the client session is closed and the NimException goes to the
            // caller before any callback is registered.
            clientsession.sendRcv("subscribe",pds,pdsret); 
        }
        catch(NimException ne){
            clientsession.close();
            throw ne;
        }
        //
        callback.add(object,"hubpost",methodname, null);// Register the _real_ callback from subscriber
        sessionlistener.registerCallback(this,"hubpost", "callbackProxy", new String[0]); // Register the proxy method in this class
        //
        // Attach clientsession and listen to handle callback
        sessionlistener.attach(clientsession);
    }

    /**
     * Same steps as subscribeForQueue, but the subscribe request carries subject instead of
     * attach.
     */
    public void subscribeForSubject(String subject, Object object, String methodname)throws NimException{
        //
        // Attach 
        logger.log(6,"contacting HUB at " + sHubIp + ":" + iHubPort);
        NimClientSession clientsession = new NimClientSession(sHubIp, iHubPort,"hubattach");
        sessionlistener=new NimSessionListener("subscribe");
        logger.log(6,"clientsession = "+clientsession);
        //
        // Prepare command
        PDS pds=new PDS();
        PDS pdsret=new PDS();
        pds.put("subject",subject);
        pds.put("id",sName);
        try{
            clientsession.sendRcv("subscribe",pds,pdsret); 
        }
        catch(NimException ne){
            clientsession.close();
            throw ne;
        }
        //
        callback.add(object,"hubpost",methodname, null);// Register the _real_ callback from subscriber
        sessionlistener.registerCallback(this,"hubpost", "callbackProxy", new String[0]); // Register the proxy method in this class
        //
        // Attach clientsession and listen to handle callback
        sessionlistener.attach(clientsession);
    }

    protected void callbackProxy(NimSession session,PDS pdsdata) throws NimException{
        logger.log(6,"pdsdata",pdsdata,true);
        if(pdsdata != null){
            PDS udata = pdsdata.getPDS("udata");
            logger.log(6,"udata",udata);
        }
        String cmd="hubpost";        
        try{
            Method method=callback.getMethod(cmd);
            if(method!=null){
                logger.log(6,"method = "+method);
                Object[] objects=null;
                //
                // Decide if two or one PDS parameter
                if(callback.getNumberOfPdsParameters(cmd)==2){
                    objects=new Object[3];
                    objects[0]=session;
                    objects[1]=pdsdata;
                    if(pdsdata==null){
                        objects[2]=null;
                    }
                    else{
                            objects[2]=pdsdata.getPDS("udata");
                    }
                    
                }
                else{
                    objects=new Object[2];
                    objects[0]=session;
                    if(pdsdata==null){
                        objects[1]=null;
                    }
                    else{
                        objects[1]=pdsdata.getPDS("udata");
                    }
                }
                method.invoke(callback.getObject(cmd),objects);
            }
            else{
                // With no subscriber method registered, the hub gets reply 1 and a retstat
                // message.
                logger.log(1,"No registered hubpost command");
                PDS pds=new PDS();
                pds.put("retstat","No registered hubpost command");
                session.sendReply(1,pds);
            }
        }
        catch(Exception e){
            // Any failure, including an exception thrown inside the subscriber method, is answered
            // with reply 1 and the exception message as retstat.
            logger.log(0,"pdsdata",pdsdata,true);
            e.printStackTrace();
            String reason=e.toString();
            logger.log(1,"Not able to callback for hubpost. Reason is: "+reason);
            PDS pds=new PDS();
            pds.put("retstat",e.getMessage());
            session.sendReply(1,pds);
        }
    }
    
    public boolean isOk(){
        // True only after a subscribe call has created the listener and while its attached server
        // session is still running.
        return sessionlistener!=null && sessionlistener.connectionOk();
    }
    protected NimSessionListener getSessionListener(){
        return sessionlistener;
    }
    /**
     * Closing the listener also closes the attached server session, and dropping the reference
     * makes isOk return false.
     */
    public void close(){
        try{
            if(sessionlistener!=null){
                sessionlistener.close();
            }
        }
        catch(Exception e){}
        sessionlistener=null;
    }
    public String toString(){
        return sName;
    }
}

/*
 * Holds NimSessionListener objects in a synchronized Vector so they can be shut down together.
 */
package com.brivedex.nimbus;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class NimSessionListenerList {

    NimLog logger=NimLog.getLogger(NimSessionListenerList.class.getName());
    private List list=new Vector();
    public NimSessionListenerList() throws NimException{
    }
    public void add(NimSessionListener sessionlistener){
        list.add(sessionlistener);
    }
    public void remove(NimSessionListener sessionlistener){
        if(sessionlistener!=null){
            list.remove(sessionlistener);
        }
    }
    public void close(){
        logger.log(6,"Close NimSessionListenerList");
        Iterator iterator=list.iterator();
        while(iterator.hasNext()){
            NimSessionListener sessionlistener=(NimSessionListener)iterator.next();
            if(sessionlistener!=null){
                sessionlistener.close();
            }
        }
        // close is called on each non-null listener, stopping its accept thread and its sessions;
        // the list is then emptied, so a second close does nothing.
        list.clear();
    }
}

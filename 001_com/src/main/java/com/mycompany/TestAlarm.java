/*
 * Handles a request that builds an alarm from the caller's priority, message, subsystem,
 * suppression id and source, sends it, and replies with a status.
 */
package com.mycompany;

import com.brivedex.nimbus.NimAlarm;
import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimLog;
import com.brivedex.nimbus.NimSession;
import com.brivedex.nimbus.PDS;

public class TestAlarm {

    final static NimLog logger = NimLog.getLogger(TestAlarm.class.getName());

    /**
     * The reply code is 0 in both paths; success gives "stat" 0 with "msg" OK, while a
     * NimException from creating or sending the alarm gives its code and message instead.
     */
    public static void callbackTestAlarm(NimSession session, String message, int pri, String suppression, String subsys, String source) throws NimException {
        logger.log(3, "callbackTestAlarm(" + session + "," + message + "," + pri + "," + suppression + "," + subsys + "," + source + ")");
        PDS pds = new PDS();
        NimAlarm alarm;
        try {
            alarm = new NimAlarm(pri, message, subsys, suppression, source);
            String id;
            // disconnect runs even when send fails.
            try {
                id = alarm.send();
            } finally {
                alarm.disconnect();
            }
            logger.log(3, "Confirmation id = " + id);
            pds.put("stat", 0);
            pds.put("msg", "OK");
            session.sendReply(0, pds);
        } catch (NimException ne) {
            pds.put("stat", ne.getCode());
            pds.put("msg", ne.getMessage());
            session.sendReply(0, pds);
        }
    }
}

/*
 * Runs a probe that registers request callbacks, a hub-post callback and two timers, then hands
 * control to the NimProbe loop. Startup reads the -s, -u and -p options, builds the probe from the
 * full argument array, and on each pass logs in when both user name and password were given. The
 * first timer toggles one alarm through the static alarmId, which the shutdown path also reads to
 * close any alarm still open; the second sends a QoS value of the time between its calls.
 */
package com.mycompany;

import com.brivedex.nimbus.NimAlarm;
import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimHeartbeat;
import com.brivedex.nimbus.NimLog;
import com.brivedex.nimbus.NimProbe;
import com.brivedex.nimbus.NimQoS;
import com.brivedex.nimbus.NimRequest;
import com.brivedex.nimbus.NimSession;
import com.brivedex.nimbus.NimSessionBase;
import com.brivedex.nimbus.NimUserLogin;
import com.brivedex.nimbus.PDS;

public class MyExampleProbe {

    /**
     * Static fields hold the probe identity and the state shared by the timer callbacks and the
     * shutdown path.
     */
    static String myName = "myname";
    static String myVersion = "09.A";
    static String myCompany = "My Company Inc";
    final static NimLog logger = NimLog.getLogger(MyExampleProbe.class);
    static NimProbe probe = null;
    static String alarmId = null;
    static String sUsername = null;
    static String sPassword = null;
    static long lLastTime = 0;

    public static void main(String[] args) {
        try {
            MyExampleProbe exampleprobe = new MyExampleProbe();
            exampleprobe.runUntilStopCommandOrKillOfProcess(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void runUntilStopCommandOrKillOfProcess(String args[]) throws Exception {
        int i;

        // Get command line arguments
        for (i = 0; args != null && i < args.length; i++) {
            if (args[i].equals("-s") && i + 1 < args.length) // Session id
            {
                NimSessionBase.setSid(args[++i]);
            }
            if ((args[i].equals("-u") || args[i].equals("-user") || args[i].equals("-username")) && i + 1 < args.length) // Username
            {
                sUsername = args[++i];
            }
            if ((args[i].equals("-p") || args[i].equals("-password")) && i + 1 < args.length) // Password
            {
                sPassword = args[++i];
            }
        }
        probe = new NimProbe(myName, myVersion, myCompany, args);

        // The body reruns each time doForever returns true, so login and every registration are
        // redone on each pass.
        do {
            // Log in
            if (sUsername != null && sPassword != null) {
                NimUserLogin.login(sUsername, sPassword);
                logger.log(2, "Login as " + sUsername);
            }

            // Start the heartbeat
            new NimHeartbeat(probe, 50L);
            // Register code for the hub_post callback
            probe.registerHubpostCallback(this, "hubpostCallback");
            // Register code for the callback
            probe.registerCallback(this, "example_callback", "exampleCallback", new String[]{"para1", "para2"});
            // Each name list matches, in order, the target method's parameters after the
            // NimSession.
            probe.registerCallback(new TestMethod(), "test_method", "callbackTestMethod", new String[]{"id", "text"});
            probe.registerCallback(new TestMethod(), "test_method_binary", "callbackTestMethodBinary", new String[]{"id", "binary"});
            probe.registerCallback(new HtmlScrapingExample(), "example_htmlscraping",
                    "exampleCallbackHtmlScraping", new String[]{"match", "url"});
            probe.registerCallback(new TestAlarm(), "test_alarm", "callbackTestAlarm",
                    new String[]{"message", "pri", "suppression", "subsys", "source"});
            // Timer callback with a 20000 ms interval
            probe.registerCallbackOnTimer(this, "cbOnTimer1", 20000L, true);
            // Timer callback with a 100000 ms interval
            probe.registerCallbackOnTimer(this, "cbOnTimer2", 100000L, false);
            probe.setSubscribeSubject(myName);
        } while (probe.doForever());
        // Close any active alarm
        closeAlarm(alarmId);
    }

    /**
     * Alternates on each tick: with no open alarm it sends one and keeps its id; otherwise it
     * closes that id and clears it, so an alarm is open on every other tick.
     */
    public void cbOnTimer1() throws NimException {
        // Generate/close alarm message on each callback
        if (alarmId == null) {
            NimAlarm alarm = new NimAlarm(NimAlarm.NIML_WARNING, "I am not feeling well");
            alarm.setSuppressionId("MyExampleProbe");
            // The alarm is closed even if send throws; alarmId then stays null and the next tick
            // tries again.
            try {
                alarmId = alarm.send();
            } finally {
                alarm.close();
            }
            logger.log(2, "cbOnTimer1; Send alarm (\"I am not feeling well\"), id = " + alarmId);
        } else {
            closeAlarm(alarmId);
            alarmId = null;
        }
    }

    /**
     * The first call only records the time; later calls send the gap since the previous call, e.g.
     * calls at 5000 and 105000 give a value of 100000.
     */
    public static void cbOnTimer2() throws NimException {
        if (lLastTime > 0) {
            NimQoS qos = new NimQoS("QOS_EXAMPLE");
            qos.setTarget("Timer stability");
            qos.setValue(System.currentTimeMillis() - lLastTime);
            String id = qos.send();
            logger.log(2, "cbOnTimer2; Got QoS confirmation id = " + id);
        }
        lLastTime = System.currentTimeMillis();
    }

    /**
     * Logs both arguments and always replies 0 with status OK.
     */
    public static void exampleCallback(NimSession session, String para1, int para2)
            throws NimException {
        logger.log(3, "exampleCallback; para1=" + para1 + ", para2=" + para2);

        PDS pds = new PDS();
        pds.put("status", "OK");
        session.sendReply(0, pds);
    }

    /**
     * A null user-data PDS skips the field logging, but the reply with retstat OK is still sent.
     */
    public static void hubpostCallback(NimSession session, PDS pdsuserdata)
            throws NimException {
        logger.log(3, "callback got: ", pdsuserdata);
        if (pdsuserdata != null) {
            logger.log(3, "message = " + pdsuserdata.getString("message", null));
            logger.log(3, "tlf = " + pdsuserdata.getString("tlf", null));
            logger.log(3, "tekst = " + pdsuserdata.getString("tekst", null));
        }
        PDS pds = new PDS();
        pds.put("retstat", "OK");
        session.sendReply(0, pds);
    }

    /**
     * Does nothing for a null id; otherwise sends a close_alarms request to nas naming the alarm,
     * and closes the request even when send fails.
     */
    public void closeAlarm(String id) throws NimException {
        if (id != null) {
            logger.log(2, "Close the alarm " + id);
            PDS pds = new PDS();
            pds.put("nimid", id);
            pds.put("by", "administrator");
            NimRequest request = new NimRequest("nas", "close_alarms");
            request.setPds(pds);
            try {
                request.send();
            } finally {
                request.close();
            }
        }
    }
}

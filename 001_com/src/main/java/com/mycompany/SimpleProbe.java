/*
 * Runs a probe whose only work is a 10000 ms timer that measures the real gap between its own
 * calls. Each tick after the first sends that gap as a QoS value and logs it with a running
 * average kept in static fields.
 */
package com.mycompany;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimLog;
import com.brivedex.nimbus.NimProbe;
import com.brivedex.nimbus.NimQoS;

public class SimpleProbe {

    private static NimLog logger = NimLog.getLogger(SimpleProbe.class);
    private static long lastT = 0;
    private static long sumT = 0;
    private static int cntT = 0;

    public static void main(String[] args) {
        try {
            SimpleProbe simpleprobe = new SimpleProbe();
            simpleprobe.executeUntilStopCommandOrKillOfProcess(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void executeUntilStopCommandOrKillOfProcess(String args[]) throws Exception {
        NimProbe probe = new NimProbe("SimpleProbe", "1.1", "..AS", args);
        // The log level and the timer are set again each time doForever returns true.
        do {
            NimLog.setLogLevel(2);
            probe.registerCallbackOnTimer(this, "cbOnTimer", 10000L, true);
        } while (probe.doForever());
    }

    public static void cbOnTimer() throws NimException {
        long now = System.currentTimeMillis();
        if (lastT != 0) {
            // Example: gaps of 10010 and 9990 give sumT 20000 and cntT 2, so the logged average is
            // 10000, by integer division.
            int deltaT = (int) (now - lastT);
            cntT++;
            sumT += deltaT;
            NimQoS qos = new NimQoS("QOS_EXAMPLE");
            qos.setTarget("Timer stability");
            qos.setValue(deltaT);
            qos.send();
            logger.log(2, "deltaT = " + deltaT + ", averageT = " + sumT / cntT);
        }
        lastT = now;
    }
}

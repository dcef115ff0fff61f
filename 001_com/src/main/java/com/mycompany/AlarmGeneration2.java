/*
 * Sends as many major alarms as the first argument asks for, or one when no argument is given,
 * reusing a single NimAlarm and changing its message and suppression id on every pass.
 */
package com.mycompany;

import com.brivedex.nimbus.NimAlarm;
import com.brivedex.nimbus.NimException;

public class AlarmGeneration2 {

    public static void main(String[] args) throws NimException {
        int i;
        int max = 1;
        NimAlarm alarm = new NimAlarm(NimAlarm.NIML_MAJOR, "Alarm generated from JAVA");
        if (args.length >= 1) {
            // A non-numeric first argument makes parseInt throw NumberFormatException, which main
            // does not catch.
            max = Integer.parseInt(args[0]);
        }
        System.out.println("Sending " + max + " alarms....");
        for (i = 1; i <= max; i++) {
            alarm.setMessage("Alarm " + i + " generated from JAVA");
            alarm.setSubSystem("Java");
            // The loop counter becomes the suppression id, so each pass sends a distinct one, "1",
            // "2" and so on.
            alarm.setSuppressionId("" + i);
            String id = alarm.send();
            System.out.println("Hello World, alarm " + i + " sent nimid: " + id);
        }
    }
}

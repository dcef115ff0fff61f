/*
 * Sends one warning-level alarm and prints the id that send returns, then resends the same alarm
 * object with the NIML_CLEAR level before closing it; any NimException is printed, not thrown.
 */
package com.mycompany;

import com.brivedex.nimbus.NimAlarm;
import com.brivedex.nimbus.NimException;

public class AlarmGeneration {

    public static void main(String[] args) {
        NimAlarm alarm;
        try {
            alarm = new NimAlarm(NimAlarm.NIML_WARNING, "Alarm generated from java", "JAVA", "JAVA", "hw");
            String id = alarm.send();
            System.out.println("Hello World, alarm sent id: " + id);
            alarm.setSeverity(NimAlarm.NIML_CLEAR);
            alarm.send();
            alarm.close();
        } catch (NimException e) {
            System.out.println("Hello world, alarm error: " + e.getMessage());
        }
    }
}

package com.brivedex.nimbus;

import org.apache.log4j.Logger;

/**
 * The <code> NimLog4jHelper</code> hides all the log4j specific stuff here.
 */
public class NimLog4jHelper {


    /**
     * Logs a formatted message through log4j.
     *
     * @param loglevel        the log level
     * @param classname       the calling class name
     * @param formattedmessage the message, already formatted
     * @throws Exception if anything fails
     */
    protected void log(int loglevel, String classname, String formattedmessage) throws Exception {
        // Levels 0 to 3 map to FATAL, ERROR, WARN and INFO. Any other value, including negatives,
        // falls through to DEBUG.
        switch (loglevel) {
            case 0:
                Logger.getLogger(classname).fatal(formattedmessage);
                break;
            case 1:
                Logger.getLogger(classname).error(formattedmessage);
                break;
            case 2:
                Logger.getLogger(classname).warn(formattedmessage);
                break;
            case 3:
                Logger.getLogger(classname).info(formattedmessage);
                break;
            default:        // every higher level goes to DEBUG
                Logger.getLogger(classname).debug(formattedmessage);
        }
    }
}

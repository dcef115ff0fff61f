package com.brivedex.nimbus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's log. There is one logger a class, and one level, file and size for the whole JVM.
 * A line is written when its level is at or below the log level (0 fatal, 1 error, 2 warning,
 * 3 info, 4 and up debug). The plain log goes to the file, or to standard output before a file
 * is set; with log4j on, each line also goes through NimLog4jHelper.
 */
public class NimLog {

    private static final Map loggers = new HashMap();
    private static int iLogLevel = 0;
    private static String sFilename = null;
    private static long lLogSize = 0;
    private static boolean bUseClassName = true;
    private static boolean bLog4j = false;
    private static boolean bStandard = true;
    private static PrintStream out = null;
    private static NimLog4jHelper log4j = null;

    private final String sClassName;

    private NimLog(String classname) {
        sClassName = classname;
    }

    public static synchronized NimLog getLogger(String classname) {
        NimLog logger = (NimLog) loggers.get(classname);
        if (logger == null) {
            logger = new NimLog(classname);
            loggers.put(classname, logger);
        }
        return logger;
    }

    public static NimLog getLogger(Class clazz) {
        return getLogger(clazz.getName());
    }

    public static void setLogLevel(int level) {
        iLogLevel = level;
    }

    /**
     * Sets the log file; lines are appended to it.
     */
    public static synchronized void setFilename(String filename) {
        if (out != null) {
            out.close();
            out = null;
        }
        sFilename = filename;
    }

    /**
     * Sets the size in bytes at which the log file is moved to "name_backup" and started anew.
     */
    public static void setLogSize(long size) {
        lLogSize = size;
    }

    public static void useClassName(boolean use) {
        bUseClassName = use;
    }

    public static void setLog4j(boolean on) {
        bLog4j = on;
    }

    public static void setStandard(boolean on) {
        bStandard = on;
    }

    public void log(int level, String message) {
        if (level <= iLogLevel) {
            write(level, message);
        }
    }

    public void log(int level, String message, PDS pds) {
        if (level <= iLogLevel) {
            write(level, NimUtility.displayPDS(message, pds));
        }
    }

    /**
     * Logs the PDS on one line when oneline is true.
     */
    public void log(int level, String message, PDS pds, boolean oneline) {
        if (level <= iLogLevel) {
            write(level, NimUtility.displayPDS(message, pds, oneline));
        }
    }

    /**
     * Logs the bytes as a hex dump.
     */
    public void log(int level, String message, byte[] bytes) {
        if (level <= iLogLevel) {
            StringBuffer sb = new StringBuffer(message);
            for (int i = 0; bytes != null && i < bytes.length; i++) {
                if (i % 32 == 0) sb.append('\n');
                sb.append(String.format("%02x ", bytes[i] & 0xff));
            }
            write(level, sb.toString());
        }
    }

    /**
     * Logs the bytes as text.
     */
    public void logRaw(int level, String message, byte[] bytes) {
        if (level <= iLogLevel) {
            write(level, message + (bytes == null ? "" : new String(bytes, StandardCharsets.ISO_8859_1)));
        }
    }

    /**
     * Logs whatever the log level.
     */
    public void logAlways(int level, String message) {
        write(level, message);
    }

    private void write(int level, String message) {
        String line = message;
        if (bUseClassName) {
            line = sClassName + ": " + line;
        }
        if (bStandard) {
            synchronized (NimLog.class) {
                PrintStream ps = getStream();
                ps.println(new SimpleDateFormat("MMM dd HH:mm:ss.SSS").format(new Date()) + " [" + level + "] " + line);
                ps.flush();
            }
        }
        if (bLog4j) {
            try {
                if (log4j == null) log4j = new NimLog4jHelper();
                log4j.log(level, sClassName, message);
            } catch (Exception e) {
                bLog4j = false;
            }
        }
    }

    private static PrintStream getStream() {
        if (sFilename == null) {
            return System.out;
        }
        File f = new File(sFilename);
        if (out != null && lLogSize > 0 && f.length() > lLogSize) {
            out.close();
            out = null;
            File backup = new File(sFilename + "_backup");
            backup.delete();
            f.renameTo(backup);
        }
        if (out == null) {
            try {
                out = new PrintStream(new FileOutputStream(f, true), true);
            } catch (Exception e) {
                return System.out;
            }
        }
        return out;
    }
}

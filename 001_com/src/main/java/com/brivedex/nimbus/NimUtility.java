package com.brivedex.nimbus;

/**
 * Small helpers of the SDK.
 */
public class NimUtility {

    public static String displayPDS(PDS pds) {
        return pds == null ? "(null)\n" : pds.toString();
    }

    public static String displayPDS(String title, PDS pds) {
        return title + "\n" + displayPDS(pds);
    }

    /**
     * With oneline true, the entries are separated by ';' on one line.
     */
    public static String displayPDS(String title, PDS pds, boolean oneline) {
        if (!oneline) {
            return displayPDS(title, pds);
        }
        return title + " " + displayPDS(pds).trim().replace('\n', ';');
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}

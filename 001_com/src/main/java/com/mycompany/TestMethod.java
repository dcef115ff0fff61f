/*
 * Two request callbacks echo their arguments back in a PDS reply with code 0.
 */
package com.mycompany;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimLog;
import com.brivedex.nimbus.NimSession;
import com.brivedex.nimbus.PDS;

public class TestMethod {

    final static NimLog logger = NimLog.getLogger(TestMethod.class);

    /**
     * Returns id and text as ret_id and ret_text, plus a fixed string with non-ASCII letters in
     * p3.
     */
    public static void callbackTestMethod(NimSession session, int id, String text) throws NimException {
        logger.log(3, "callbackTestMethod");
        String ts = "abcdefghijklmnopqrstuvwxyzeøå ABCDEFGHIJKLMNOPQRSTUVWXYZÆØÅ 1234567890";
        PDS pds = new PDS();
        pds.put("ret_id", id);
        pds.put("ret_text", text);
        pds.put("p3", ts);
        session.sendReply(0, pds);
    }

    public static void callbackTestMethodBinary(NimSession session, int id, byte[] bytes) throws NimException {
        logger.log(3, "callbackTestMethodBinary");
        PDS pds = new PDS();
        pds.put("ret_id", id);
        // A null byte array leaves out ret_binary, so the reply then carries only ret_id.
        if (bytes != null) {
            pds.put("ret_binary", bytes);
        }
        session.sendReply(0, pds);
    }
}

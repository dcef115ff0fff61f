package com.brivedex.nimbus;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PDSTest {

    private static PDS sample() {
        PDS pds = new PDS();
        pds.put("s", "text \u00e6");
        pds.put("i", 42);
        pds.put("l", 1L << 40);
        pds.put("d", 2.5);
        pds.put("b", new byte[] { 0, 1, 2 });
        PDS inner = new PDS();
        inner.put("x", "y");
        pds.putPDS("p", inner);
        PDS row1 = new PDS();
        row1.put("n", 1);
        PDS row2 = new PDS();
        row2.put("n", 2);
        pds.putTable("t", row1);
        pds.putTable("t", row2);
        return pds;
    }

    private static void check(PDS pds) throws NimException {
        assertEquals("text \u00e6", pds.getString("s"));
        assertEquals(42, pds.getInt("i"));
        assertEquals("42", pds.getString("i"));
        assertEquals(String.valueOf(1L << 40), pds.getString("l"));
        assertEquals("2.5", pds.getString("d"));
        assertArrayEquals(new byte[] { 0, 1, 2 }, pds.getBytes("b"));
        assertEquals("y", pds.getPDS("p").getString("x"));
        PDS[] rows = pds.getTablePDSs("t");
        assertEquals(2, rows.length);
        assertEquals(2, rows[1].getInt("n"));
    }

    @Test
    void wireFormRoundTrip() throws NimException {
        PDS pds = sample();
        int n = pds.nativecountbytes();
        byte[] buf = new byte[n + 5];
        assertEquals(n + 3, pds.makebuffer(buf, 3));
        PDS back = new PDS();
        back.makePDS(buf, 3, n);
        check(back);
        assertEquals(0, new PDS().nativecountbytes());
    }

    @Test
    void nullValueIsLeftOut() throws NimException {
        PDS pds = new PDS();
        pds.put("id", (String) null);
        pds.put("type", 1);
        PDS back = new PDS(pds.getPDSAsBytes());
        assertFalse(back.containsKey("id"));
        assertEquals(1, back.getInt("type"));
    }

    @Test
    void missingKeysAndDefaults() {
        PDS pds = new PDS();
        pds.put("status", "13");
        NimException e = assertThrows(NimException.class, () -> pds.getString("nope"));
        assertEquals(4, e.getCode());
        assertEquals(13, pds.getInt("status", 0));
        assertEquals("d", pds.getString("nope", "d"));
        assertNull(pds.getStringIfExists("nope"));
        assertNull(pds.getTablePDSsIfPresent("nope"));
        pds.put("bad", "x");
        assertThrows(NimException.class, () -> pds.getInt("bad"));
    }

    @Test
    void malformedBufferIsRefused() {
        byte[] buf = { 'k', 0, 's', 0, 0, 0, 50, 'a' };
        assertThrows(NimException.class, () -> new PDS(buf));
    }
}

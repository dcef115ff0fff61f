package com.brivedex.nimbus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NimConfigTest {

    @TempDir
    Path dir;

    @Test
    void readsNestedSectionsAndSetsValues() throws Exception {
        File f = dir.resolve("probe.cfg").toFile();
        Files.writeString(f.toPath(), "<setup>\n   loglevel = 3\n   logfile = p.log\n</setup>\n"
                + "<messages>\n   <m1>\n      text = a = b\n   </m1>\n</messages>\n");
        NimConfig cfg = new NimConfig(f.getPath());
        assertEquals(3, cfg.getValueAsInt(new String[] { "nosuch", "setup" }, "loglevel", 0));
        assertEquals("p.log", cfg.getValueAsString("setup", "logfile", "x"));
        assertEquals("a = b", cfg.getValueAsString("/messages/m1", "text"));
        assertArrayEquals(new String[] { "m1" }, cfg.getSectionList("messages"));
        assertNull(cfg.getKeyList("nosuch"));

        cfg.setValue("messages/m2/deep", "k", "v");
        assertEquals("v", cfg.getValueAsString("messages/m2/deep", "k"));
        assertTrue(cfg.getValueAsBoolean(new String[] { "x" }, "missing", true));
    }

    @Test
    void parseErrors() throws Exception {
        File f = dir.resolve("bad.cfg").toFile();
        Files.writeString(f.toPath(), "<setup>\n   novalue\n</setup>\n");
        NimException e = assertThrows(NimException.class, () -> new NimConfig(f.getPath()));
        assertEquals(90, e.getCode());
        Files.writeString(f.toPath(), "<setup>\n   delete\n</setup>\n");
        NimCfx cfx = new NimCfx();
        cfx.setFilename(f.getPath());
        assertArrayEquals(new String[0], cfx.getKeyList("setup"));
        assertThrows(NimException.class, () -> new NimConfig(dir.resolve("none.cfg").toString()));
    }
}

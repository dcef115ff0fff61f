package com.brivedex.nimbus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NimLogTest {

    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        NimLog.setFilename(null);
        NimLog.setLogSize(0);
        NimLog.setLogLevel(0);
    }

    @Test
    void levelFileAndSize() throws Exception {
        File f = dir.resolve("probe.log").toFile();
        NimLog log = NimLog.getLogger(NimLogTest.class);
        assertSame(log, NimLog.getLogger(NimLogTest.class.getName()));
        NimLog.setFilename(f.getPath());
        NimLog.setLogLevel(2);
        log.log(3, "too detailed");
        log.log(2, "warning");
        log.logAlways(5, "always");
        String text = Files.readString(f.toPath());
        assertFalse(text.contains("too detailed"));
        assertTrue(text.contains(NimLogTest.class.getName() + ": warning"));
        assertTrue(text.contains("always"));

        NimLog.setLogSize(10);
        log.log(1, "past the size");
        log.log(1, "new file");
        assertTrue(new File(f.getPath() + "_backup").exists());
        assertTrue(Files.readString(f.toPath()).contains("new file"));
    }
}

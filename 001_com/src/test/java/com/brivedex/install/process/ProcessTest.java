/*
 * Tests the installer's Process wrapper, which runs a command and exposes standard output and
 * error as line readers plus waitFor and exitValue. Also tests that RunNms.execute drains both
 * streams, so a child that writes more than a pipe buffer holds to each does not block.
 */
package com.brivedex.install.process;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessTest {
    @TempDir
    Path dir;

    @Test
    void runsItsCommandAndGivesOutputAndExitCode() throws Exception {
        // printf turns the escaped \n into a newline, so output gives two lines and then null at
        // end of stream.
        Process p = new Process("printf one\\ntwo");
        assertEquals("one", p.output().readLine());
        assertEquals("two", p.output().readLine());
        assertNull(p.output().readLine());
        p.waitFor();
        assertEquals(0, p.exitValue());

        // A missing directory makes ls write to standard error and exit non-zero.
        Process failing = new Process("ls /no/such/dir");
        assertNotNull(failing.error().readLine());
        failing.waitFor();
        assertNotEquals(0, failing.exitValue());
    }

    @Test
    void runNmsReadsLongOutputOfBothStreams() throws Exception {
        // more than a pipe holds on standard err, then on standard out
        Path script = dir.resolve("flood.sh");
        // The done file is written only after both floods, so its existence proves the script ran
        // to its end instead of stalling on a full pipe.
        Files.writeString(script, "seq 1 100000 >&2\nseq 1 100000\ntouch " + dir.resolve("done") + "\n");
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> RunNms.execute("linux", "sh " + script));
        assertTrue(Files.exists(dir.resolve("done")));
    }
}

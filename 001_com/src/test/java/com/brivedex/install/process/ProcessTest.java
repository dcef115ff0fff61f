package com.brivedex.install.process;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ProcessTest {

    @Test
    void runsItsCommandAndGivesOutputAndExitCode() throws Exception {
        Process p = new Process("printf one\\ntwo");
        assertEquals("one", p.output().readLine());
        assertEquals("two", p.output().readLine());
        assertNull(p.output().readLine());
        p.waitFor();
        assertEquals(0, p.exitValue());

        Process failing = new Process("ls /no/such/dir");
        assertNotNull(failing.error().readLine());
        failing.waitFor();
        assertNotEquals(0, failing.exitValue());
    }
}

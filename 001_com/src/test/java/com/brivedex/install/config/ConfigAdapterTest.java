/*
 * Checks ConfigAdapter's handling of the bracketed .cfg format. A .cfx file or a string is merged
 * into a .cfg using section operations: insert by default, plus overwrite, delete and clear. Other
 * tests read and set values by slash path, round-trip a configuration through XML and bind it to
 * the JAXB class Setup. Each test writes its input into the JUnit temp dir and compares the whole
 * rewritten file, which also pins four-space indentation and section order. NimNode's attribute
 * operations and subtractPath are tested directly.
 */
package com.brivedex.install.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigAdapterTest {
    @TempDir
    Path dir;

    /**
     * Returns the path as a string because the ConfigAdapter methods used here take string paths.
     */
    String write(String name, String text) throws Exception {
        Path p = dir.resolve(name);
        Files.writeString(p, text);
        return p.toString();
    }

    @Test
    void cfxMergedValueSetXmlAndJaxb() throws Exception {
        String cfg = write("p.cfg", "<setup>\n   loglevel = 1\n   logfile = p.log\n   old = x\n</setup>\n"
                + "<hosts>\n   a = 1\n</hosts>\n<queue>\n   q = 1\n   r = 2\n</queue>\n");
        String cfx = write("p.cfx", "<setup> overwrite\n   loglevel = 3\n   new = y\n</setup>\n"
                + "<setup> delete\n   old =\n</setup>\n<hosts> clear\n</hosts>\n"
                + "<queue> clear\n   s = 3\n</queue>\n<extra>\n   <deep>\n      k = v\n   </deep>\n</extra>\n");
        ConfigAdapter.updateFileUsingFile(cfx, cfg);
        // Expected result: overwrite sets loglevel to 3 and adds new, delete drops old, clear with
        // no keys removes hosts entirely, clear with keys replaces q and r by s, and the nested
        // extra section is appended after the existing ones.
        assertEquals("<setup>\n    loglevel = 3\n    logfile = p.log\n    new = y\n</setup>\n"
                + "<queue>\n    s = 3\n</queue>\n<extra>\n    <deep>\n        k = v\n    </deep>\n</extra>\n",
                Files.readString(Path.of(cfg)));

        // Paths start with configuration because the parsed tree has a root of that name above the
        // file's sections; a missing section gives an empty string, not null.
        assertEquals("v", ConfigAdapter.getAttributeValue(cfg, "configuration/extra/deep", "k"));
        assertEquals("", ConfigAdapter.getAttributeValue(cfg, "configuration/extra/none", "k"));
        // setAttributeValue takes the path without the configuration root and creates the missing
        // subsection more under setup.
        ConfigAdapter.setAttributeValue(cfg, "setup/more", "m", "1");
        assertEquals("1", ConfigAdapter.getAttributeValue(cfg, "configuration/setup/more", "m"));

        ConfigAdapter a = new ConfigAdapter(cfg);
        ConfigAdapter back = new ConfigAdapter();
        // Converting to XML and loading that XML must give back exactly the same .cfg text.
        back.loadXMLConfiguration(a.getXMLString(false));
        assertEquals(a.getNimConfiguration(), back.getNimConfiguration());

        // The JAXB binding maps the configuration root to Setup, so merged values are read as
        // typed fields. Saving writes only the fields Setup declares, which is why new, more and
        // extra are absent from out.cfg.
        Setup s = (Setup) ConfigAdapter.getFromConfigFile(cfg, Setup.class);
        assertEquals(3, s.setup.loglevel);
        assertEquals("p.log", s.setup.logfile);
        s.setup.loglevel = 5;
        File out = dir.resolve("out.cfg").toFile();
        new ConfigAdapter().saveObjectAsConfig(s, out);
        assertEquals("<setup>\n    loglevel = 5\n    logfile = p.log\n</setup>\n", Files.readString(out.toPath()));
    }

    @Test
    void loadsEachSectionOnceAndReportsFailedSave() throws Exception {
        // XML text content becomes the key xml:text in .cfg form. Opening /dev/full succeeds and
        // only the write fails, so saveAsConfig must pass on the IOException; this part relies on
        // a Linux device file.
        ConfigAdapter x = new ConfigAdapter();
        x.loadXMLConfiguration("<configuration><properties><p><value>v</value></p></properties></configuration>");
        assertEquals("<properties>\n    <p>\n        <value>\n            xml:text = v\n        </value>\n    </p>\n</properties>\n",
                x.getNimConfiguration());
        String cfg = write("t.cfg", "<a>\n   k = 1\n</a>\n");
        assertEquals("<a>\n    k = 1\n</a>\n", new ConfigAdapter(cfg, new java.util.HashMap<String, String>()).getNimConfiguration());
        // /dev/full takes the open and refuses the flush
        assertThrows(java.io.IOException.class, () -> x.saveAsConfig(new File("/dev/full")));
    }

    @Test
    void parserRules() throws Exception {
        // Carriage returns and tabs count as whitespace, only the first = splits key from value (k
        // holds a = b), and an empty nested section is kept. A line without = or a closing tag
        // that does not match the open one must throw.
        ConfigAdapter a = new ConfigAdapter();
        a.loadNimConfiguration("<s> overwrite\r\n\tk = a = b\n   <t>\n   </t>\n</s>\n");
        NimNode s = a.getNimNode().getFirstNode("configuration/s");
        assertEquals(NimNode.Operation.overwrite, s.getOperation());
        assertEquals("a = b", s.getAttributes().get("k"));
        assertNotNull(a.getNimNode().getFirstNode("configuration/s/t"));
        assertThrows(Exception.class, () -> new ConfigAdapter().loadNimConfiguration("<s>\n   novalue\n</s>\n"));
        assertThrows(Exception.class, () -> new ConfigAdapter().loadNimConfiguration("<s>\n   k = 1\n</t>\n"));
    }

    @Test
    void mergeOperations() throws Exception {
        String cfg = write("m.cfg", "<a>\n   k = 1\n   <b>\n      x = 1\n   </b>\n</a>\n");
        // insert keeps existing values, adds missing keys and sections
        ConfigAdapter.updateFileUsingString("<a>\n   k = 2\n   j = 2\n   <c>\n      y = 1\n   </c>\n</a>\n", cfg);
        assertEquals("<a>\n    k = 1\n    j = 2\n    <b>\n        x = 1\n    </b>\n    <c>\n        y = 1\n    </c>\n</a>\n",
                Files.readString(Path.of(cfg)));
        // clear without keys removes the section; clear with keys replaces them; delete drops keys
        ConfigAdapter.updateFileUsingString("<a>\n   <b> clear\n   </b>\n   <c> clear\n      z = 1\n   </c>\n</a>\n"
                + "<a> delete\n   j =\n</a>\n", cfg);
        assertEquals("<a>\n    k = 1\n    <c>\n        z = 1\n    </c>\n</a>\n", Files.readString(Path.of(cfg)));
        // clear of a missing section creates nothing
        ConfigAdapter.updateFileUsingString("<none> clear\n</none>\n", cfg);
        assertFalse(Files.readString(Path.of(cfg)).contains("none"));

        // On a bare node, overwriteAttributes changes only keys already present (new is not added)
        // and insertAttributes adds only missing keys: k=1 becomes 2, then stays 2 while i=4 is
        // added.
        NimNode n = new NimNode(null, "r");
        n.addAttribute("k", "1");
        n.overwriteAttributes(java.util.Map.of("k", "2", "new", "3"));
        n.insertAttributes(java.util.Map.of("k", "9", "i", "4"));
        assertEquals(java.util.Map.of("k", "2", "i", "4"), n.getAttributes());
        // subtractPath returns what follows the first path in the second, so a/b taken from
        // a/b/c/d leaves c and d; when the first is not a prefix the result is empty.
        assertArrayEquals(new String[] { "c", "d" }, NimNode.subtractPath("a/b", "a/b/c/d"));
        assertArrayEquals(new String[0], NimNode.subtractPath("x/b", "a/b/c"));
    }
}

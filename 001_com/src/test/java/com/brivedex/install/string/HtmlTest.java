/*
 * Checks Html's rewriting of PARAM lines in an applet page: the url parameter is matched
 * case-insensitively and its line rewritten, and ServerTag lines are inserted. The exact expected
 * lines pin where insertions go and that the parameter whose value is url stays unchanged. A
 * missing file must be left uncreated.
 */
package com.brivedex.install.string;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlTest {
    @TempDir
    Path dir;

    @Test
    void parameterRewrite() throws Exception {
        Path f = dir.resolve("start.htm");
        Files.writeString(f, "<OBJECT>\n  <param name=\"url\" value=\"http://old/\">\n  <PARAM NAME=\"Password\" VALUE=\"\">\n"
                + "  <PARAM NAME=\"Other\" VALUE=\"url\">\n</OBJECT>\n");
        Html.replaceURLInFile(f.toString(), "http://host:8008/cab/ac.htm");
        Html.insertServerTagInFile(f.toString(), "/d/h/r/hub", "127.0.0.1");
        // The rewritten url line is indented with a tab and uses Url and VALUE casing; the
        // ServerTag value joins the hub address and the IP with a bar.
        assertEquals(List.of("<OBJECT>", "\t<PARAM NAME=\"Url\" VALUE=\"http://host:8008/cab/ac.htm\">",
                "<PARAM NAME=\"ServerTag\" VALUE=\"/d/h/r/hub|127.0.0.1\">", "  <PARAM NAME=\"Password\" VALUE=\"\">",
                "<PARAM NAME=\"ServerTag\" VALUE=\"/d/h/r/hub|127.0.0.1\">", "  <PARAM NAME=\"Other\" VALUE=\"url\">", "</OBJECT>"),
                Files.readAllLines(f));
        Html.replaceURLInFile(dir.resolve("missing.htm").toString(), "x");
        assertFalse(Files.exists(dir.resolve("missing.htm")));
    }
}

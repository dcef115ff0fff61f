/*
 * Tests SQL script handling without a database. split writes text to a temp file and returns the
 * statements Util.readFileSplit cuts from it. The Oracle test feeds those pieces to
 * DbUtils.execute on a dynamic Proxy Statement that records each SQL string and returns false, so
 * only the text sent is checked. getURL cases pin the JDBC URL built for each driver type.
 */
package com.brivedex.install.db;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbRulesTest {
    @TempDir
    Path dir;

    List<String> split(String text, String delim) throws Exception {
        Path f = dir.resolve("s.sql");
        Files.writeString(f, text);
        return Util.readFileSplit(f.toString(), delim);
    }

    @Test
    void scriptSplitter() throws Exception {
        // Comments are dropped except the -- comment inside the CREATE TABLE, and each line gets
        // one leading space. DELIMITER $$ switches the separator so the procedure body keeps its
        // inner semicolon, an inline block comment leaves its spaces, and a final statement with
        // no terminator is still returned.
        assertEquals(List.of(" CREATE TABLE t (\n id INT -- key\n )\n", " DROP PROCEDURE IF EXISTS p\n",
                " CREATE PROCEDURE p()\n BEGIN\n SELECT 1;\n END \n", " INSERT   INTO t VALUES (1)\n", " SELECT 2\n"),
                split("-- a comment\n/* a block\n   comment */\nCREATE TABLE t (\n  id INT -- key\n);\n\n"
                        + "DROP PROCEDURE IF EXISTS p;\nDELIMITER $$\nCREATE PROCEDURE p()\nBEGIN\n  SELECT 1;\nEND $$\n"
                        + "DELIMITER ;\nINSERT /* inline */ INTO t VALUES (1);\nSELECT 2", ";"));
        // The delimiter GO splits both on its own line and in the middle of a line, so b GO c
        // gives b and c.
        assertEquals(List.of(" a\n", " b\n", "c"), split("a\nGO\nb GO c", "GO"));
        // An empty file and a missing file both give an empty list rather than an exception.
        assertEquals(List.of(), split("", ";"));
        assertEquals(List.of(), Util.readFileSplit(dir.resolve("none.sql").toString(), ";"));
    }

    @Test
    void oracleBlockKeepsItsSemicolonAndLastValueIsTheSequence() throws Exception {
        List<String> sent = new ArrayList<>();
        // The proxy treats every call as an execute with the SQL in args[0], which holds for the
        // calls DbUtils.execute makes here.
        Statement st = (Statement) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Statement.class }, (proxy, m, args) -> { sent.add((String) args[0]); return false; });
        DbUtils u = new DbUtils("db", 1521, "u", "p", "oracle", "x", false, "orcl");
        // For Oracle, a PL/SQL block keeps its END; while a plain statement loses its trailing
        // semicolon before it is sent.
        for (String cmd : split("BEGIN\n  NULL;\nEND;\n/\ngrant select on dba_data_files to u;\n/\n", "/")) u.execute(st, cmd);
        assertEquals(List.of("BEGIN\n NULL;\n END;", "grant select on dba_data_files to u"), sent);
        // trim because getLastValue may pad the expression with spaces.
        assertEquals("seq.CURRVAL", DbCmd.getLastValue(DbCmd.DBType.ORACLE, "seq").trim());
    }

    @Test
    void urlPerDatabaseType() {
        // SQL Server gets IntegratedSecurity=true only when the flag is set, MySQL with an empty
        // database name falls back to the mysql schema, and Oracle uses the thin host:port:SID
        // form.
        assertEquals("jdbc:jtds:sqlserver://db:1433", DbUtils.getURL("jtds:sqlserver", "db", 1433, "u", "p", false, "x"));
        assertEquals("jdbc:jtds:sqlserver://db:1433;IntegratedSecurity=true",
                DbUtils.getURL("jtds:sqlserver", "db", 1433, "u", "p", true, "x"));
        assertEquals("jdbc:mysql://db:3306/nms", DbUtils.getURL("mysql", "db", 3306, "u", "p", false, "nms"));
        assertEquals("jdbc:mysql://db:3306/mysql", DbUtils.getURL("mysql", "db", 3306, "u", "p", false, ""));
        assertEquals("jdbc:oracle:thin:@db:1521:orcl", DbUtils.getURL("oracle", "db", 1521, "u", "p", false, "orcl"));
    }
}

/*
 * Runs installer custom-code actions end to end against a local MariaDB and a BusStandIn started
 * once for the class. Tests check three kinds of result: the database, what the bus recorded
 * (jobs, installs, restarts, users, probe config) and the files written into a temporary install
 * folder. startBus points NimProbeBase.NIMPORT_CONT at the bus's controller port, and stop
 * restores it and drops the per-process test database. Each test builds its variables with vars,
 * which copies the example install tree into the JUnit temp dir. It then runs actions through
 * install, which returns the Runner so variables the action set can be read back.
 */
package com.brivedex.install;

import static org.junit.jupiter.api.Assertions.*;

import com.brivedex.install.db.DbCmd;
import com.brivedex.install.db.DbConnection;
import com.brivedex.install.db.DbUtils;
import com.brivedex.install.db.SLMCmds;
import com.brivedex.install.probe.NimBusAddress;
import com.brivedex.install.probe.ProbeControl;
import com.brivedex.install.security.Security;
import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimProbeBase;
import com.brivedex.nimbus.NimRequest;
import com.brivedex.nimbus.PDS;
import com.zerog.ia.api.pub.CustomCodeAction;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.FileReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.bus.BusStandIn;
import standin.installer.Runner;

/**
 * Each installer action run as the installer would, on a copy of the example install folder, with
 * MariaDB (.ci/mariadb.sh) and the bus stand-in.
 */
@Timeout(120)
class InstallActionsTest {
    /**
     * Shared by every test, so its recorded maps and lists accumulate across tests; job counts are
     * therefore compared as deltas from a baseline taken inside the test, not as absolute numbers.
     */
    static BusStandIn bus;
    /**
     * Holds the controller port that NimProbeBase had before startBus, so stop can put the static
     * back for any later test class in the same JVM.
     */
    static int savedPort;
    /**
     * Made unique per JVM by the process id (pid 4242 gives nms_t4242), so runs on one server use
     * separate schemas; it is concatenated into SQL text unquoted, which works because it holds
     * only letters, an underscore and digits.
     */
    static String db = "nms_t" + ProcessHandle.current().pid();
    @TempDir
    Path dir;

    /**
     * All three ports come from freePort. The controller port must also be written into
     * NimProbeBase.NIMPORT_CONT before any request, because the installer code reaches the
     * controller through that static field, not through these properties.
     */
    @BeforeAll
    static void startBus() throws Exception {
        Properties p = new Properties();
        p.setProperty("NIM_CONTROLLER_PORT", "" + freePort());
        p.setProperty("NIM_SPOOLER_PORT", "" + freePort());
        p.setProperty("bus.hubport", "" + freePort());
        savedPort = NimProbeBase.NIMPORT_CONT;
        NimProbeBase.NIMPORT_CONT = Integer.parseInt(p.getProperty("NIM_CONTROLLER_PORT"));
        bus = new BusStandIn(p);
        bus.start();
    }

    @AfterAll
    static void stop() throws Exception {
        bus.stop();
        NimProbeBase.NIMPORT_CONT = savedPort;
        sql("DROP DATABASE IF EXISTS " + db);
    }

    /**
     * Binding port 0 lets the operating system pick an unused port; the socket is closed on
     * return, so the port is released for BusStandIn to bind.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Opens a new root connection on the server's mysql schema per call and binds each param as a
     * string in order (params[0] to the first ?). It returns the first column of the first row, or
     * null when the statement gives no result set (DDL) or no rows, so counts are compared as
     * strings such as "6".
     */
    static String sql(String query, String... params) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/mysql", "root", "nimbus");
             PreparedStatement st = c.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) st.setString(i + 1, params[i]);
            if (!st.execute()) return null;
            ResultSet rs = st.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The example variables, pointed at a copy of the example install folder. */
    Properties vars() throws Exception {
        // Resolved against the working directory, so the tests expect to run from the module
        // directory with the stubs tree beside it.
        Path src = Path.of("../stubs/installer/example/install");
        try (Stream<Path> s = Files.walk(src)) {
            // Files.walk yields a directory before its contents, so createDirectories for a parent
            // always runs before a file under it is copied; relativize maps
            // install/bin/inst_init.sh to bin/inst_init.sh under dir.
            for (Path f : s.collect(Collectors.toList())) {
                Path to = dir.resolve(src.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
            }
        }
        // Files.copy without COPY_ATTRIBUTES need not keep permissions, and StartUnInstall runs
        // this script, so the execute bit is set explicitly.
        dir.resolve("bin/inst_init.sh").toFile().setExecutable(true);
        Properties p = new Properties();
        p.load(new FileReader("../stubs/installer/example/example.properties"));
        // Overriding the install dir and database name makes every action write only into the temp
        // copy and the per-process schema.
        p.setProperty("$USER_INSTALL_DIR$", dir.toString());
        p.setProperty("$DATABASE_NAME_1$", db);
        return p;
    }

    /**
     * Each call starts a new Runner from p, so variables an action sets are read from the returned
     * Runner, and the same p can start the next action.
     */
    static Runner install(CustomCodeAction a, Properties p) throws Exception {
        Runner host = new Runner(p);
        a.install(host);
        return host;
    }

    String read(String file) throws Exception {
        return Files.readString(dir.resolve(file));
    }

    /**
     * The database is dropped first, so NmsDbTest must report $DB_CREATED$ false; after
     * NmsDbCreator the schema shows in information_schema and NmsDbTest reports true. A wrong
     * $DATABASE_PASSWORD$ must make NmsDbCreator report false rather than throw.
     */
    @Test
    void dbCreatorAndDbTest() throws Exception {
        Properties p = vars();
        sql("DROP DATABASE IF EXISTS " + db);
        assertEquals("false", install(new NmsDbTest(), p).getVariable("$DB_CREATED$"));
        assertEquals("true", install(new NmsDbCreator(), p).getVariable("$DB_CREATED$"));
        assertEquals(db, sql("SELECT schema_name FROM information_schema.schemata WHERE schema_name = ?", db));
        assertEquals("true", install(new NmsDbTest(), p).getVariable("$DB_CREATED$"));
        p.setProperty("$DATABASE_PASSWORD$", "wrong");
        assertEquals("false", install(new NmsDbCreator(), p).getVariable("$DB_CREATED$"));
    }

    @Test
    void umpAndUrConfigurers() throws Exception {
        Properties p = vars();
        sql("DROP DATABASE IF EXISTS " + db);
        install(new NmsDbCreator(), p);
        // Baseline taken after NmsDbCreator, so the +17 counts only UMPConfigurer's jobs; the +19
        // after both uninstalls means they add two jobs between them.
        int jobs = bus.jobs.size();
        install(new UMPConfigurer(), p);
        String count = "SELECT COUNT(*) FROM information_schema.";
        // UMPConfigurer's scripts must leave exactly 6 tables, 1 routine and 1 trigger in the
        // schema.
        assertEquals("6", sql(count + "tables WHERE table_schema = ?", db));
        assertEquals("1", sql(count + "routines WHERE routine_schema = ?", db));
        assertEquals("1", sql(count + "triggers WHERE trigger_schema = ?", db));
        assertEquals(jobs + 17, bus.jobs.size());
        assertTrue(bus.installed.containsKey("ump_reports") && bus.installed.containsKey("wasp"));
        assertTrue(read("nas/nas.cfg").contains("nis_bridge = yes"));
        assertTrue(bus.restarts.get("distsrv") > 0 && bus.restarts.get("wasp") > 0);

        // the licence issuer refuses: UR's scripts run, its packages are not sent
        install(new URConfigurer(), p);
        // SDP_JOBS in the schema shows UR's scripts ran, while the unchanged job count shows that
        // none of its packages reached the bus.
        assertEquals("SDP_JOBS", sql("SELECT table_name FROM information_schema.tables WHERE table_name = 'SDP_JOBS' AND table_schema = ?", db));
        assertEquals(jobs + 17, bus.jobs.size());

        // Each uninstall gets its own new Runner from the same variables; wasp_ur_delete appearing
        // in installed shows what URConfigurer's uninstall deploys.
        new UMPConfigurer().uninstall(new Runner(p));
        new URConfigurer().uninstall(new Runner(p));
        assertEquals(jobs + 19, bus.jobs.size());
        assertTrue(bus.installed.containsKey("wasp_ur_delete"));
    }

    @Test
    void discoveryScriptKeepsTheDomainSeparatorAndClosesItsStatements() throws Exception {
        sql("CREATE DATABASE IF NOT EXISTS " + db);
        sql("CREATE TABLE IF NOT EXISTS " + db + ".CM_WMI_AUTHENTICATION (created TIMESTAMP, description VARCHAR(64), user_name VARCHAR(64), password VARCHAR(64))");
        // The script lands at SLM/DISCOVERY-create.sql under dir, the same path runFile reads
        // below.
        SLMCmds.createDiscoveryScript(dir + "/", "robot", "", "127.0.0.0/24", "", "DOM", "user", "pw", "", "", DbCmd.DBType.MYSQL);
        List<Statement> made = new ArrayList<>();
        DbConnection c = new DbConnection("127.0.0.1", 3306, "mysql", "com.mysql.cj.jdbc.Driver", "", false, "root", "nimbus", 5, db);
        // Replacing c.utils with an anonymous subclass records each Statement the connection
        // obtains without changing what gets executed.
        c.utils = new DbUtils("127.0.0.1", 3306, "root", "nimbus", "mysql", "com.mysql.cj.jdbc.Driver", false, db) {
            @Override
            public Statement getStatement() throws SQLException {
                Statement st = super.getStatement();
                made.add(st);
                return st;
            }
        };
        assertTrue(c.getConnection());
        DbCmd.runFile(c, dir + "/SLM/DISCOVERY-create.sql", ";");
        assertEquals("DOM\\user", sql("SELECT user_name FROM " + db + ".CM_WMI_AUTHENTICATION"));
        // More than five statements shows the script was split and run piece by piece, so the
        // closed check covers many separate statements.
        assertTrue(made.size() > 5);
        for (Statement st : made) assertTrue(st.isClosed());
        c.close();
    }

    /**
     * The example variables carry no licence, so NmsConfigurer edits installed.pkg, distsrv.cfg
     * and hub.cfg, then logs that "lic" is null and writes no licence into hub.cfg.
     */
    @Test
    void nmsConfigurerStopsAtTheLicenceStep() throws Exception {
        install(new NmsConfigurer(), vars());
        assertTrue(read("robot/pkg/inst/installed.pkg").contains("update = distsrv"));
        String dist = read("probes/service/distsrv/distsrv.cfg");
        assertTrue(dist.contains("package_name = java_jre") && dist.contains("robot = /domain/hub/robot"));
        // distsrv.cfx: old_key deleted, archive inserted, forwarding cleared, then loglevel 5
        assertTrue(dist.contains("archive = archive") && dist.contains("loglevel = 5"));
        assertFalse(dist.contains("old_key") || dist.contains("forwarding"));
        assertTrue(read("hub/hub.cfg").contains("<data_engine>"));
        assertFalse(read("hub/hub.cfg").contains("license"));
        assertTrue(read("nms_install.log").contains("\"lic\" is null"));
    }

    /**
     * prop.os.name and prop.os.arch choose the package platform: a Windows name with arch x86 must
     * give win32 sections in installed.pkg and no win64 anywhere.
     */
    @Test
    void nmsConfigurerOn32BitWindowsTakesWin32() throws Exception {
        Properties p = vars();
        p.setProperty("prop.os.name", "Windows 7");
        p.setProperty("prop.os.arch", "x86");
        install(new NmsConfigurer(), p);
        assertTrue(read("robot/pkg/inst/installed.pkg").contains("<win32>"));
        assertFalse(read("robot/pkg/inst/installed.pkg").contains("win64"));
    }

    /**
     * With a Linux os name the .sh script is the one run; the log in the temp copy must then hold
     * exactly the script name and the argument remove.
     */
    @Test
    void startUnInstallRunsInstInitRemove() throws Exception {
        Properties p = vars();
        p.setProperty("prop.os.name", "Linux");
        new StartUnInstall().uninstall(new Runner(p));
        assertEquals("inst_init.sh remove", read("inst_init.log").trim());
    }

    /**
     * Sends probe_list to the robot's controller and closes the request in finally even when send
     * throws, so no controller connection stays open between assertions.
     */
    static PDS probeList(NimBusAddress a) throws Exception {
        NimRequest r = new NimRequest(a.getControllerAddress(), "probe_list");
        try {
            return r.send();
        } finally {
            r.close();
        }
    }

    /** Connections the bus stand-in serves on its controller port, one thread each. */
    static Set<Thread> busConnections() {
        // BusStandIn names the thread serving each controller connection bus-<port>, so this
        // snapshot shows which connections are still being served.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("bus-" + NimProbeBase.NIMPORT_CONT)).collect(Collectors.toSet());
    }

    /**
     * Security.initialize must return a non-empty sid and leave the user and a signature on the
     * bus, and a wrong password must fail with code 13. ProbeControl's activate and deactivate are
     * checked through the active flag in probe_list, and setConfigurationValue through probeConfig
     * keyed section/key.
     */
    @Test
    void securityAndProbeControlThroughTheBus() throws Exception {
        NimBusAddress nas = new NimBusAddress("domain", "hub", "robot", "nas");
        String sid = Security.initialize("127.0.0.1", "administrator", "nimbus");
        assertFalse(sid.isEmpty());
        assertTrue(bus.hubUsers.containsKey("administrator") && bus.hubSetup.containsKey("signature"));
        assertFalse(Security.loginWithAddr("administrator", "nimbus", nas.getRobotAddress()).isEmpty());
        NimException e = assertThrows(NimException.class, () -> Security.login("administrator", "wrong", "127.0.0.1"));
        assertEquals(13, e.getCode());

        ProbeControl pc = new ProbeControl("nas", nas);
        pc.deActivate();
        assertEquals(0, probeList(nas).getPDS("nas").getInt("active"));
        pc.activate();
        assertEquals(1, probeList(nas).getPDS("nas").getInt("active"));
        ProbeControl.setConfigurationValue("127.0.0.1", "nas", "setup", "loglevel", "2", sid);
        assertEquals("2", bus.probeConfig.get("nas").get("setup/loglevel"));
        // Snapshot taken before the failing call, so the threads that call opens can be isolated
        // by set difference.
        Set<Thread> before = busConnections();
        assertThrows(NimException.class, () -> ProbeControl.setConfigurationValue("127.0.0.1", "nosuch", "s", "k", "v", sid));
        // the refused request's connection is closed too
        Set<Thread> opened = busConnections();
        opened.removeAll(before);
        // Polls up to 50 times at 100 ms, about 5 s, because the serving thread ends only after it
        // sees the client side close.
        for (int i = 0; i < 50 && opened.stream().anyMatch(Thread::isAlive); i++) Thread.sleep(100);
        assertTrue(opened.stream().noneMatch(Thread::isAlive));
        // waitForResponse is given nas's address string and a timeout of 5, and must return true
        // once the probe answers.
        assertTrue(ProbeControl.waitForResponse(5, nas.toString(), null, "127.0.0.1"));
    }

    /** Needs a display (e.g. Xvfb and DISPLAY); skipped without one. */
    @Test
    void loginDialogEndsOnCancel() throws Exception {
        // Skipped rather than failed without a display, because performLogin opens Swing dialogs.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        // performLogin blocks on modal dialogs, so it runs on a pool thread while this thread
        // cancels the dialogs; once they are cancelled it must fall back to the value passed in.
        CompletableFuture<String> login = CompletableFuture.supplyAsync(() -> Security.performLogin("127.0.0.1", "given"));
        // press Cancel on each login dialog that shows
        for (int i = 0; i < 50 && !login.isDone(); i++) {
            // invokeAndWait runs the search on the event dispatch thread so Swing components are
            // touched only there; the loop repeats because a new dialog can appear after each
            // cancel.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(JOptionPane.CANCEL_OPTION);
                    }
                }
            });
            Thread.sleep(100);
        }
        // One second is enough here because every dialog has already been cancelled; the result
        // must be the given value.
        assertEquals("given", login.get(1, TimeUnit.SECONDS));
    }
}

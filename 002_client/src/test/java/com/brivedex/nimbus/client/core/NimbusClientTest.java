/*
 * Starts BusStandIn on three free ports once for all tests, along with a NimProbe named testprobe
 * in this JVM, and logs in for a sid. The tests then drive the client's robot, probe, factory and
 * hub classes against them. Every test shares the one bus, the one probe and the static sid, so
 * the hub tests delete the queues they make and leave the queue list as they found it.
 */
package com.brivedex.nimbus.client.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimProbe;
import com.brivedex.nimbus.NimProbeBase;
import com.brivedex.nimbus.NimSession;
import com.brivedex.nimbus.NimUserLogin;
import com.brivedex.nimbus.PDS;
import com.brivedex.nimbus.ci.ConfigurationItem;
import com.brivedex.nimbus.ci.Metric;
import com.brivedex.nimbus.client.core.NimbusHub.QueueConfigStatus;

import standin.bus.BusStandIn;

/** The client's jobs against the bus stand-in and one probe ("testprobe" 3.1), both in-process. */
@Timeout(30)
class NimbusClientTest {

    /**
     * Shared by every test and stopped once in stopBus.
     */
    private static BusStandIn bus;
    /**
     * Session id from the administrator login at the end of startBus, passed to the calls that
     * take a sid.
     */
    private static String sid;

    @BeforeAll
    static void startBus() throws Exception {
        Properties p = new Properties();
        // The ports go into the system properties as well as into BusStandIn, so code that reads
        // those properties later, such as NimbusRobot.main, reaches the same bus.
        p.setProperty("NIM_CONTROLLER_PORT", "" + freePort());
        p.setProperty("NIM_SPOOLER_PORT", "" + freePort());
        p.setProperty("bus.hubport", "" + freePort());
        // the password NimbusRobot's main logs in with
        p.setProperty("bus.password", "<password>");
        System.getProperties().putAll(p);
        // The probe base keeps its controller port in a static field, so it is set to the chosen
        // port before any probe is built.
        NimProbeBase.NIMPORT_CONT = Integer.parseInt(p.getProperty("NIM_CONTROLLER_PORT"));
        bus = new BusStandIn(p);
        bus.start();

        File cfg = new File("target/testprobe.cfg");
        // A minimal setup section that logs under target, enough for the probe to start.
        Files.writeString(cfg.toPath(), "<setup>\n   loglevel = 0\n   logfile = target/testprobe.log\n</setup>\n");
        NimProbe probe = new NimProbe("testprobe", "3.1", "test", cfg.getPath(), new String[0]);
        // Both commands are dispatched to ctd on a fresh instance of this class.
        probe.registerCallback(new NimbusClientTest(), "get_ctd_configuration", "ctd");
        probe.registerCallback(new NimbusClientTest(), "set_ctd_configuration", "ctd");
        // doForever blocks, so the probe serves from a daemon thread that does not keep the JVM
        // alive after the tests.
        Thread t = new Thread(() -> {
            try {
                probe.doForever();
            } catch (NimException e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        NimbusProbe testprobe = NimbusFactory.getInstance().getThisRobot().getProbe("testprobe");
        // Waits up to 100 × 100 ms = 10 s for the probe to come up; if it never does, the loop
        // just ends and the later tests fail.
        for (int i = 0; i < 100 && !testprobe.isActive(); i++) {
            Thread.sleep(100);
        }
        sid = new NimUserLogin("administrator", "<password>", null).login();
    }

    @AfterAll
    static void stopBus() throws Exception {
        bus.stop();
    }

    /**
     * Callback for both commands registered in startBus: replies status 0 with no data.
     */
    public void ctd(NimSession session) throws NimException {
        session.sendReply(0, null);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed at once so the bus can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void mainsPrintProbesAndReply() throws Exception {
        // Both streams go into one buffer and are restored in finally, so a failing main does not
        // leave later tests writing into it.
        PrintStream err = System.err, out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        System.setOut(new PrintStream(buf, true));
        try {
            NimbusRobot.main(new String[0]);
            NimbusProbe.main(new String[0]);
        } finally {
            System.setErr(err);
            System.setOut(out);
        }
        String printed = buf.toString();
        assertTrue(printed.contains("probe: testprobe version: 3.1"), printed);
        assertTrue(printed.contains("/domain/hub/robot/testprobe"), printed);
        // queue_new is one of the names BusStandIn lists for _command.
        assertTrue(printed.contains("Results of '_command'") && printed.contains("queue_new"), printed);
    }

    @Test
    void robotKnowsItsHubsAndOrigin() throws Exception {
        NimbusRobot robot = NimbusFactory.getInstance().getThisRobot();
        // domain, hub and robot are BusStandIn's default names, since startBus sets none of them;
        // the origin is the hub name that get_info returns.
        assertEquals("/domain/hub/robot", robot.getAddress());
        assertEquals("/domain/hub/robot", robot.getPrimaryHubRobot().getAddress());
        assertEquals("/domain/hub", robot.getPrimaryHub().getAddress());
        assertEquals("hub", robot.getOrigin());
        assertEquals("hub", robot.getOrigin(sid));
    }

    @Test
    void probeCommandsWithAndWithoutSid() throws Exception {
        NimbusRobot robot = NimbusFactory.getInstance().getThisRobot();
        NimbusProbe probe = robot.getProbe("testprobe");
        assertEquals("3.1", probe.invokeCommand("_status").getString("version"));
        assertEquals("testprobe", probe.invokeCommandImpersonate("_status", sid).getString("name"));
        assertTrue(probe.isActive());
        assertTrue(probe.implementsPFInterface());
        assertTrue(probe.implementsPFInterface(sid));
        // controller is answered by BusStandIn itself, which has neither of the two commands
        // registered on testprobe.
        assertFalse(robot.getProbe("controller").implementsPFInterface());
    }

    @Test
    void probeThatIsNotThere() throws Exception {
        NimbusProbe missing = NimbusFactory.getInstance().getThisRobot().getProbe("nosuch");
        assertFalse(missing.isActive());
        // 4 is what BusStandIn returns for a name that is neither registered nor one of its
        // services.
        assertEquals(4, assertThrows(NimException.class, () -> missing.invokeCommand("_status")).getCode());
    }

    @Test
    void factoryBuildsFromAddresses() throws Exception {
        NimbusFactory f = NimbusFactory.getInstance();
        // A fifth path part becomes the service name, and the address keeps only domain, hub,
        // robot and probe.
        NimbusProbe probe = f.newProbe("/d/h/r/p/svc");
        assertEquals("/d/h/r/p", probe.getAddress());
        assertEquals("svc", probe.getServiceName());
        assertEquals("/d", probe.getRobot().getHub().getDomain().getAddress());
        assertEquals("/domain/hub/robot", f.getHubRobot("/domain/hub/robot/testprobe").getAddress());
        assertEquals("/domain/hub/robot", f.getHubRobot("/domain/hub/robot/testprobe", sid).getAddress());
    }

    @Test
    void factoryRefusesBadAddresses() {
        NimbusFactory f = NimbusFactory.getInstance();
        // An empty name, a path with too few parts for the kind being built, and a null name all
        // fail.
        assertThrows(IllegalArgumentException.class, () -> f.newDomain(""));
        assertThrows(IllegalArgumentException.class, () -> f.newHub("/d"));
        assertThrows(IllegalArgumentException.class, () -> f.newProbe("/d/h/r"));
        assertThrows(IllegalArgumentException.class, () -> f.newRobot(null));
    }

    @Test
    void hubQueueLifecycle() throws Exception {
        NimbusHub hub = NimbusFactory.getInstance().getThisRobot().getHub();
        // verifyQueue compares the hub's queue list with the given type and subject: a different
        // subject gives MISCONFIGURED, and an inactive queue gives EXISTS_NOT_ACTIVE.
        assertEquals(QueueConfigStatus.DOES_NOT_EXIST, hub.verifyQueue("q1", "attach", "QOS_MESSAGE"));
        hub.createQueue("q1", "attach", "QOS_MESSAGE");
        assertEquals(QueueConfigStatus.EXISTS_ACTIVE, hub.verifyQueue("q1", "attach", "QOS_MESSAGE"));
        assertEquals(QueueConfigStatus.MISCONFIGURED, hub.verifyQueue("q1", "attach", "alarm"));
        hub.activateQueue("q1", false);
        assertEquals(QueueConfigStatus.EXISTS_NOT_ACTIVE, hub.verifyQueue("q1", "attach", "QOS_MESSAGE"));
        hub.deleteQueue("q1");
        assertEquals(QueueConfigStatus.DOES_NOT_EXIST, hub.verifyQueue("q1", "attach", "QOS_MESSAGE"));
    }

    @Test
    void queueThatExistsAlready() throws Exception {
        NimbusHub hub = NimbusFactory.getInstance().getThisRobot().getHub();
        hub.createQueue("q2", "attach", "alarm");
        // BusStandIn answers queue_new on an existing name with status 1, which comes back as a
        // NimException.
        assertThrows(NimException.class, () -> hub.createQueue("q2", "attach", "alarm"));
        hub.deleteQueue("q2");
        // Deleting a queue that is already gone gives status 4.
        assertEquals(4, assertThrows(NimException.class, () -> hub.deleteQueue("q2")).getCode());
    }

    @Test
    void nisCacheHoldsTheSavedItems() throws Exception {
        // BusStandIn lists this directory and returns an empty cache when it does not exist, so it
        // is created before saving.
        new File(ConfigurationItem.NIM_DEVICE_DIRECTORY).mkdirs();
        ConfigurationItem ci = new ConfigurationItem("1.2", "disk");
        new Metric(ci, "used").save();
        List<PDS> cache = NimbusFactory.getInstance().getThisRobot().fetchNisCache(false);
        // Saving the metric leaves two cache files, and in BusStandIn's sorted file order the CI's
        // file comes first, as its __id and ci_name show.
        assertEquals(2, cache.size());
        PDS first = new PDS(cache.get(0).getBytes("data"));
        assertEquals(ci.getMD5(), first.getString("__id"));
        assertEquals("disk", first.getString("ci_name"));
        assertEquals(2, NimbusFactory.getInstance().getThisRobot().fetchNisCache(true).size());
    }
}

/*
 * Exercises the Nimbus SDK against a BusStandIn started in this JVM on fixed ports 28110 to 28112.
 * A NimSubscribe watcher delivers alarms, posts and QoS messages to the static watch callback,
 * which pushes each header and body pair into seen for next to read. Probe tests run
 * NimProbe.doForever on their own thread, wait until the controller resolves the name, then drive
 * the probe with NimRequest. Tests that change NimProbeBase's static ports, the sid or the
 * security key restore them in finally, because every test shares these statics.
 */
package com.brivedex.nimbus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.brivedex.nimbus.ci.ConfigurationItem;

import standin.bus.BusStandIn;

/**
 * The SDK's jobs against the bus stand-in, started in this JVM.
 */
@Timeout(60)
class BusJobsTest {

    private static BusStandIn bus;
    private static NimSubscribe watcher;
    /** Hubposts of the subjects the test watches: {head data, udata}. */
    static final BlockingQueue<PDS[]> seen = new ArrayBlockingQueue<>(100);

    /**
     * Static so that startBus and every test share one directory for the probe .cfg files.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void startBus() throws Exception {
        Properties p = new Properties();
        p.setProperty("NIM_CONTROLLER_PORT", "28110");
        p.setProperty("NIM_SPOOLER_PORT", "28111");
        p.setProperty("bus.hubport", "28112");
        p.setProperty("bus.queues", "");
        bus = new BusStandIn(p);
        bus.start();
        // The SDK reaches controller and spooler through these statics, so they must match the
        // ports given to BusStandIn.
        NimProbeBase.NIMPORT_CONT = 28110;
        NimProbeBase.NIMPORT_SPOOL = 28111;
        watcher = new NimSubscribe("watcher", "127.0.0.1", 28112);
        // The watcher calls the method named watch on the given object for each alarm subject
        // post.
        watcher.subscribeForSubject("alarm", new BusJobsTest(), "watch");
    }

    @AfterAll
    static void stopBus() throws Exception {
        watcher.close();
        bus.stop();
    }

    /**
     * Receives each post's header (nimid, subject and so on) and user data, and replies 0 with no
     * data to acknowledge it.
     */
    public static void watch(NimSession session, PDS head, PDS udata) throws NimException {
        seen.add(new PDS[] { head, udata });
        session.sendReply(0, null);
    }

    /**
     * A 10 s wait lets a missing post fail with a clear message before the class timeout.
     */
    private static PDS[] next() throws InterruptedException {
        PDS[] p = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull(p, "no hubpost");
        return p;
    }

    @Test
    void alarmIsSentAndClosedThroughNas() throws Exception {
        seen.clear();
        NimAlarm alarm = new NimAlarm(2, "disk full", "1.1", "disk", "host1");
        // send returns the nimid that the delivered header must carry; severity 2 arrives as the
        // level field.
        String id = alarm.send();
        alarm.close();
        PDS[] p = next();
        assertEquals(id, p[0].getString("nimid"));
        assertEquals("disk full", p[1].getString("message"));
        assertEquals(2, p[1].getInt("level"));

        PDS close = new PDS();
        close.put("nimid", id);
        close.put("by", "tester");
        // The close_alarms request to nas must only succeed; nothing checks its effect.
        new NimRequest("nas", "close_alarms", close).send();
    }

    @Test
    void postAndQosReachSubscribers() throws Exception {
        // One queue for both subjects keeps their order on one connection.
        PDS q = new PDS();
        // An attach queue named qos collecting three subjects; the QOS_DEFINITION then QOS_MESSAGE
        // assertions rely on that single connection keeping send order.
        q.put("queue", "qos");
        q.put("type", "attach");
        q.put("subject", "QOS_DEFINITION,QOS_MESSAGE,JAVA");
        new NimRequest("hub", "queue_new", q).send();
        NimSubscribe sub = new NimSubscribe("poster", "127.0.0.1", 28112);
        sub.subscribeForQueue("qos", this, "watch");
        try {
            seen.clear();
            PDS data = new PDS();
            data.put("name", "Donald");
            String id = new NimPost("JAVA", data).send();
            PDS[] p = next();
            assertEquals(id, p[0].getString("nimid"));
            assertEquals("Donald", p[1].getString("name"));

            NimQoS qos = new NimQoS("QOS_TEST");
            qos.setDefinition("grp", "desc", "Milliseconds", "ms");
            qos.setTarget("t1");
            qos.setValue(42);
            // One send yields two posts, the definition first and then the sample carrying
            // samplevalue and target.
            qos.send();
            assertEquals("QOS_DEFINITION", next()[0].getString("subject"));
            p = next();
            assertEquals("QOS_MESSAGE", p[0].getString("subject"));
            assertEquals(42, p[1].getInt("samplevalue"));
            assertEquals("t1", p[1].getString("target"));
        } finally {
            sub.close();
        }
    }

    /** The probe's own callbacks. */
    public static class Callbacks {
        /**
         * Holds the posts delivered to the probe so the test can wait on them.
         */
        final BlockingQueue<PDS> posts = new ArrayBlockingQueue<>(10);

        public void echo(NimSession session, String text) throws NimException {
            PDS pds = new PDS();
            pds.put("text", text);
            session.sendReply(0, pds);
        }

        public void hubpost(NimSession session, PDS udata) throws NimException {
            posts.add(udata);
            session.sendReply(0, null);
        }
    }

    /** A callback that overrides its superclass's method of the same name. */
    public static class Louder extends Callbacks {
        /**
         * Upper-cases the text and then delegates, so a reply of HI proves that dispatch used this
         * override.
         */
        @Override
        public void echo(NimSession session, String text) throws NimException {
            super.echo(session, text.toUpperCase());
        }
    }

    /**
     * doForever returns true when the probe was told to restart and false on stop; the result
     * leaves through a one-element array because a lambda cannot assign a local. A NimException is
     * only printed, leaving restarted unchanged.
     */
    private static Thread runProbe(NimProbe probe, boolean[] restarted) {
        Thread t = new Thread(() -> {
            try {
                restarted[0] = probe.doForever();
            } catch (NimException e) {
                e.printStackTrace();
            }
        });
        t.start();
        return t;
    }

    /**
     * nametoip fails until the probe has registered, so up to 100 attempts run 100 ms apart; after
     * the first success it waits a further 300 ms before returning.
     */
    private static void waitRegistered(String name) throws Exception {
        PDS pds = new PDS();
        pds.put("name", name);
        for (int i = 0; i < 100; i++) {
            try {
                new NimRequest("controller", "nametoip", pds).send();
                Thread.sleep(300);
                return;
            } catch (NimException e) {
                Thread.sleep(100);
            }
        }
        fail("probe " + name + " never registered");
    }

    /**
     * Each probe gets its own minimal .cfg with loglevel 0 in the shared temp dir.
     */
    private static NimProbe newProbe(String name) throws Exception {
        File cfg = dir.resolve(name + ".cfg").toFile();
        Files.writeString(cfg.toPath(), "<setup>\n   loglevel = 0\n</setup>\n");
        return new NimProbe(name, "1.0", "Test", cfg.getPath(), new String[0]);
    }

    @Test
    void probeServesItsCallbacksAndStopsAndRestarts() throws Exception {
        // The config file given with -c is read, not the constructor's.
        File flagged = dir.resolve("flagged.cfg").toFile();
        Files.writeString(flagged.toPath(), "<setup>\n   loglevel = 0\n   marker = flag\n</setup>\n");
        // With -c in the arguments, the flagged file is read instead of none.cfg, and its values
        // show up in the shared NimConfig instance.
        new NimProbe("jobprobe", "1.0", "Test", "none.cfg", new String[] { "-c", flagged.getPath() });
        assertEquals("flag", NimConfig.getInstance().getValueAsString("setup", "marker", null));

        NimProbe probe = newProbe("jobprobe");
        Callbacks cb = new Callbacks();
        // The same echo method is registered under a second name on a Louder, so each command name
        // dispatches to its own object.
        probe.registerCallback(cb, "echo", "echo", new String[] { "text" });
        probe.registerCallback(new Louder(), "loud", "echo", new String[] { "text" });
        probe.registerHubpostCallback(cb, "hubpost");
        probe.setHubQueueName("none");
        boolean[] restarted = { false };
        Thread t = runProbe(probe, restarted);
        waitRegistered("jobprobe");

        PDS in = new PDS();
        in.put("text", "hi");
        assertEquals("hi", new NimRequest("jobprobe", "echo", in).send().getString("text"));
        assertEquals("HI", new NimRequest("jobprobe", "loud", in).send().getString("text"));
        // _status, _command, _restart and _stop are answered without any registration here; an
        // unregistered command fails with code 11.
        assertEquals("jobprobe", new NimRequest("jobprobe", "_status").send().getString("name"));
        assertTrue(new NimRequest("jobprobe", "_command").send().containsKey("echo"));
        NimException e = assertThrows(NimException.class, () -> new NimRequest("jobprobe", "nosuch").send());
        assertEquals(11, e.getCode());

        // The queue is not there, so the probe subscribes to its own name as subject.
        PDS data = new PDS();
        data.put("message", "to the probe");
        new NimPost("jobprobe", data).send();
        assertEquals("to the probe", cb.posts.poll(10, TimeUnit.SECONDS).getString("message"));

        // _restart must make doForever return true; the same probe object then runs again and must
        // register again before _stop makes it return false.
        new NimRequest("jobprobe", "_restart").send();
        t.join(20000);
        assertTrue(restarted[0]);
        t = runProbe(probe, restarted);
        waitRegistered("jobprobe");
        new NimRequest("jobprobe", "_stop").send();
        t.join(20000);
        assertFalse(t.isAlive());
        assertFalse(restarted[0]);
    }

    /**
     * A second, keyed bus on ports 28120 to 28122, with the same key set as a system property for
     * the SDK side. The finally block resets the key, sid and controller port, so later tests
     * reach the unkeyed bus on 28110.
     */
    @Test
    void securedBusLogsInAgainAndChecksAccess() throws Exception {
        Properties p = new Properties();
        p.setProperty("NIM_CONTROLLER_PORT", "28120");
        p.setProperty("NIM_SPOOLER_PORT", "28121");
        p.setProperty("bus.hubport", "28122");
        p.setProperty("NIM_PROBE_KEY", "probekey");
        BusStandIn secured = new BusStandIn(p);
        System.setProperty("NIM_PROBE_KEY", "probekey");
        secured.start();
        NimProbeBase.NIMPORT_CONT = 28120;
        try {
            NimProbe probe = newProbe("secprobe");
            Callbacks cb = new Callbacks();
            // The fifth argument sets the callback's access level that the verify_login check
            // below relies on.
            probe.registerCallback(cb, "echo", "echo", new String[] { "text" }, 1);
            boolean[] restarted = { false };
            Thread t = runProbe(probe, restarted);
            waitRegistered("secprobe");

            // A sid the bus did not issue gets status 13, and the session logs in again.
            NimSessionBase.setSid("stale");
            PDS in = new PDS();
            in.put("text", "secret");
            assertEquals("secret", new NimRequest("secprobe", "echo", in).send().getString("text"));

            // The callback's access level makes the probe ask verify_login about the sid.
            NimRequest r = new NimRequest("secprobe", "echo", in);
            // sendImpersonate sends this one request with the forged sid instead of the session's
            // own.
            NimException e = assertThrows(NimException.class, () -> r.sendImpersonate("forged"));
            assertEquals(13, e.getCode());
            // The refused sid is not kept for the next send on the same session.
            assertEquals("secret", r.send().getString("text"));
            r.close();

            new NimRequest("secprobe", "_stop").send();
            t.join(20000);
        } finally {
            secured.stop();
            System.clearProperty("NIM_PROBE_KEY");
            // Resets the shared NimSecurity instance together with the property, so later tests do
            // not inherit this test's key.
            NimSecurity.getInternalInstance().setKey(256, 167);
            NimSessionBase.setSid(null);
            NimProbeBase.NIMPORT_CONT = 28110;
        }
    }

    @Test
    void malformedReplyAndUserLogin() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = ss.accept()) {
                        OutputStream out = s.getOutputStream();
                        out.write("HTTP/1.0 400 Bad\r\n\r\n".getBytes());
                        out.flush();
                        s.getInputStream().read();
                    } catch (Exception ignored) {
                    }
                }
            });
            t.start();
            NimException e = assertThrows(NimException.class,
                    () -> new NimRequest("127.0.0.1", ss.getLocalPort(), "_status").send());
            assertEquals(2, e.getCode());
        }
        // Both logins go to the default bus; a wrong password must fail with code 13.
        assertNotNull(new NimUserLogin("administrator", "nimbus").loginImpersonate());
        NimException e = assertThrows(NimException.class, () -> new NimUserLogin("administrator", "wrong").loginImpersonate());
        assertEquals(13, e.getCode());
    }

    /**
     * Creating a ConfigurationItem writes <md5>.ci into niscache under NIM_ROOT. An alarm with a
     * CI carries the device md5 as dev_id and a metric id whose .met file is written, and
     * AttributeCollection.save writes a PDS as <md5>.attr.
     */
    @Test
    void ciIdsTravelWithAlarmsAndQos() throws Exception {
        File cache = new File(NimEnv.NIM_ROOT, "niscache");
        cache.mkdirs();
        ConfigurationItem ci = new ConfigurationItem("1.1", "disk");
        assertTrue(new File(cache, ci.getMD5() + ".ci").exists());
        seen.clear();
        NimAlarm alarm = new NimAlarm(1, "ci alarm", "1.1", null, "host", ci, "used");
        alarm.send();
        alarm.close();
        PDS head = next()[0];
        assertEquals(ci.getDeviceMD5(), head.getString("dev_id"));
        assertEquals(alarm.getMetId(), head.getString("met_id"));
        assertTrue(new File(cache, alarm.getMetId() + ".met").exists());
        com.brivedex.nimbus.ci.AttributeCollection attrs = new com.brivedex.nimbus.ci.AttributeCollection();
        attrs.put("vendor", "acme");
        attrs.save(ci.getMD5());
        assertEquals("acme", new PDS(Files.readAllBytes(new File(cache, ci.getMD5() + ".attr").toPath())).getString("vendor"));

        // Reading the device id file for each local CI leaves no file open.
        Files.writeString(new File(cache, ".robot_device_id").toPath(), "Drobot");
        NimCI nimci = new NimCI();
        // Counting /proc/self/fd entries before and after 20 opens, with a margin of 10 for
        // unrelated descriptors, exposes a file left open on each call; this relies on Linux
        // procfs.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            nimci.ciOpenlocalDevice("1.2", "cpu");
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
        // A remote device's file is saved, with the device's address.
        for (File f : cache.listFiles((d, n) -> n.endsWith(".dev"))) f.delete();
        NimCIHandle remote = nimci.ciOpenremoteDevice("1.2", "cpu", "127.0.0.1");
        assertEquals("127.0.0.1", new PDS(Files.readAllBytes(new File(cache, remote.getMonDevId() + ".dev").toPath())).getString("remote_dev_ip"));

        // The NIM_DEVICE_ID property becomes the dev_id of locally opened devices, and the alarm's
        // suppression field is built from the key sup in the fixed form asserted.
        System.setProperty("NIM_DEVICE_ID", "Dtestdevice");
        NimCIHandle h = nimci.ciOpenlocalDevice("1.2", "cpu");
        nimci.ciAlarm(h, "load", "old ci alarm", 3, "sup", "1.2", "host");
        head = next()[0];
        assertEquals("y+000000000#sup", head.getString("suppression"));
        assertEquals("Dtestdevice", head.getString("dev_id"));
        assertEquals(h.getCiMetID(), head.getString("met_id"));
        NimQoS qos = new NimQoS("QOS_CPU");
        // Binding copies the handle's metric id onto the QoS object, and unbinding clears it to
        // null.
        nimci.ciBindQoS(h, qos, "load");
        assertEquals(h.getCiMetID(), qos.getMetId());
        nimci.ciUnBindQoS(qos);
        assertNull(qos.getMetId());
    }

    @Test
    void senderConnectsAgainForAnotherPort() throws Exception {
        // Connecting to a different port must move the sender to a session on the new port.
        NimObjectSender sender = new NimObjectSender();
        sender.connect("127.0.0.1", 28110);
        sender.connect("127.0.0.1", 28111);
        assertEquals(28111, sender.getSession().getPort());
        sender.close();
    }

    @Test
    void hubVariablesComeFromGethub() throws Exception {
        // The values NimVar reports come from the bus's gethub answer: hub port 28112, hub name
        // and domain.
        NimVar v = NimVar.getInstance();
        assertEquals(28112, v.getAsInt(NimVar.NIMV_HUBPORT));
        assertEquals("hub", v.getAsString(NimVar.NIMV_HUBNAME));
        assertEquals("domain", v.getAsString(NimVar.NIMV_HUBDOMAIN));
    }
}

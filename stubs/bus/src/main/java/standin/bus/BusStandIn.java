/*
 * STAND-IN for the bus (controller, spooler, hub and the named services nas and distsrv), so that
 * the SDK and its tools can run and be tested on this machine. It is not the real bus: it speaks
 * the SDK's own framing through the SDK's PDS and session classes, and answers what the SDK sends
 * from its own small state: the names and ports registered with it, the queues and
 * subscribers of its hub, the messages posted and the sids it issued.
 *
 * Settings (system properties): NIM_CONTROLLER_PORT (48000), NIM_SPOOLER_PORT (48001),
 * bus.hubport (48002), bus.ip (127.0.0.1), bus.domain, bus.hub, bus.robot (names in bus addresses),
 * bus.user and bus.password (the one user that may log in), bus.queues (attach queues made at the
 * start, "queue=subject,..."), NIM_PROBE_KEY (with it, requests need a sid the stand-in issued).
 * probe_list lists its own services and the probes registered with it (each asked for its version
 * with _status); _nis_cache reads the CI cache files the SDK saved (NIM_ROOT/niscache).
 * For the installer actions it keeps distsrv's jobs (job_add; a distributed package becomes a probe
 * of this robot), probe settings (probe_config_set), stopped probes (probe_activate/_deactivate,
 * _stop, _restart, _status) and the hub's security (hubsec_new users may log in; hubsec_setup_put).
 */
package standin.bus;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimRequest;
import com.brivedex.nimbus.NimSecurity;
import com.brivedex.nimbus.NimSession;
import com.brivedex.nimbus.PDS;
import com.brivedex.nimbus.ci.ConfigurationItem;

public class BusStandIn {

    /** Commands answered without a sid, even on a secured bus. */
    private static final Set<String> OPEN = Set.of("login", "nametoip", "iptoname", "gethub", "get_info", "verify_login");
    /** Services this stand-in answers for by name. */
    static final Set<String> SERVICES = Set.of("controller", "spooler", "hub", "nas", "distsrv");
    private static final int NO_REPLY = -1;
    /** What _command lists: the commands handle() answers. */
    private static final String[] COMMANDS = { "login", "verify_login", "nametoip", "iptoname", "port_register",
            "port_unregister", "gethub", "get_info", "probe_list", "_nis_cache", "_nis_cache_advanced", "post",
            "subscribe", "close_alarms", "queue_list", "queue_new", "queue_delete", "queue_active", "_command",
            "job_add", "probe_config_set", "probe_activate", "probe_deactivate", "_status", "_stop", "_restart",
            "hubsec_new", "hubsec_setup_put" };
    /** The key the installer encrypts hub passwords under (Security.productKey). */
    private static final String HUBSEC_KEY = "NimBUS 2.00";
    /** The package version probe_list gives for this stand-in's own services. */
    private static final String VERSION = "1.0";

    final String ip;
    final int controllerPort;
    final int spoolerPort;
    final int hubPort;
    final String domain;
    final String hubName;
    final String robotName;
    private final String user;
    private final String password;
    private final String probeKey;
    private final boolean secured;

    /** Registered names: name to {ip, port}. */
    final Map<String, Object[]> ports = new LinkedHashMap<>();
    /** Hub queues by name. */
    final Map<String, Queue> queues = new LinkedHashMap<>();
    /** Subscribers of a subject. */
    final Map<String, List<Conn>> subjects = new LinkedHashMap<>();
    /** Posted messages by nimid, in order. */
    final Map<String, PDS> posts = new LinkedHashMap<>();
    private final Set<String> sids = new HashSet<>();
    /** distsrv's jobs by job_id; the packages they distributed, which became probes of this robot, with their versions. */
    public final Map<String, PDS> jobs = new LinkedHashMap<>();
    public final Map<String, String> installed = new LinkedHashMap<>();
    /** probe_config_set values: probe name to "section/key" to value. */
    public final Map<String, Map<String, String>> probeConfig = new LinkedHashMap<>();
    /** Probes stopped or deactivated; restarts counted per probe. */
    public final Set<String> stopped = new HashSet<>();
    public final Map<String, Integer> restarts = new LinkedHashMap<>();
    /** Hub security: users (name to password encrypted under HUBSEC_KEY) and setup keys. */
    public final Map<String, String> hubUsers = new LinkedHashMap<>();
    public final Map<String, String> hubSetup = new LinkedHashMap<>();
    private final List<ServerSocket> servers = new ArrayList<>();
    private int counter = 0;

    /** A hub queue; an attach queue gets the posts of its subjects (comma list, or "*"). */
    static class Queue {
        String name;
        String type;
        String subject;
        boolean active = true;
        Conn subscriber;
        final List<PDS> pending = new ArrayList<>();

        Queue(String name, String type, String subject) {
            this.name = name;
            this.type = type;
            this.subject = subject;
        }

        boolean takes(String subj) {
            for (String s : subject.split(",")) {
                if (s.trim().equals("*") || s.trim().equals(subj)) return true;
            }
            return false;
        }
    }

    public BusStandIn(Properties p) {
        ip = p.getProperty("bus.ip", "127.0.0.1");
        controllerPort = Integer.parseInt(p.getProperty("NIM_CONTROLLER_PORT", "48000"));
        spoolerPort = Integer.parseInt(p.getProperty("NIM_SPOOLER_PORT", "48001"));
        hubPort = Integer.parseInt(p.getProperty("bus.hubport", "48002"));
        domain = p.getProperty("bus.domain", "domain");
        hubName = p.getProperty("bus.hub", "hub");
        robotName = p.getProperty("bus.robot", "robot");
        user = p.getProperty("bus.user", "administrator");
        password = p.getProperty("bus.password", "nimbus");
        probeKey = p.getProperty("NIM_PROBE_KEY", "");
        secured = probeKey.length() > 0;
        for (String q : p.getProperty("bus.queues", "alarm=alarm").split(",")) {
            String[] qs = q.split("=");
            if (qs.length == 2) queues.put(qs[0].trim(), new Queue(qs[0].trim(), "attach", qs[1].trim()));
        }
    }

    public static void main(String[] args) throws Exception {
        BusStandIn bus = new BusStandIn(System.getProperties());
        bus.start();
        System.out.println("Bus stand-in: controller " + bus.ip + ":" + bus.controllerPort + ", spooler "
                + bus.spoolerPort + ", hub " + bus.hubPort + ", address /" + bus.domain + "/" + bus.hubName + "/" + bus.robotName);
        Thread.currentThread().join();
    }

    /** Opens the controller, spooler and hub ports; each connection is served by its own thread. */
    public void start() throws IOException {
        if (secured) {
            try {
                NimSecurity.getInternalInstance().setKey(probeKey, null);
            } catch (NimException e) {
                throw new IOException(e);
            }
        }
        for (int port : new int[] { controllerPort, spoolerPort, hubPort }) {
            ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName(ip));
            servers.add(ss);
            Thread t = new Thread(() -> {
                while (!ss.isClosed()) {
                    try {
                        Socket s = ss.accept();
                        new Thread(new Conn(s)::serve, "bus-" + port).start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }, "bus-accept-" + port);
            t.setDaemon(true);
            t.start();
        }
    }

    public void stop() throws IOException {
        for (ServerSocket ss : servers) ss.close();
    }

    /** A connection to the bus; after a subscribe it carries hubposts to the subscriber. */
    class Conn extends NimSession {
        final LinkedBlockingQueue<PDS> deliveries = new LinkedBlockingQueue<>();
        boolean subscriber = false;

        Conn(Socket s) {
            setSocket(s);
        }

        void serve() {
            try {
                while (!subscriber) {
                    PDS head = new PDS();
                    PDS data = new PDS();
                    recv(head, data);
                    String cmd = head.getString("cmd", "");
                    if (cmd.equals("_close")) break;
                    PDS reply = new PDS();
                    int status;
                    try {
                        status = dispatch(cmd, head, data, reply, this);
                    } catch (NimException e) {
                        status = e.getCode();
                    }
                    if (status != NO_REPLY) sendReply(status, reply);
                }
                while (subscriber) {
                    PDS post = deliveries.take();
                    try {
                        sendRcv("hubpost", post, new PDS());
                    } catch (NimException e) {
                        if (e.getCode() == 2) break;
                    }
                }
            } catch (Exception e) {
                // the peer closed the connection
            }
            dropSubscriber(this);
            basicClose(false);
        }

        String peer() {
            return getSocket().getInetAddress().getHostAddress();
        }
    }

    private int dispatch(String cmd, PDS head, PDS data, PDS reply, Conn c) throws NimException {
        synchronized (this) {
            if (secured && !OPEN.contains(cmd) && !sids.contains(head.getString("sid", ""))) {
                return 13;
            }
        }
        // outside the lock: it asks the registered probes, which may call back here
        if (cmd.equals("probe_list")) return probeList(reply);
        return handle(cmd, head, data, reply, c);
    }

    /** One nested PDS per probe: this robot's services, then each registered probe, active while it answers. */
    private int probeList(PDS reply) {
        Map<String, Object[]> registered;
        Map<String, String> own = new LinkedHashMap<>();
        for (String service : SERVICES) own.put(service, VERSION);
        synchronized (this) {
            registered = new LinkedHashMap<>(ports);
            own.putAll(installed);
            for (Map.Entry<String, String> service : own.entrySet()) {
                PDS p = new PDS();
                p.put("pkg_version", service.getValue());
                p.put("active", stopped.contains(service.getKey()) ? 0 : 1);
                reply.put(service.getKey(), p);
            }
        }
        for (Map.Entry<String, Object[]> e : registered.entrySet()) {
            PDS p = new PDS();
            NimRequest status = new NimRequest((String) e.getValue()[0], (Integer) e.getValue()[1], "_status");
            status.setTimeout(2000);
            try {
                p.put("pkg_version", status.send().getString("version", ""));
                p.put("active", 1);
            } catch (NimException x) {
                p.put("pkg_version", "");
                p.put("active", 0);
            } finally {
                status.close();
            }
            reply.put(e.getKey(), p);
        }
        return 0;
    }

    /** The hub's queues as the table "sections", one row per queue. */
    private void sections(PDS reply) {
        for (Queue q : queues.values()) {
            PDS row = new PDS();
            row.put("__section", "/postroute/" + q.name);
            row.put("type", q.type);
            row.put("subject", q.subject);
            row.put("active", q.active ? "yes" : "no");
            reply.putTable("sections", row);
        }
    }

    /** The CI cache files (devices, CIs, metrics) as the table "niscache" of {data, devices}. */
    private void nisCache(PDS reply) {
        File[] files = new File(ConfigurationItem.NIM_DEVICE_DIRECTORY).listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            try {
                byte[] bytes = Files.readAllBytes(f.toPath());
                PDS data = new PDS(bytes);
                PDS devices = new PDS();
                String dev = "D".equals(data.getString("__type", "")) ? data.getString("__id", null) : data.getString("dev_id", null);
                if (dev != null) devices.put("dev_id", dev);
                PDS row = new PDS();
                row.put("data", bytes);
                row.put("devices", devices);
                reply.putTable("niscache", row);
            } catch (IOException | NimException e) {
                System.out.println("niscache: skipped " + f + ": " + e);
            }
        }
    }

    /** Answers one command; returns the reply status. */
    synchronized int handle(String cmd, PDS head, PDS data, PDS reply, Conn c) throws NimException {
        switch (cmd) {
            case "login": {
                PDS login = NimSecurity.getInternalInstance().decrypt(data);
                String id = login.getString("id", null);
                // a user needs the right password; a probe login has to name its probe
                if (data.getInt("type", 1) == 0 ? !knownUser(id, login.getString("password", null)) : id == null) {
                    return 13;
                }
                String sid = "sid" + (++counter) + "-" + Long.toHexString(System.nanoTime());
                sids.add(sid);
                reply.put("sid", sid);
                System.out.println("login " + id + " -> " + sid);
                return 0;
            }
            case "verify_login":
                return sids.contains(data.getString("sid", "")) ? 0 : 13;
            case "nametoip": {
                Object[] where = lookup(data.getString("name"));
                if (where == null) return 4;
                reply.put("ip", (String) where[0]);
                reply.put("port", (Integer) where[1]);
                return 0;
            }
            case "iptoname": {
                for (Map.Entry<String, Object[]> e : ports.entrySet()) {
                    if (e.getValue()[0].equals(data.getString("ip")) && e.getValue()[1].equals(data.getInt("port"))) {
                        reply.put("name", e.getKey());
                        return 0;
                    }
                }
                return 4;
            }
            case "port_register":
                ports.put(data.getString("name"), new Object[] { c.peer(), data.getInt("port") });
                System.out.println("registered " + data.getString("name") + " on port " + data.getInt("port"));
                return 0;
            case "port_unregister":
                return ports.remove(data.getString("name")) == null ? 4 : 0;
            case "gethub":
                reply.put("hubip", ip);
                reply.put("hubport", hubPort);
                reply.put("hubaddr", address("hub"));
                reply.put("hubdomain", domain);
                reply.put("domain", domain);
                reply.put("hubname", hubName);
                reply.put("hubrobotname", robotName);
                reply.put("phub_domain", domain);
                reply.put("phub_name", hubName);
                reply.put("phub_robotname", robotName);
                return 0;
            case "get_info":
                reply.put("robotname", robotName);
                reply.put("robotip", ip);
                reply.put("origin", hubName);
                reply.put("domain", domain);
                reply.put("hubname", hubName);
                reply.put("hubrobotname", robotName);
                reply.put("sec_on", hubSetup.containsKey("signature") ? 2 : hubUsers.isEmpty() ? 0 : 1);
                return 0;
            case "job_add": {
                String pkg = data.getString("package");
                String target = data.getString("robot");
                if (!target.equals(robotAddress())) return 4;
                PDS job = new PDS();
                for (String k : new String[] { "job_id", "job_description", "package", "version", "robot" }) {
                    job.put(k, data.getString(k, ""));
                }
                jobs.put(data.getString("job_id"), job);
                installed.put(pkg, data.getString("version", ""));
                reply.put("job_id", data.getString("job_id"));
                System.out.println("job " + data.getString("job_id") + ": " + pkg + " to " + target);
                return 0;
            }
            case "probe_config_set": {
                String name = data.getString("name");
                if (!known(name)) return 4;
                probeConfig.computeIfAbsent(name, k -> new LinkedHashMap<>())
                        .put(data.getString("section") + "/" + data.getString("key"), data.getString("value"));
                return 0;
            }
            case "probe_activate":
            case "probe_deactivate":
            case "_stop":
            case "_restart":
            case "_status": {
                String name = data.getString("name", null);
                if (name == null) {
                    String addr = head.getString("addr", "controller");
                    name = addr.substring(addr.lastIndexOf('/') + 1);
                }
                if (!known(name)) return 4;
                if (cmd.equals("probe_deactivate") || cmd.equals("_stop")) stopped.add(name);
                if (cmd.equals("probe_activate") || cmd.equals("_restart")) stopped.remove(name);
                if (cmd.equals("_restart")) restarts.merge(name, 1, Integer::sum);
                reply.put("name", name);
                reply.put("active", stopped.contains(name) ? 0 : 1);
                reply.put("restarts", restarts.getOrDefault(name, 0));
                return 0;
            }
            case "hubsec_new": {
                String profile = data.getString("_profile");
                if (hubUsers.containsKey(profile)) return 1;
                hubUsers.put(profile, data.getString("password"));
                System.out.println("hub user " + profile + " (" + data.getString("permission", "") + ")");
                return 0;
            }
            case "hubsec_setup_put":
                hubSetup.put(data.getString("key"), data.getString("value"));
                return 0;
            case "_command":
                for (String command : COMMANDS) reply.put(command, "");
                return 0;
            case "_nis_cache":
            case "_nis_cache_advanced":
                nisCache(reply);
                return 0;
            case "queue_list":
                sections(reply);
                return 0;
            case "queue_new": {
                String name = data.getString("queue");
                if (queues.containsKey(name)) return 1;
                queues.put(name, new Queue(name, data.getString("type"), data.getString("subject", "")));
                sections(reply);
                return 0;
            }
            case "queue_delete":
                if (queues.remove(data.getString("queue")) == null) return 4;
                sections(reply);
                return 0;
            case "queue_active": {
                Queue q = queues.get(data.getString("queue"));
                if (q == null) return 4;
                q.active = "yes".equals(data.getString("active"));
                sections(reply);
                return 0;
            }
            case "post":
                reply.put("nimid", post(head, data));
                return 0;
            case "subscribe": {
                String attach = data.getString("attach", null);
                if (attach != null) {
                    Queue q = queues.get(attach);
                    if (q == null) return 4;
                    q.subscriber = c;
                    c.deliveries.addAll(q.pending);
                    q.pending.clear();
                } else {
                    subjects.computeIfAbsent(data.getString("subject"), k -> new ArrayList<>()).add(c);
                }
                c.subscriber = true;
                System.out.println("subscriber " + data.getString("id", "") + " on " + (attach != null ? "queue " + attach : "subject " + data.getString("subject")));
                return 0;
            }
            case "close_alarms": {
                String nimid = data.getString("nimid");
                PDS alarm = posts.get(nimid);
                if (alarm == null || !"alarm".equals(alarm.getString("subject", ""))) return 4;
                System.out.println("alarm " + nimid + " closed by " + data.getString("by", ""));
                return 0;
            }
            default:
                return 11;
        }
    }

    /** The address of one of this stand-in's services, e.g. "/domain/hub/robot/hub". */
    String address(String service) {
        return robotAddress() + "/" + service;
    }

    /** This robot's address, "/domain/hub/robot". */
    String robotAddress() {
        return "/" + domain + "/" + hubName + "/" + robotName;
    }

    /** ip and port for a name: a registered one, or one of the services, plain or as an address. */
    private Object[] lookup(String name) {
        if (ports.containsKey(name)) return ports.get(name);
        String last = name;
        String prefix = robotAddress() + "/";
        if (name.startsWith(prefix)) {
            last = name.substring(prefix.length());
            if (ports.containsKey(last)) return ports.get(last);
        }
        if (!SERVICES.contains(last) && !installed.containsKey(last)) return null;
        return new Object[] { ip, last.equals("hub") ? hubPort : last.equals("spooler") ? spoolerPort : controllerPort };
    }

    /** A service of this stand-in, a registered probe or a distributed package. */
    private boolean known(String name) {
        return SERVICES.contains(name) || installed.containsKey(name) || ports.containsKey(name);
    }

    /** A hub user whose password matches the one hubsec_new stored, else the bus user. */
    private boolean knownUser(String id, String pw) throws NimException {
        if (id == null || pw == null) return false;
        if (hubUsers.containsKey(id)) return NimSecurity.getInternalInstance().encryptISO(HUBSEC_KEY, pw).equals(hubUsers.get(id));
        return user.equals(id) && password.equals(pw);
    }

    /** Keeps and prints a post, and hands it to the subscribers of its subject and queues. */
    private String post(PDS head, PDS data) throws NimException {
        String nimid = String.format("NS%08d-%05d", System.currentTimeMillis() / 1000 % 100000000, ++counter);
        String subject = head.getString("subject");
        PDS msg = new PDS();
        msg.put("nimid", nimid);
        msg.put("subject", subject);
        for (String k : new String[] { "pri", "prid", "suppression", "dev_id", "met_id" }) {
            if (head.containsKey(k)) msg.put(k, head.getString(k));
        }
        msg.put("udata", data);
        posts.put(nimid, msg);
        System.out.println("post " + nimid + "\n" + msg);
        for (Conn c : subjects.getOrDefault(subject, List.of())) c.deliveries.add(msg);
        for (Queue q : queues.values()) {
            if (q.active && q.takes(subject)) {
                if (q.subscriber != null) q.subscriber.deliveries.add(msg);
                else q.pending.add(msg);
            }
        }
        return nimid;
    }

    private synchronized void dropSubscriber(Conn c) {
        for (List<Conn> l : subjects.values()) l.remove(c);
        for (Queue q : queues.values()) {
            if (q.subscriber == c) q.subscriber = null;
        }
    }
}

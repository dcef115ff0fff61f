/*
 * Base installer action for the server setup: `install` and `uninstall` read installer variables
 * into the protected fields, then fill in host, platform and database-driver settings from them.
 * The other helpers use that shared state. `createInstallation` and `addLicenseToDistsrv` merge
 * sections into distsrv.cfg under `location`, `distributePackage` queues a job, and `logOntoRobot`
 * and `restartProbe` talk to robots on the bus. Logging goes through an optional buffered writer,
 * so `setLogFile` must run before `log` records anything, and `closeLog` flushes it at the end.
 * Within `getVariables` the order matters: `location` and `dbType` are read before `setDbInfo`
 * uses them.
 */
package com.brivedex.install;

import com.brivedex.install.config.ConfigAdapter;
import com.brivedex.install.db.DbCmd;
import com.brivedex.install.license.Otp;
import com.brivedex.install.probe.NimBusAddress;
import com.brivedex.install.probe.ProbeControl;
import com.brivedex.install.security.Security;
import com.brivedex.nimbus.NimConfig;
import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimRequest;
import com.brivedex.nimbus.NimSecurity;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class InstallBase extends CustomCodeAction {

    protected static final String ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";

    protected String location;
    protected String domain;
    protected String hub;
    protected String robot;
    protected String user = "administrator";
    protected String pass;
    protected String waspRobot;
    protected String waspHub;
    protected String license;
    protected String probePort;
    protected String dbType;
    protected String dbServer;
    protected String dbName;
    /**
     * -1 means no port was entered; `setDbInfo` replaces it with 1433, 3306 or 1521 according to
     * the database type.
     */
    protected int dbPort = -1;
    protected boolean dbAuth;
    protected String dbUser;
    protected String dbPass;
    /**
     * Stays "OK" for SQL Server, while `setDbInfo` sets ";" for MySQL and "/" for the Oracle
     * branch.
     */
    protected String delim = "OK";
    protected String driverName;
    protected String driverClass;
    protected String driverPath;
    protected String discoExclude;
    protected String discoNet;
    protected String discoSnmpPass;
    protected String discoWmiDomain;
    protected String discoWmiUser;
    protected String discoWmiPass;
    protected String discoShellUser;
    protected String discoShellPass;
    protected String hostname = "localhost";
    protected String ipaddr = "127.0.0.1";
    protected String interfaceList;
    /**
     * `os` and `arch` are lower-cased installer properties, and `plat` and `exe` are filled by
     * `setOsAndArch`; `exe` is ".exe" only on the Windows branch and otherwise stays "".
     */
    protected String os = "";
    protected String arch = "";
    protected String plat = "";
    protected String exe = "";
    protected DbCmd.DBType dbt;

    /**
     * Shared across `createInstallation` calls: `sId` numbers each install_list section, and
     * `installTime` holds epoch seconds from the first call, increased by one on each later call.
     */
    int installTime = 0;
    int sId = 0;

    /**
     * Null when no log file was opened or opening it failed; `log` then drops lines silently.
     */
    protected BufferedWriter writer;

    protected static final String SETUP_ROBOT_VERSION = "5.10";
    protected static final String PRODUCT_VERSION = "4.30";
    protected static final String PRODUCT_NAME = "Brivedex Server";
    protected static final int TEMP_LIC_DAYS = 30;

    /**
     * `FileWriter` without append truncates any existing file, so each run starts a fresh log.
     */
    protected void setLogFile(String filename) {
        File logFile = new File(filename);

        try {
            writer = new BufferedWriter(new FileWriter(logFile));
            writer.write("Starting custom code.\n");
            writer.flush();
        } catch(IOException ioe) {
            System.out.println("Couldn't write to log file: " + ioe);
            ioe.printStackTrace();
            writer = null;
        }
    }    

    protected void closeLog() {
        if(writer != null) {
            try {
                writer.flush();
                writer.close();
            } catch(IOException ioe) {
                System.out.println("Couldn't flush logfile: " + ioe);
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Only loads the fields from the installer; no other work happens here.
     */
    public void install(InstallerProxy ip) throws InstallException {
        getVariables(ip);
    }

    public void uninstall(UninstallerProxy uip) throws InstallException {
        getVariables(uip);
    }

    public String getInstallStatusMessage() {
        return null;
    }

    public String getUninstallStatusMessage() {
        return null;
    }

    /**
     * `location` gets its separator before `setDbInfo` builds driver paths from it, and `dbType`
     * is read before `setDbInfo` branches on it.
     */
    private void getVariables(InstallerProxy ip) {
        location = getVar(ip, "$USER_INSTALL_DIR$");
        location = location + File.separator;
        domain = getVar(ip, "$NMSDOMAIN_1$");
        hub = getVar(ip, "$NMSHUB_1$");
        pass = getVar(ip, "$USER_SUPPLIED_PASSWORD_0$");
        license = getVar(ip, "$NMSLICENSE_1$");
        probePort = getVar(ip, "$NMS_PROBE_PORT_1$");
        dbType = getDbType(ip);

        // `getVar` returns "" for an unset variable, so `toLowerCase` cannot meet a null here.
        os = getVar(ip, "prop.os.name").toLowerCase();
        arch = getVar(ip, "prop.os.arch").toLowerCase();

        try {
            hostname = InetAddress.getLocalHost().getHostName();
            ipaddr = InetAddress.getLocalHost().getHostAddress();
            InetAddress[] interfaces = InetAddress.getAllByName(hostname);
            interfaceList = getInterfaceList(interfaces);
        } catch(UnknownHostException ukh) {
            log("Caught exception getting localhost: " + ukh);
        }

        setDiscoInfo(ip);
        // The discovery passwords are replaced by their encrypted form right after reading, so the
        // fields never hold plain text afterwards.
        discoSnmpPass = encryptPass(discoSnmpPass, ENCRYPT_KEY);
        discoWmiPass = encryptPass(discoWmiPass, ENCRYPT_KEY);
        discoShellPass = encryptPass(discoShellPass, ENCRYPT_KEY);

        // With no license entered, a temporary one valid for `TEMP_LIC_DAYS` (30) is generated
        // against the interface address list.
        if (license == null || "".equals(license)) {
            license = Otp.generateLicense("NimBUS", "Auto generated", interfaceList, 1, TEMP_LIC_DAYS);
        }

        setDbInfo(ip);
        setOsAndArch();

        // An empty hub name falls back to the local host name.
        if ("".equals(hub)) {
            hub = hostname;
        }
        log("\nhost      = "+hostname+
            "\ndomain    = "+domain+
            "\nhub       = "+hub+
            "\nipaddr    = "+ipaddr+
            "\nprobePort = "+probePort+
            "\ndbType    = "+dbType+
            "\nos name   = "+os+
            "\narch      = "+arch+
            "\nplat      = "+plat+
            "\nexe       = "+exe+
            "\ndbServer  = "+dbServer+
            "\ndbUser    = "+dbUser+
            "\ndbName    = "+dbName+
            "\ndbAuth    = "+dbAuth+
            "\ndrvrName  = "+driverName+
            "\ndrvrClass = "+driverClass+
            "\ndrvrPath  = "+driverPath+
            "\ndiscoNet       = "+discoNet+
            "\ndiscoExclude   = "+discoExclude+
            "\ndiscoSnmpPass  = "+maskSecret(discoSnmpPass)+
            "\ndiscoWmiDomain = "+discoWmiDomain+
            "\ndiscoWmiUser   = "+discoWmiUser+
            "\ndiscoWmiPass   = "+maskSecret(discoWmiPass)+
            "\ndiscoShellUser = "+discoShellUser+
            "\ndiscoShellPass = "+maskSecret(discoShellPass));
    
    }

    // hides a password value in log output, keeping only whether it was set
    private String maskSecret(String value) {
        // Null and "" pass through unchanged, so the log still shows whether a secret was left
        // empty; any other value prints as "****".
        if (value == null || "".equals(value)) {
            return value;
        }
        return "****";
    }

    /**
     * Reads fewer variables than the install path, with no discovery or database settings, and
     * takes the password from a key without the "_0" suffix.
     */
    private void getVariables(UninstallerProxy uip) {
        location = getVar(uip, "$USER_INSTALL_DIR$");
        location = location + File.separator;
        domain = getVar(uip, "$NMSDOMAIN_1$");
        hub = getVar(uip, "$NMSHUB_1$");
        pass = getVar(uip, "$USER_SUPPLIED_PASSWORD$");

        os = getVar(uip, "prop.os.name").toLowerCase();
        arch = getVar(uip, "prop.os.arch").toLowerCase();

        try {
            hostname = InetAddress.getLocalHost().getHostName();
            ipaddr = InetAddress.getLocalHost().getHostAddress();
        } catch(UnknownHostException ukh) {
            log("Caught exception getting localhost: " + ukh);
        }

        if (license == null || "".equals(license)) {
            license = Otp.generateLicense("NimBUS", "Auto generated", interfaceList, 1, TEMP_LIC_DAYS);
        }

        setOsAndArch();

        if ("".equals(hub)) {
            hub = hostname;
        }
        log("\nhost      = "+hostname+
            "\ndomain    = "+domain+
            "\nhub       = "+hub+
            "\nipaddr    = "+ipaddr+
            "\nos name   = "+os+
            "\narch      = "+arch+
            "\nplat      = "+plat);

    }

    /**
     * Unset variables come back as "", which is why callers test with "".equals instead of null
     * checks; non-string values are turned into text with `toString`.
     */
    protected String getVar(IAProxy ia, String key) {
        Object obj = ia.getVariable(key);
        if (obj == null) {
            return "";
        }
        return obj.toString();
    }

    private void setDiscoInfo(InstallerProxy ip) {
        discoNet = getVar(ip, "$DISCOVERY_NET_1$");
        discoExclude = getVar(ip, "$DISCOVERY_NET_2$");
        discoSnmpPass = getVar(ip, "$SNMP_AUTH_1$");
        discoWmiDomain = getVar(ip, "$WMI_AUTH_1$");
        discoWmiUser = getVar(ip, "$WMI_AUTH_2$");
        discoWmiPass = getVar(ip, "$WMI_PASS_1$");
        discoShellUser = getVar(ip, "$SSH_AUTH_1$");
        discoShellPass = getVar(ip, "$SSH_PASS_1$");
    }

    /**
     * Null or "" returns ""; otherwise the value is encrypted with `encryptISO` using the fixed
     * "NimBUS 2.00" argument. If that throws, the error is logged and null is returned.
     */
    private String encryptPass(String password, String key) {
        NimSecurity nimSecurity = new NimSecurity();
        String ePass = null;

        if (password != null && !password.equals("")) {
           try {
                ePass = nimSecurity.encryptISO("NimBUS 2.00", password);
            } catch(NimException ne) {
                log("Caught " + ne + " while encrypting password");
                ne.printStackTrace();
            }
        } else {
            return "";
        }

        return ePass;
    }

    /**
     * Example: `dbType` "MySQL" with an empty port gives `dbPort` 3306 and `driverPath` equal to
     * `location` plus "lib/mysql.jar". SQL Server instead uses a fixed absolute jar path that is
     * not under `location`.
     */
    private void setDbInfo(InstallerProxy ip) {
        dbName = getVar(ip, "$DATABASE_NAME_1$");
        if ("".equals(dbName)) {
            // An empty database name defaults to "BrivedexSLM".
            dbName = "BrivedexSLM";
        }
        dbServer = getVar(ip, "$DATABASE_SERVER_1$");
        dbUser = getVar(ip, "$DATABASE_SERVER_2$");
        dbPass = getVar(ip, "$DATABASE_PASSWORD$");
        dbAuth = getAuthentication(ip);
        String port = getVar(ip, "$DATABASE_PORT_1$");
        // The port is only overridden when one was entered, and it must be numeric for
        // Integer.parseInt. Otherwise dbPort stays -1 and the branch below picks a default.
        if (!"".equals(port)) {
            dbPort = Integer.parseInt(port);
        }

        if (dbType.equals("SQL Server")) {
            driverName  = "jtds:sqlserver";
            driverClass = "net.sourceforge.jtds.jdbc.Driver";
            driverPath = "/common/jars/jtds/jtds-1.2.5.jar";
            dbt = DbCmd.DBType.MSSQL;
            if (dbPort == -1) {
                dbPort = 1433;
            }
        } else if (dbType.equals("MySQL")) {
            delim = ";";
            driverName  = "mysql";
            driverClass = "com.mysql.jdbc.Driver";
            driverPath = location + "lib/mysql.jar";
            dbt = DbCmd.DBType.MYSQL;
            if (dbPort == -1) {
                dbPort = 3306;
            }            
        } else { //assume Oracle
            delim = "/";
            driverName  = "oracle";
            driverClass = "oracle.jdbc.driver.OracleDriver";
            driverPath = location + "lib/oracle.jar";
            dbt = DbCmd.DBType.ORACLE;
            if (dbPort == -1) {
                dbPort = 1521;
            }            
        }
    }

    /**
     * Any non-empty value, whatever its text, counts as authentication turned on.
     */
    private boolean getAuthentication(InstallerProxy ip) {
        String auth = getVar(ip, "$DATABASE_AUTHENTICATION_1$");
        if ("".equals(auth)) {
            return false;
        }
        return true;
    }

    /**
     * os and arch are already lower-cased. The arch "i386" selects the 32-bit names, on Windows
     * "x86" too, and any os other than linux, solaris or sunos is handled as Windows.
     */
    private void setOsAndArch() {
        if ("linux".equals(os)) {
            if ("i386".equals(arch)) {
                plat = "LINUX_23";
            } else {
                plat = "LINUX_23_64";
            }
        } else if ("solaris".equals(os) || "sunos".equals(os)) {
            if ("i386".equals(arch)) {
                plat = "SOLARIS_10_i386";
            } else {
                plat = "SOLARIS_8_sparcv9";
            }
        } else { //windows
            if ("i386".equals(arch) || "x86".equals(arch)) {
                plat = "win32";
            } else {
                plat = "win64";
            }
            exe = ".exe";
        }
    }

    /**
     * Tries `$DATABASE_TYPE_1$` through `$DATABASE_TYPE_3$` in order and returns the first
     * non-empty value, or "" if all three are unset.
     */
    private String getDbType(InstallerProxy ip) {
        String result = "";
        for (int i=1; i < 4; i++) {
            result = getVar(ip, "$DATABASE_TYPE_" + i + "$");
            if (!"".equals(result)) {
                break;
            }
        }
        return result;
    }

    private String getInterfaceList(InetAddress[] interfaces) {
        if (interfaces == null) {
            return "localhost";
        }

        StringBuilder b = new StringBuilder();

        for (int i = 0; i < interfaces.length; i++) {
            if (i != 0) {
                b.append("|");
            }
            b.append(interfaces[i].getHostAddress());
        }

        log("interface list = " + b.toString());
        return b.toString();
    }

    /**
     * If reading robot.cfg throws, the exception is swallowed and `robot` stays "", so the
     * host-name fallback below is used.
     */
    protected void addInstallation(String component) {
        // get the robot name from robot/robot.cfg under the install location
        robot = "";
        try {
            robot = ConfigAdapter.getAttributeValue(location + "robot/robot.cfg", "/controller",
                                                    "hubrobotname");
        } catch(Exception e) {
        }

        // The fallback keeps the host name up to its first dot, so "host1.corp" becomes "host1",
        // and the target becomes "/domain/hub/host1".
        if ("".equals(robot)) {
            robot = hostname;
            int x = robot.indexOf(".");
            if (x != -1) {
                robot = robot.substring(0, x);
            }
        }
           
        createInstallation(component, "/" + domain + "/" + hub + "/" + robot);
    }

    /**
     * Example: the first call writes section <0> with time T, the current epoch seconds, and the
     * next call writes <1> with T+1. The section is merged into distsrv.cfg after its directory
     * has been created.
     */
    protected void createInstallation(String pkg, String robot) {
        // add an install_list entry to distsrv.cfg
        String cfgFile = location + "probes/service/distsrv/distsrv.cfg";

        createPath(cfgFile);

        StringBuilder b = new StringBuilder();

        if (installTime == 0) {
            installTime = (int)(System.currentTimeMillis()/1000);
        }
        else {
            installTime++;
        }

        b.append("<install_list>\n");
        b.append("   <" + sId + "> overwrite\n");
        b.append("      job_id = server-setup\n");
        b.append("      job_description = "+PRODUCT_NAME+" installation\n");
        b.append("      package_name = " + pkg + "\n");
        b.append("      package_version =\n");
        b.append("      robot = " + robot + "\n");
        b.append("      time_entered = " + installTime + "\n");
        b.append("      time_started = 0\n");
        b.append("      time_finished = 0\n");
        b.append("      time_scheduled = " + installTime + "\n");
        b.append("   </" + sId + ">\n");
        b.append("</install_list>\n");

        updateCfgWithString(b.toString(), cfgFile);

        sId++;
    }

    /**
     * The path must contain a directory part; `getParent` returns null for a bare file name, and
     * `new File(null)` then throws.
     */
    protected void createPath(String path) {
        File file = new File(path);
        File parent = new File(file.getParent());

        if (!parent.exists()) {
            parent.mkdirs();
        }
    }


    /**
     * Failures are only logged, so a config write that fails does not stop the installer.
     */
    protected void updateCfgWithString(String str, String cfg) {
        try {
            ConfigAdapter.updateFileUsingString(str.toString(), cfg);
        } catch(Exception e) {
            log("Caught " + e + " adding to " + cfg);
            e.printStackTrace();
        }
    }

    /**
     * The job id is `source`, a hyphen and the current time in milliseconds; the log line prints
     * the word "TIME" where that timestamp goes.
     */
    protected void distributePackage(String pack, NimBusAddress dist,
                                     NimBusAddress dest, String sid, String source) {
        log("Distributing " + pack + " to " + dest.getRobotAddress() +
            " via " + dist);

        long timestamp = System.currentTimeMillis();

        log("Calling addJob("+dist + "," + source + "-" + "TIME, NULL, " +
             pack + ", " + dest.getRobotAddress() + ")");

        try {
            ProbeControl.addJob(dist.toString(), source + "-" + timestamp,
                                sid, pack, dest);
        } catch(NimException ne) {
            log("Caught " + ne + " while distributing package.");
            ne.printStackTrace();
        }
    }

    /**
     * Expects six "/"-separated fields; fewer than six makes the indexing below throw
     * `ArrayIndexOutOfBoundsException`, which is not caught.
     */
    protected void addLicenseToDistsrv(String lic) {
        String[] parts = lic.split("/"); // {name/info/ip/number/expire/code}

        String cfg = location + "probes/service/distsrv/distsrv.cfg";

        StringBuffer b = new StringBuffer();

        b.append("<licenses>\n");
        // The first field names the section, so a license starting with "NimBUS" is written under
        // <NimBUS>.
        b.append("   <" + parts[0] + ">\n");
        b.append("      version = \n");
        b.append("      info = " + parts[1] + "\n");
        b.append("      ip = " + parts[2] + "\n");
        b.append("      number = " + parts[3] + "\n");
        b.append("      expire = " + parts[4] + "\n");
        b.append("      code = " + parts[5] + "\n");
        b.append("   </" + parts[0] + ">\n");
        b.append("</licenses>\n");

        updateCfgWithString(b.toString(), cfg);
    }

    /**
     * Writes without flushing, so lines reach the file when the buffer fills or when `closeLog`
     * runs.
     */
    protected void log(String line) {
       try {
           if(writer != null) {
                writer.write(line + "\n");
           }
        } catch(IOException ioe) {
            System.out.println("Can't write to logfile: " + ioe);
            ioe.printStackTrace();
        }
    }

    /**
     * Replaces the installer-supplied `domain` and `hub` with the values in hub.cfg and reads
     * `robot` from robot.cfg. If a read throws, the fields not yet reached keep their old values.
     */
    protected void getHubInfo(IAProxy ia) {
        try {
            NimConfig cfg = new NimConfig(location+"hub/hub.cfg");
            domain = cfg.getValueAsString("hub", "domain");
            hub = cfg.getValueAsString("hub", "hubname");

            cfg = new NimConfig(location+"robot/robot.cfg");
            robot = cfg.getValueAsString("controller", "hubrobotname");
            waspRobot = getVar(ia, "$WASP_1$");
            waspHub = getVar(ia, "$WASP_HUB_1$");
            log("WASP_HUB_1="+waspHub);
            // An empty WASP hub defaults to the hub name just read from hub.cfg.
            if (waspHub == null || "".equals(waspHub)) {
                waspHub = hub;
            }           

        } catch(NimException ne) {
            log("Caught exception getting hub info: " + ne);
            ne.printStackTrace();
        }
    }

    /**
     * Logs in with `user`, which defaults to "administrator", and the password read from the
     * installer.
     */
    protected String logOntoRobot(NimBusAddress addr) throws NimException {
        log("Logging into hub (" + addr.getRobotAddress() + ") as " + user);
        return Security.loginWithAddr(user, pass, addr.getRobotAddress());
    }

    /**
     * Uses a wait value of 30.
     */
    protected void restartProbe(NimBusAddress addr, String sid) throws Exception {
        restartProbe(addr, sid, 30);
    }

    /**
     * The restart send is closed in `finally`, and a failed send is only logged, so the wait below
     * runs in every case, using this host's `ipaddr`.
     */
    protected void restartProbe(NimBusAddress addr, String sid, int wait) throws Exception {
        // restart the probe
        NimRequest req = new NimRequest(addr.toString(), "_restart");

        try {
            req.sendImpersonate(sid);
            log("Sent restart to " + addr.toString());
        } catch(NimException ne) {
            log("Failed sending reset to: " + addr.toString() + " " + ne);
            ne.printStackTrace();
        } finally {
            req.close();
        }

        log("Waiting for " + addr.toString() + " to restart");
        ProbeControl.waitForResponse(wait, addr.toString(), null, ipaddr);

        log("The " + addr.toString() + " has been started");
    }
}

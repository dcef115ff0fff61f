/*
 * Configures a freshly installed server in three phases. First it rewrites probe, hub, robot and
 * package configuration files under the inherited install location. Then it starts the services
 * and appends a versions record. Finally it patches the console HTML pages, waits for the hub,
 * controller and httpd probes, initialises security and runs the SQL creation scripts. Most steps
 * build a config fragment as text and merge it with updateCfgWithString, so the call order decides
 * the merge order in shared files such as hub.cfg and installed.pkg. serverPort is the only state
 * carried between phases: updateHttpd picks it and updateHtml writes it into URLs.
 */
package com.brivedex.install;

import com.brivedex.install.config.ConfigAdapter;
import com.brivedex.install.db.DbCmd;
import com.brivedex.install.db.DbConnection;
import com.brivedex.install.db.SLMCmds;
import com.brivedex.install.license.Otp;
import com.brivedex.install.probe.ProbeControl;
import com.brivedex.install.process.RunNms;
import com.brivedex.install.security.Security;
import com.brivedex.install.string.Html;
import com.brivedex.nimbus.NimException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Performs all configuration tasks following the brivedex GUI install.
 */
public class NmsConfigurer extends InstallBase {

  /**
   * Chosen by findOpenPort inside updatePackages and read later by updateHtml; it stays 0 until
   * updateHttpd runs and is -1 when no candidate port could be bound.
   */
  private int serverPort;

  public void install(InstallerProxy ip) throws InstallException
  {
    // The log path is built from the installer's $USER_INSTALL_DIR$ variable and set before the
    // base install runs.
    setLogFile(getVar(ip, "$USER_INSTALL_DIR$") + "/nms_install.log");
    super.install(ip);

    // Config files are written before startNms launches the services, and completeInstall then
    // waits on and talks to those running services, so these calls keep this order.
    try {
      updatePackages(ip);

      // must start hub and controller before calling any hub or nas commands
      // starts hub and robot.
      startNms();

      writeVersions();

      completeInstall();
    } catch(Exception e) {
      log("Caught exception: " + e);
      e.printStackTrace();
    }

    closeLog();
  }

  private void completeInstall() {

    updateHtml();

    // wait for hub, controller and httpd to respond
    waitForNim();

    // do this before creating DB and any other hub commands
    initSecurity();

    runDbScripts();
  }

  private void runDbScripts() {
    // Connects with the inherited database settings, passing 60 positionally, and selects dbName
    // as the catalog; if that throws, the connection is closed and no script runs.
    DbConnection conn = new DbConnection(  dbServer,
                                           dbPort,
                                           driverName,
                                           driverClass,
                                           driverPath,
                                           dbAuth,
                                           dbUser,
                                           dbPass,
                                           60,
                                           dbName );
    log("Loading driver for " + conn.toString() + "\npath=" + driverPath);
    conn.loadDriver();
    log("Got driver");

    try {
      conn.setCatalog(dbName);
    } catch (SQLException e) {
      e.printStackTrace();
      conn.close();
      return;
    }

    // Only a MySQL database gets the permissions step, and its boolean result is only logged.
    if( dbType.equals("MySQL") ) {
      log("Setting Permissions");
      boolean perm = SLMCmds.setPermissionsMySQL(conn, dbUser, location);
      log("setPermissionsMySQL returned " + perm);
    }

     log("STARTING DB SCRIPTS");
    // Scripts run in this fixed order with the inherited delimiter; nothing here checks a result
    // from runFile before moving on to the next file.
    String file = location + "SLM/SLM-create.sql";
    DbCmd.runFile(conn, file, delim);

    file = location + "NIS/NIS-create.sql";
    DbCmd.runFile(conn, file, delim);

    file = location + "SLM/nis_server_create.sql";
    DbCmd.runFile(conn, file, delim);

    file = location + "NIS/ace/scripts/ACE-CREATE-TABLES.sql";
    DbCmd.runFile(conn, file, delim);

    file = location + "NIS/ace/scripts/ACE-WIN-SERV.sql";
    DbCmd.runFile(conn, file, delim);

    file = location + "NIS/ace/scripts/ACE-UNX-SERV.sql";
    DbCmd.runFile(conn, file, delim);

    file = location + "NIS/ace/scripts/ACE-NET-PRT.sql";
    DbCmd.runFile(conn, file, delim);

    file = location + "NIS/ace/scripts/ACE-NET-ROUTER.sql";
    DbCmd.runFile(conn, file, delim);

    file = location + "NIS/ace/scripts/ACE-SET-AUTOCONFIG-MANAGED-SYSTEM-ONLY.sql";
    DbCmd.runFile(conn, file, delim);

    // The path is assigned first, but runFile executes it only after createDiscoveryScript has
    // been given the install location, robot and all discovery settings, so that call must stay
    // before runFile.
    file = location + "SLM/DISCOVERY-create.sql";
    SLMCmds.createDiscoveryScript(
      location, robot, discoExclude, discoNet, discoSnmpPass,
      discoWmiDomain, discoWmiUser, discoWmiPass, discoShellUser,
      discoShellPass, dbt
    );
    DbCmd.runFile(conn, file, delim);
    conn.close();

  }

  private void initSecurity() {
    try {
      log("Init Security attempting to login to "+hub);
      // Logs in to the hub as administrator with the inherited password; the returned session id
      // is only logged, and a NimException is logged without stopping completeInstall, so the DB
      // scripts still run.
      String sid = Security.initialize(hub, "administrator", pass);
      log("SID for security = " + sid);
    } catch (NimException ne) {
      log("Initialize security caught " + ne);
      ne.printStackTrace();
    }
  }

  private void waitForNim() {
    try {
      log("Waiting for hub on "+ipaddr);
      // Waits for each probe in turn, each time passing 180 as the first argument; the first
      // exception skips the remaining waits but completeInstall carries on.
      ProbeControl.waitForResponse(180, "hub", null, ipaddr);

      log("Waiting for controller on " + ipaddr);
      ProbeControl.waitForResponse(180, "controller", null, ipaddr);

      log("Waiting for httpd on " + ipaddr);
      ProbeControl.waitForResponse(180, "httpd", null, ipaddr);
    } catch (Exception e) {
      log("Caught " + e + " waiting for httpd.");
      e.printStackTrace();
    }
  }

  private void startNms() {
    String script;

    // The check is case-insensitive, so any os value containing windows runs nimbus.exe with
    // -install, and every other os runs inst_init.sh.
    if (os.toLowerCase().contains("windows")) {
      script = location + "bin/nimbus.exe -install";
    } else {
      script = location + "bin/inst_init.sh";
    }
    log("Calling RunNms.execute()");
    RunNms.execute(os, script);
  }

  private void updateHtml() {
    // serverAddr has the form /domain/hub/robot; for example domain d1, hub h1 and robot r1 give
    // /d1/h1/r1, and the server tags get /d1/h1/r1/hub paired with ipaddr.
    String serverAddr = "/" + domain + "/" + hub + "/" + robot;
    try {
      Html.replaceURLInFile(
      location+"/install/cab/startConsole.htm", "http://"+hostname+":"+serverPort+"/cab/ac.htm");
      Html.insertServerTagInFile(location+"/install/cab/startConsole.htm", serverAddr+"/hub", ipaddr);

      Html.replaceURLInFile(
      location+"/install/cab/startSLM.htm", "http://"+hostname+":"+serverPort+"/cab/slm.htm");

      Html.replaceURLInFile(
      location+"/install/cab/startManager.htm", "http://"+hostname+":"+serverPort+"/cab/mgr.htm");
      Html.insertServerTagInFile(location+"/install/cab/startManager.htm", serverAddr+"/hub", ipaddr);

      Html.insertServerTagInFile(location+"/install/cab/console.htm", serverAddr+"/hub", ipaddr);
      Html.insertServerTagInFile(location+"/install/cab/nimbus.htm", serverAddr+"/hub", ipaddr);
    } catch(Exception e) {
      log("Caught " + e + " updating HTML");
      e.printStackTrace();
    }
  }

  /**
   * Updates the configuration and installed packages on the local machine.
   *
   */
  private void updatePackages(InstallerProxy ip) {

    // java_jre is registered before the components. updateDataEngine and updateNas each merge a
    // postroute section into hub/hub.cfg on either side of updateHub's own hub.cfg changes, and
    // updateHttpd must run to set serverPort, so reordering these calls changes the merge sequence
    // and what updateHtml sees.
    addInstallation("java_jre");

    updateDistSrvr();
    updateDataEngine();

    updateHub();
    updateHttpd();
    updateRobot();
    updateNas();

    updateAssetMgmt();
    updateSlaEngine();
    updateQosEngine();

    updateDiscovery();

    updateCiscoMonitor();
    updateInterfaceTraffic();
    updateNetConnect();
    updateRsp();
    updateAudit();
    updateDiscoServer();

    // Runs last and is the only step here that writes robot/robot.cfg.
    updateFirstProbePort();
  }

  /**
   * Updates a probe configuration by using ConfigAdapter.updateFileUsingFile and a '.cfx' file located
   * in the probe directory.
   * @param dir The probe directory, relative to the install location.
   * @param file The base name of the '.cfx' and '.cfg' files used for the update.
   */
  private void updateCfg(String dir, String file) {
    // For example dir hub and file hub merge <location>/hub/hub.cfx into <location>/hub/hub.cfg; a
    // failure is logged and the caller continues with its next step.
    String subDir = location + File.separator + dir + File.separator;
    try {
      ConfigAdapter.updateFileUsingFile(subDir + file + ".cfx", subDir + file + ".cfg");
    } catch (Exception e) {
      log("Configuration Update caught: " + e + "\n");
      e.printStackTrace();
    }
  }

  /**
   * Appends one line of the form M-d-yyyy:Brivedex Server:4.30 on each run. The file is never
   * truncated.
   */
  private void writeVersions() {

    String v = location + "versions.txt";
    File version = new File(v);
    try {
      if (!version.exists()) {
        version.createNewFile();
      }
      String date = new SimpleDateFormat("M-d-yyyy").format(new Date());
      BufferedWriter bw = new BufferedWriter(new FileWriter(v, true));
      bw.write(date + ":" + "Brivedex Server" + ":" + "4.30");
      bw.newLine();
      bw.flush();
      bw.close();
    } catch (Exception e) {
      log("Couldn't update versions.txt: " + e);
      e.printStackTrace();
    }
  }

  private void updateFirstProbePort() {
    String file = location + "robot/robot.cfg";

    StringBuilder builder = new StringBuilder();
    // An empty probePort skips parsing and goes straight to the delete path below; a null value
    // reaches parseInt and is caught as a NumberFormatException.
    if (!"".equals(probePort)) {
      try {
        int port = Integer.parseInt(probePort);

        // Only 1 to 64999 is accepted: for example 48000 writes first_probe_port = 48000 plus
        // set_qos_source = yes and returns, while 0, 70000 or abc fall through to the delete path.
        if (port > 0 && port < 65000) {
          // set <first_probe_port> to <port>
          builder.append("<controller> overwrite\n");
          builder.append("    first_probe_port = " + port + "\n");
          builder.append("    set_qos_source = yes\n");
          builder.append("</controller>\n");

          updateCfgWithString(builder.toString(), file);
          return;
        }
      } catch (NumberFormatException nfe) {
        log("FirstProbePort=" + probePort + " is not a number.");
      }
    }
    // otherwise delete it
    builder.append("<controller> delete\n");
    builder.append("    first_probe_port = \n");
    builder.append("</controller>\n");

    updateCfgWithString(builder.toString(), file);

    // The builder is not reset, so this second merge repeats the delete section followed by the
    // set_qos_source overwrite.
    builder.append("<controller> overwrite\n");
    builder.append("    set_qos_source = yes\n");
    builder.append("</controller>\n");

    updateCfgWithString(builder.toString(), file);
  }

  private void updateDiscoServer() {
    addInstallation("discovery_server");
  }

  private void updateAudit() {
    addInstallation("audit");
  }

  private void updateRsp() {
    // Each licensed package follows the same pattern: generate a licence for its name from
    // interfaceList with the arguments 1 and 30, add it to distsrv, then register the package.
    String lic = Otp.generateLicense("rsp", "Auto generated", interfaceList, 1, 30);
    addLicenseToDistsrv(lic);
    addInstallation("rsp");
  }

  private void updateNetConnect() {
    String lic = Otp.generateLicense("net_connect", "Auto generated", interfaceList, 1, 30);
    addLicenseToDistsrv(lic);
    addInstallation("net_connect");
  }

  private void updateInterfaceTraffic() {
    String lic = Otp.generateLicense("interface_traffic", "Auto generated", interfaceList, 1, 30);
    addLicenseToDistsrv(lic);
    addInstallation("interface_traffic");
  }


  /**
   * Adds a cisco_monitor license to distsrv and adds cisco_monitor to the installed packages.
   */
  private void updateCiscoMonitor() {
    String lic = Otp.generateLicense("cisco_monitor", "Auto generated", interfaceList, 1, 30);
    addLicenseToDistsrv(lic);
    addInstallation("cisco_monitor");
  }

  private void updateDiscovery() {
    updateDiscoveryAgent();
    updateAceProbe();
  }

  private void updateDiscoveryAgent() {
    // The path is created before merging; the setup section sets threads = 1 for nimbus, snmp and
    // shell and 2 for wmi, and the probe is registered afterwards.
    String cfg = location + "probes/service/discovery_agent/discovery_agent.cfg";
    createPath(cfg);

    StringBuilder builder = new StringBuilder();
    builder.append("<setup>\n");
    builder.append("  <nimbus>\n");
    builder.append("      threads = 1\n");
    builder.append("  </nimbus>\n");
    builder.append("  <snmp>\n");
    builder.append("      threads = 1\n");
    builder.append("  </snmp>\n");
    builder.append("  <shell>\n");
    builder.append("      threads = 1\n");
    builder.append("  </shell>\n");
    builder.append("  <wmi>\n");
    builder.append("      threads = 2\n");
    builder.append("  </wmi>\n");
    builder.append("</setup>\n");

    updateCfgWithString(builder.toString(), cfg);
    addInstallation("discovery_agent");
  }

  private void updateAceProbe() {
    addInstallation("ace");
  }

  private void updateSlaEngine() {
    addInstallation("sla_engine");
  }

  private void updateQosEngine() {
    addInstallation("qos_engine");
  }

  private void updateDataEngine() {

    updateDeHub();
    // SLM-QOS is generated with 100 where SLM-GUI and SLM-SLA get 1; all three go to distsrv
    // before data_engine is registered, and updateDeHub first adds the hub postroute.
    String lic = Otp.generateLicense("SLM-QOS", "Auto generated", interfaceList, 100, 30);
    addLicenseToDistsrv(lic);
    lic = Otp.generateLicense("SLM-GUI", "Auto generated", interfaceList, 1, 30);
    addLicenseToDistsrv(lic);
    lic = Otp.generateLicense("SLM-SLA", "Auto generated", interfaceList, 1, 30);
    addLicenseToDistsrv(lic);
    addInstallation("data_engine");
  }

  private void updateDeHub() {
    String cfg = location + "hub/hub.cfg";
    createPath(cfg);

    // Adds a postroute entry in hub.cfg that attaches data_engine to the QOS_MESSAGE and
    // QOS_DEFINITION subjects.
    String de =
            "<postroute>\n" +
            "   <data_engine> overwrite\n" +
            "      active = yes\n" +
            "      type = attach\n" +
            "      subject = QOS_MESSAGE,QOS_DEFINITION\n" +
            "   </data_engine>\n" +
            "</postroute>\n";
    updateCfgWithString(de, cfg);
  }

  private void updateHub() {

    // The package record comes first, then the .cfx merge into hub.cfg, then the domain, hubname
    // and license values, so these are merged after the .cfx update.
    updateHubPkg();
    updateCfg("hub", "hub");
    addDomainInfo();
  }

  private void addDomainInfo() {
    String cfg = location + "hub/hub.cfg";
    createPath(cfg);
    String change = "<hub> overwrite\n" +
                    "  domain = " + domain + "\n" +
                    "  hubname = " + hub + "\n" +
                    "  license = " + license + "\n" +
                    "</hub>\n";
    updateCfgWithString(change, cfg);
  }

  private void updateHubPkg() {
    String pkg = location + "robot/pkg/inst/installed.pkg";
    createPath(pkg);
    // Install date is the current Unix time in whole seconds, cast to int.
    int seconds = (int)(System.currentTimeMillis() / 1000L);

    StringBuilder builder = new StringBuilder();
    // Clears the hub version in an overwrite section, then adds a section keyed by plat listing
    // the hub binary and hub.cfx under dir hub; with an exe suffix of .exe, the binary entry would
    // be <hub.exe>.
    builder.append("<hub> overwrite\n");
    builder.append("   version = \n");
    builder.append("</hub>\n");
    builder.append("<hub>\n");
    builder.append("   <" + plat + ">\n");
    builder.append("      update = hub\n");
    builder.append("      install_date = " + seconds + "\n");
    builder.append("      <files>\n");
    builder.append("         <hub" + exe + ">\n");
    builder.append("            dir = hub\n");
    builder.append("            check = yes\n");
    builder.append("         </hub" + exe + ">\n");
    builder.append("         <hub.cfx>\n");
    builder.append("            dir = hub\n");
    builder.append("            check = yes\n");
    builder.append("         </hub.cfx>\n");
    builder.append("      </files>\n");
    builder.append("   </" + plat + ">\n");
    builder.append("</hub>\n");
    updateCfgWithString(builder.toString(), pkg);
  }

  private void updateDistSrvr() {
    updateDistSrvPkg();
    String distDir = "probes" + File.separator + "service" + File.separator + "distsrv";
    updateCfg(distDir, "distsrv");
    // After the .cfx merge into distsrv.cfg, setup loglevel is set to 5 on top of it.
    updateCfgWithString("<setup> overwrite\n    loglevel = 5\n</setup>\n", location +"probes/service/distsrv/distsrv.cfg");
  }

  private void updateDistSrvPkg() {
    String pkg = location + "robot/pkg/inst/installed.pkg";
    createPath(pkg);

    int seconds = (int)(System.currentTimeMillis() / 1000L);

    StringBuilder builder = new StringBuilder();
    builder.append("<distsrv> overwrite\n");
    builder.append("   version = \n");
    builder.append("</distsrv>\n");
    builder.append("<distsrv>\n");
    builder.append("   <" + plat + ">\n");
    builder.append("      update = distsrv\n");
    builder.append("      install_date = " + seconds + "\n");
    builder.append("      <files>\n");
    builder.append("         <distsrv" + exe + ">\n");
    builder.append("            dir = probes/service/distsrv\n");
    builder.append("            check = yes\n");
    builder.append("         </distsrv" + exe + ">\n");
    builder.append("         <distsrv.cfx>\n");
    builder.append("            dir = probes/service/distsrv\n");
    builder.append("            check = yes\n");
    builder.append("         </distsrv.cfx>\n");
    builder.append("      </files>\n");
    builder.append("   </" + plat + ">\n");
    builder.append("</distsrv>\n");
    updateCfgWithString(builder.toString(), pkg);
  }

  private void updateHttpd() {
    // The same port goes into serverPort for updateHtml and into httpd.cfg. updateControllerCfg
    // then sets the controller's httpd section to active = no.
    serverPort = findOpenPort();
    log("Found open port at " + serverPort);
    updateHttpdCfg(serverPort);
    updateControllerCfg();
    addInstallation("httpd");
  }

  private int findOpenPort() {
    // Stays -1 when every candidate fails to bind, and updateHttpd then writes that -1 as the
    // httpd port.
    int port = -1;
    ArrayList<Integer> portList = new ArrayList<Integer>();
    String cfg = location + "probes/service/httpd/httpd.cfg";
    File httpdCfg = new File(cfg);

    // A port already set in httpd.cfg is tried before the fixed list, so a reinstall keeps it when
    // it is free; a non-numeric value makes Integer.valueOf throw, which is logged, leaving only
    // the fixed list.
    if (httpdCfg.exists()) {
      // get the current value
      try {
        String p = ConfigAdapter.getAttributeValue(cfg, "setup", "port");
        if ( !("".equals(p)) && p != null)
          portList.add(Integer.valueOf(p));
      }
      catch (Exception e) {
        log("Caught " + e + " reading port from " + cfg);
        e.printStackTrace();
      }
    }
    portList.add(8008);
    portList.add(8088);
    portList.add(8000);
    portList.add(6000);
    portList.add(591);
    portList.add(777);
    portList.add(4848);
    portList.add(80);
    portList.add(8080);

    // The first candidate that tryPort can bind wins; a stored port equal to a list entry is
    // simply tried twice.
    for (int i = 0; i < portList.size(); i++) {
      port = tryPort((portList.get(i)).intValue());
      if (port != -1)
        break;
    }
    return port;
  }

  private int tryPort(int p) {
    try {
      // Binding and closing a ServerSocket tests whether the port is free right now; any
      // IOException, for example from a port already in use, turns the result into -1.
      ServerSocket serv = new ServerSocket(p);
      serv.close();
    } catch (IOException io) {
      p = -1;
    }
    return p;
  }

  private void updateHttpdCfg(int startPort) {
    String cfgFile = location + "probes/service/httpd/httpd.cfg";
    createPath(cfgFile);

    StringBuilder builder = new StringBuilder();
    // rootdir points at the install subdirectory, which holds the cab pages that updateHtml edits,
    // and port is the port found by findOpenPort.
    builder.append("<setup> overwrite\n");
    builder.append("   rootdir = " + location + "install\n");
    builder.append("   port = " + startPort + "\n");
    builder.append("   run_once = generate_setup\n");
    builder.append("</setup>\n");
    updateCfgWithString(builder.toString(), cfgFile);
  }

  private void updateControllerCfg() {
    String cfg = location + "robot/controller.cfg";
    createPath(cfg);

    StringBuilder builder = new StringBuilder();
    builder.append("<httpd> overwrite\n");
    builder.append("   active = no\n");
    builder.append("</httpd>\n");
    updateCfgWithString(builder.toString(), cfg);
  }

  private void updateRobot() {
    updateRobotPkg();

    //update hdb config.
    updateHdb();

    //spooler
    updateCfg("robot", "spooler");
    updateSpoolerCfg();
  }

  private void updateRobotPkg() {
    String pkg = location + "robot/pkg/inst/installed.pkg";
    createPath(pkg);
    int seconds = (int)(System.currentTimeMillis() / 1000L);

    StringBuilder builder = new StringBuilder();
    // Unlike the hub and distsrv records, robot_update gets a fixed version 5.10 and its platform
    // section is itself marked overwrite. It lists controller and spooler under robot and hdb
    // under probes/service/hdb.
    builder.append("<robot_update> overwrite\n");
    builder.append("   version = 5.10\n");
    builder.append("</robot_update>\n");
    builder.append("<robot_update>\n");
    builder.append("   <" + plat + "> overwrite\n");
    builder.append("      update = controller, spooler, hdb\n");
    builder.append("      install_date = " + seconds + "\n");
    builder.append("      <files>\n");
    builder.append("         <controller" + exe + ">\n");
    builder.append("            dir = robot\n");
    builder.append("            check = yes\n");
    builder.append("         </controller" + exe + ">\n");
    builder.append("         <spooler" + exe + ">\n");
    builder.append("            dir = robot\n");
    builder.append("            check = yes\n");
    builder.append("         </spooler" + exe + ">\n");
    builder.append("         <hdb" + exe + ">\n");
    builder.append("            dir = probes/service/hdb\n");
    builder.append("            check = yes\n");
    builder.append("         </hdb" + exe + ">\n");
    builder.append("      </files>\n");
    builder.append("   </" + plat + ">\n");
    builder.append("</robot_update>\n");
    updateCfgWithString(builder.toString(), pkg);
  }

  private void updateHdb()
  {
    String hdbDir = "probes" + File.separator + "service" + File.separator + "hdb";
    updateCfg( hdbDir, "hdb" );
  }

  private void updateSpoolerCfg() {
    String spool = location + "robot/spooler.cfg";
    createPath(spool);
    // Merges a bare logfile line, with no section and no trailing newline, after the spooler .cfx
    // merge.
    updateCfgWithString("logfile = spooler.log", spool);
  }

  private void updateNas() {
    // Clears the nas section in controller.cfg, attaches nas to alarm messages in hub.cfg, then
    // adds the NAS-SCRIPTING licence and registers nas before the directory removal.
    updateNasController();
    updateNasHub();
    String lic = Otp.generateLicense("NAS-SCRIPTING", "Auto generated", interfaceList, 1, 30);
    addLicenseToDistsrv(lic);
    addInstallation("nas");
    removeNasDir();
  }

  /**
   * Clears out nas section from controller.cfg.
   */
  private void updateNasController() {
    String cfg = location + "robot/controller.cfg";
    createPath(cfg);
    String nas = "<nas> clear\n</nas>";
    updateCfgWithString(nas, cfg);
  }

  private void updateNasHub() {
    String cfg = location + "hub/hub.cfg";
    createPath(cfg);
    String nas =
            "<postroute>\n" +
            "   <nas> overwrite\n" +
            "      active = yes\n" +
            "      type = attach\n" +
            "      subject = alarm\n" +
            "   </nas>\n" +
            "</postroute>\n";
    updateCfgWithString(nas, cfg);
  }

  // Remove the nas directory if it exists
  private void removeNasDir() {
    File nas = new File(location + "probes/service/nas");
    if(nas.exists()) {
      // File.delete only removes a file or an empty directory, and its boolean result is not
      // checked here.
      nas.delete();
    }
  }

  private void updateAssetMgmt() {
    addInstallation("assetmgmt");
  }

  @Override
  public String getInstallStatusMessage() {
    // Supplies no status text during install.
    return null;
  }

  /**
   * Runs the base uninstall, logging to nms_uninstall.log, then closes the log file.
   * @param uip
   * @throws InstallException
   */
  public void uninstall(UninstallerProxy uip) throws InstallException
  {
    setLogFile(getVar(uip, "$USER_INSTALL_DIR$") + "/nms_uninstall.log");
    super.uninstall(uip);

    closeLog();
  }

  @Override
  public String getUninstallStatusMessage() {
    return null;
  }
}

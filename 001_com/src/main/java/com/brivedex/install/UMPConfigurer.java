package com.brivedex.install;

import com.brivedex.install.db.DbCmd;
import com.brivedex.install.db.DbConnection;
import com.brivedex.install.probe.NimBusAddress;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.sql.SQLException;

public class UMPConfigurer extends InstallBase {
	private String installerName = "UR";
	//the packages to deploy
	private String[] installPkgs = {"java_jre","dashboard_engine","dap",
			"wasp","ump_nms","ump_accountadmin","ump_alarmconsole",
			"ump_customdashboards","ump_dashboarddesigner","ump_discoverystatus",
			"ump_dynamicviews","ump_listdesigner","ump_maintenancemode","ump_nimsoftremoteadmin",
			"ump_qoschart","ump_reports","ump_umpmedia"};
	//the packages to UNdeploy
	private String[] deletePkgs = {"wasp_ur_delete"};
	//the probes to bounce after install
	private String[] restartProbes = {"nas","wasp"};
	//the db scripts to run for install, built once location is known
	private String[] sqlScripts() {
		return new String[] {
			location+"UMP/mysql/grant-permissions.sql",
			location+"UMP/mysql/nas_create.sql",
			location+"UMP/mysql/mysql_discovery_server_create.sql",
			location+"UMP/mysql/nis-1-prerequisits.sql",
			location+"UMP/mysql/nis-1-types.sql",
			location+"UMP/mysql/nis-2-tables.sql",
			location+"UMP/mysql/nis-3a-data.sql",
			location+"UMP/mysql/nis-3b-data.sql",
			location+"UMP/mysql/nis-4-procs-common.sql",
			location+"UMP/mysql/nis-5-procs-designer.sql",
			location+"UMP/mysql/nis-6-procs-player.sql",
			location+"UMP/mysql/nis-6-procs-dap.sql",
			location+"UMP/mysql/nis-7-triggers.sql",
			location+"UMP/mysql/nis-utl.sql",
			location+"UMP/mysql/nis-9-finish.sql",
			location+"UMP/mysql/nis-xx-versions.sql"
		};
	}
	
	/**
	 * Set the default Database Type and Delimiter
	 */
	public UMPConfigurer() {
		// Defaults; delim is handed to DbCmd.runFile as the script batch separator.
		dbType = "SQL Server";
		delim = "GO";
	}
	public void install(InstallerProxy ip) throws InstallException {
		// The log file is set before super.install so later logging in this run goes to it.
		String log =  getVar(ip,"$USER_INSTALL_DIR$")+"/"+installerName+"_install.log";
		setLogFile(log);
		
		super.install(ip);
		//initialize variables
		getHubInfo(ip);
		
		// Steps run in this order; the first exception skips the rest and is only logged, so
		// closeLog always runs. A catalog failure in runDbScripts just returns, so distribution
		// still proceeds.
		try {
			runDbScripts();
			log("Calling distsrv to send packages to wasp robot "+waspRobot+"!");
			distribute(installPkgs);	
			updateNasCfg();
			//restart some probes
			restartProbes();
		} catch (Exception e) {
			log("Caught exception : "+e);
			e.printStackTrace();
		}
		
		closeLog();
	}
	
	/**
	 * Does the heavy lifting, connects to distsrv on this robot
	 * logs into it, and distributes packages to $waspRobot
	 * 
	 * @throws Exception 
	 */
	private void distribute(String[] pkgs) throws Exception {
		String distsrv = "distsrv";
		//create the probe addresses
		NimBusAddress dist = new NimBusAddress(domain, hub, robot, distsrv);
		
		//log onto distsrv
		String sid = logOntoRobot(dist);
		
		//cycle distsrv, to start a fresh session
		restartProbe(dist, sid, 30);
		
		// No probe name here: the target is the wasp robot itself.
		NimBusAddress dest = new NimBusAddress(domain, waspHub, waspRobot, "");
		
		//dist this package
		for (String s : pkgs) {
			distributePackage(s, dist, dest, sid, installerName);
		}
	}
	private void addLicense() {
	}
	/**
	 * Grabs and runs the various SQL scripts
	 */
	private void runDbScripts() {
		log("RunDbScripts");
		DbConnection conn = new DbConnection(dbServer, dbPort, driverName, driverClass, driverPath, dbAuth, dbUser, dbPass, 60, dbName);
		log("Loading driver for "+conn.toString()+"\npath="+driverPath);
		conn.loadDriver();
		log("Got driver");
		try {
			log("Setting catalog to "+dbName);
			conn.setCatalog(dbName);
		} catch (SQLException e) {
			log("Caught exception setting catalog "+dbName);
			e.printStackTrace();
			conn.close();
			return;
		}
		// Scripts run in array order over one connection.
		for (String s : sqlScripts()) {
			log("Running db script"+s);
			DbCmd.runFile(conn, s, delim);
		}
		conn.close();
	}
	
	/**
	 * Loops through the local probes listed in restartProbes and 
	 * gently kicks them into a fresh session
	 */
	private void restartProbes() {
		try {
			// One failure ends the loop, so an error on nas leaves wasp unrestarted.
			for (String probe : restartProbes) {
				NimBusAddress addr = new NimBusAddress(domain, hub, robot, probe);
				String sid = logOntoRobot(addr);
				restartProbe(addr, sid, 30);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void updateNasCfg() {
		log("updating NAS config");
		String cfg = location+"nas/nas.cfg";
		// createPath runs before the write so the cfg file can be updated on a fresh install.
		createPath(cfg);
		String nas = "   <setup> overwrite\n"+
					"      nis_bridge = yes\n"+
					"   </setup>\n";
		updateCfgWithString(nas,cfg);
	}
	//---------------------------------------------------------------------------------
	// --- UnInstaller Methods
	//---------------------------------------------------------------------------------
	public void uninstall(UninstallerProxy uip) throws InstallException {
		String log =  getVar(uip,"$USER_INSTALL_DIR$")+"/"+installerName+"_uninstall.log";
		setLogFile(log);
		
		super.uninstall(uip);
		//initialize variables
		getHubInfo(uip);
		

		
		//delete package
		try {
			
			// Removal uses the install route: distsrv is cycled and the delete package is
			// distributed to the wasp robot.
			distribute(deletePkgs);
		} catch (Exception e) {
			log("Failed trying to delete "+installerName+waspRobot+" "+e.toString());
			e.printStackTrace();
		}
		closeLog();
	}
}

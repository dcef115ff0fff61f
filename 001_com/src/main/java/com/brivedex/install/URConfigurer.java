/*
 * Sets up the unified reporter during install and removes it during uninstall. install names its
 * log file, calls the base setup and getHubInfo to fill the shared connection fields, and then
 * runs the database script. It then adds a generated license and has distsrv push the install
 * packages to the wasp robot. uninstall repeats the setup and sends the delete package through the
 * same distributeUr path.
 */
package com.brivedex.install;

import com.brivedex.install.db.DbCmd;
import com.brivedex.install.db.DbConnection;
import com.brivedex.install.db.SLMCmds;
import com.brivedex.install.license.Otp;
import com.brivedex.install.probe.NimBusAddress;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.sql.SQLException;

public class URConfigurer extends InstallBase {
	private String installerName = "UR";
	private String[] installPkgs = {"wasp_unified_reports","wasp_ur_reports"};
	private String[] deletePkgs = {"wasp_ur_delete"};
	/**
	 * dbType and delim start as SQL Server and GO. delim is passed with the script to
	 * DbCmd.runFile, and dbType is only compared with MySQL in runDbScripts.
	 */
	public URConfigurer() {
		dbType = "SQL Server";
		delim = "GO";
	}
	
	public void install(InstallerProxy ip) throws InstallException {
		String log =  getVar(ip,"$USER_INSTALL_DIR$")+"/"+installerName+"_install.log";
		setLogFile(log);
		
		super.install(ip);
		//initialize variables
		getHubInfo(ip);
		
		// The steps run as database, license, then distribution. An exception in any of them skips
		// the rest and is only logged, and closeLog still runs because the catch does not rethrow.
		try {
			runDbScripts();
			addLicense();
			log("Calling distsrv to send packages to wasp robot "+waspRobot+"!");
			distributeUr(installPkgs);
			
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
	private void distributeUr(String[] pkgs) throws Exception {
		String distsrv = "distsrv";
		//create the probe adresses
		NimBusAddress dist = new NimBusAddress(domain, hub, robot, distsrv);
		
		//log onto distsrv
		String sid = logOntoRobot(dist);
		
		//cycle distsrv, to start a fresh session
		restartProbe(dist, sid, 30);
		
		NimBusAddress dest = new NimBusAddress(domain, waspHub, waspRobot, "");
		
		//dist this package
		for (String s : pkgs) {
			// Packages go out in array order. An exception on one stops the remaining packages and
			// reaches the caller's catch.
			distributePackage(s, dist, dest, sid, installerName);
		}
	}
	private void addLicense() {
		// Builds a unified_reporter license with fixed arguments and registers it through
		// addLicenseToDistsrv.
		String lic = Otp.generateLicense("unified_reporter", "Auto generated", "*", 1, 30);
		log("Generated UR license");
		addLicenseToDistsrv(lic);
	}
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
			// If the catalog cannot be set, the connection is closed and no script runs. install
			// still continues to addLicense, since no exception escapes.
			conn.close();
			return;
		}
		// Only MySQL targets get the permission step. Its result is only logged, so a false still
		// proceeds to the create script.
		if (dbType.equals("MySQL")) {
			log("Setting Permissions in MySQL");
			boolean perm = SLMCmds.setPermissionsMySQL(conn, dbUser, location);
			log("setPermissionsMySQL returned "+perm);
		}
		String file = location+"UnifiedReporter/sdp-js-create.sql";
        log("Running db script"+file);
        DbCmd.runFile(conn, file, delim);
        conn.close();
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
			
			// Uninstall logs onto and restarts distsrv exactly as install does, then distributes
			// the delete package.
			distributeUr(deletePkgs);
		} catch (Exception e) {
			log("Failed trying to delete "+installerName+waspRobot+" "+e.toString());
			e.printStackTrace();
		}
		closeLog();
	}
	
}

/*
 * Stops and unregisters the local service during uninstall. uninstall reads the install directory
 * and OS name from the uninstaller, then stopNms builds a platform-specific removal command and
 * passes it to RunNms.execute. install does nothing.
 */
package com.brivedex.install;

import com.brivedex.install.process.RunNms;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class StartUnInstall extends CustomCodeAction {
	private String location;
	private String os = "";

    public void install(InstallerProxy ip) throws com.zerog.ia.api.pub.InstallException {

    }
    private void stopNms() {
    	String script;
        // os is already lowercased, so any name containing windows picks nimbus.exe. An empty os,
        // as before getVariables runs, falls to the shell script.
        if (os.toLowerCase().contains("windows")) {
        	script = location + "bin/nimbus.exe -remove";
        } else {
        	script = location + "bin/inst_init.sh remove";
        }
        System.out.println("Callins RunNms.execute()");
        RunNms.execute(os, script);
	}
	private void getVariables(UninstallerProxy uip) {
		location = uip.getVariable("$USER_INSTALL_DIR$").toString();
		// The trailing separator lets stopNms append bin/... directly, e.g. /opt/app becomes
		// /opt/app/bin/inst_init.sh remove.
		location += File.separator;
		
		os = uip.getVariable("prop.os.name").toString().toLowerCase();

	}
    public void uninstall(UninstallerProxy uip) throws com.zerog.ia.api.pub.InstallException {
    	// getVariables must run first because stopNms reads location and os. Any exception from
    	// either step is printed and not rethrown.
    	try {
    		getVariables(uip);
	    	
	    	stopNms();
    	} catch (Exception e) {
    		System.out.println("Caught exception: "+e);
    		e.printStackTrace();
    	}
    	
    }
    public java.lang.String getInstallStatusMessage() {
        return null;
    }
    public java.lang.String getUninstallStatusMessage() {
        return null;
    }
}

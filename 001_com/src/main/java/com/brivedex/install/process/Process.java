/*
 * Starts a command through Runtime.exec and wraps the running process, handing out readers over
 * its standard out and standard err. Standard in is closed at once, so the command sees end of
 * input. waitFor and run both block until the command ends and return quietly if interrupted.
 */
package com.brivedex.install.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Process implements Runnable {
    private final java.lang.Process process;
    private final BufferedReader pout;
    private final BufferedReader perr;

    public Process(String cmd) throws IOException {
	
	process = Runtime.getRuntime().exec(cmd);
	pout = new BufferedReader(new InputStreamReader(process.getInputStream()));
	perr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
	process.getOutputStream().close();
    } // end of Process(java.lang.String)


    @Override
    public void run() {
	try {
	    // The exit code read here is dropped, so run only serves to wait.
	    process.waitFor();
	    int rc = process.exitValue();

	    
	} catch (InterruptedException e) {
	}

    } // end of run()

    public void waitFor() {
	try {
	    process.waitFor();
	} catch (InterruptedException e) {}
    } // end of waitFor()

    public void destroy() {
	process.destroy();
    } // end of destroy()

    public int exitValue() {
	return process.exitValue();
    } // end of exitValue()

    public BufferedReader output() {
	return pout;
    }

    public BufferedReader error() {
	return perr;
    }

    public static void main(String[] args) {

	try {
	    Process p = new Process("ps -eaf");
	    String line = p.pout.readLine();
	    int i = 0;

	    while (line != null) {
		System.out.println("LINE " + i + " =" + line);
		line = p.pout.readLine();
		if (i++ > 100) break;
	    } 
	    
	} catch (IOException ioe) {
	    System.out.println("Caught " + ioe);
	}
    } // end of main()

} // end of Process.java

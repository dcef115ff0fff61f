package com.brivedex.install.process;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class provides the capabilities to start a process
 * and log it's exeuction.  This includes the standard out,
 * standard error and the exit code.
 *
 *
 * PUBLIC
 *
 */

public class RunNms {

    /**
     *  Constructor for the RunNms object
     */
    public RunNms() {
	
    } // end of RunNms()

    /**
     * Starts a process and logs its standard out, standard error
     * and exit code.
     *
     * @param  os  the operating system.
     * @param cmd the command to start the process.
     */
    public static void execute(String os, String cmd) {
	BufferedReader rd = null;
	BufferedWriter wr = null;
	File logFile = new File("/ia/ialog.txt");
	try {
	    wr = new BufferedWriter(new FileWriter(logFile));
	} catch (IOException ioe) {
	    System.out.println("Got exception: "  + ioe);
	}
	log(wr, "Starting " + cmd);

	try {
	    Process p = new Process(cmd);
	    // standard err is read alongside standard out, so that neither pipe fills and blocks the command
	    final BufferedReader erd = p.error();
	    final StringBuilder esb = new StringBuilder();
	    Thread errReader = new Thread() {
		    public void run() {
			try {
			    esb.append(firstLines(erd));
			} catch (IOException ioe) {
			    esb.append("Reading standard err caught " + ioe);
			}
		    }
		};
	    errReader.start();
	    rd = p.output();
	    log(wr, "Standard out = " + firstLines(rd));
	    try {
		errReader.join();
	    } catch (InterruptedException ie) {
	    }
	    log(wr, "Standard err = " + esb.toString());
	    log(wr, "Waiting for process " + cmd);
	    p.waitFor();
	    log(wr, "Exit code = " + p.exitValue());
	    if (wr != null) {
		wr.close();
	    }
	} catch (IOException ioe) {
	    System.out.println("Running " + cmd + " caught " + ioe);
	}

    } // end of execute()

    /**
     * Reads rd to its end and gives its first lines; the rest is read and dropped.
     */
    private static String firstLines(BufferedReader rd) throws IOException {
	String line = rd.readLine();
	int i = 0;
	StringBuilder sb = new StringBuilder();
	while (line != null) {
	    if (i++ <= 100) sb.append(line + "\n");
	    line = rd.readLine();
	}
	return sb.toString();
    } // end of firstLines()

    private static void log(BufferedWriter wr, String s) {
	try {
	    if (wr != null) {
		wr.write(s + "\n");
		wr.flush();
	    }
	} catch (IOException ioe) {
	    System.out.println("Got Exception logging " + ioe);
	}
    } // end of log()


    public static void main(String[] args) {
	
	
    } // end of main()

} // end of RunNms.java

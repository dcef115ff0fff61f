/*
 * Loads a native library at class load and declares one native long-returning method.
 */
package com.brivedex.nimbus;

public class NimNative {
	static {
		// Load native library
	    System.loadLibrary("com_brivedex_NimNative");
	}
	public native long getCurrentProcessId();
}

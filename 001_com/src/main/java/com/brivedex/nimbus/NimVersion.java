package com.brivedex.nimbus;

/**
 * Specify the version and build date of the library.
 *  
 *
 */
public class NimVersion {

	/**
	 * Returned unchanged by getLibVersion; LIB_DATE is returned by getLibDate.
	 */
	final static String LIB_VERSION = "2.75";
	final static String LIB_DATE = "20100202";

	public static String getLibVersion() {
		return LIB_VERSION;
	}
	
	public static String getLibDate() {
		return LIB_DATE;
	}
}

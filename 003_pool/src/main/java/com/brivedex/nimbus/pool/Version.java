package com.brivedex.nimbus.pool;

/**
 * Version information of the pool package.
 *  
 */
public class Version {
	/**
	 * Both strings are returned unchanged by get() and getDate().
	 */
	static String	_version = "1.0";	
	static String	_version_date = "20090120";
	
	/**
	 * get default version text
	 * @return the version
	 */
	public static String get() {
		return _version;
	}
	
	/**
	 * get version date
	 * @return the version date
	 */
	public static String getDate() {
		return _version_date;
	}

}

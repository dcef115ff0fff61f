/*
 * Separator and fixed last segments used to build controller and hub addresses.
 */
package com.brivedex.install.probe;

public interface NimBusConstants {

	public static final String ADDRESS_SEPARATOR = "/";
	public static final String CONTROLLER = "controller";
	public static final String HUB = "hub";

}

/*
 * Declares NimSession as an empty subclass that inherits all of NimSessionBase's behavior
 * unchanged.
 */
package com.brivedex.nimbus;

public class NimSession extends NimSessionBase
{
	
}

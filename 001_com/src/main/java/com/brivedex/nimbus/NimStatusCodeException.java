package com.brivedex.nimbus;

/**
 * A NimException that also carries the header and user data PDS of a response.
 */
public class NimStatusCodeException extends NimException
{
	private final PDS head;
	private final PDS udata;
	/**
	 * Constructs for use if descriptive text is available.
	 * @param code status code
	 * @param head response header PDS
	 * @param udata response user data PDS
	 * @param msg description
	 */	
	public NimStatusCodeException (int code, PDS head, PDS udata, String msg)
	{
		super(code, msg);
		this.head = head;
		this.udata = udata;
	}
	
	/**
	 * Get the full response header PDS
	 * @return header PDS
	 */
	public PDS getHeaderPDS (){
		return this.head;
	}

	/**
	 * Get the full response user data PDS
	 * @return response user data PDS
	 */
	public PDS getUserDataPDS (){
		return this.udata;
	}
}

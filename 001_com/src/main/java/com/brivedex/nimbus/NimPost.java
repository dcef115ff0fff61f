package com.brivedex.nimbus;

/**
 * to simplify sending posts by not having to deal with a clientsession.
 *
 */
public class NimPost extends NimObjectSender {
	private String		sName;
	private PDS			pds = null;
	private String		sIp = null;

	/**
	 * constructor for post to local host
	 * @param name - path of the posting agent
	 */
	public NimPost(String name)
	{
		sName = name;
	}

	/**
	 * constructor for post to local host
	 * @param name - path of the posting agent
	 * @param pds - the data for the package
	 */
	public NimPost(String name, PDS pds)
	{
		sName = name;
		this.pds = pds;
	}

	/**
	 * constructor for post to remote host
	 * @param ipaddr - ip or name of host where spooler is running
	 * @param name - path of the posting agent
	 */
	public NimPost(String ipaddr, String name)
	{
		sIp = ipaddr;
		sName = name;
	}

	/**
	 * constructor for post to remote host
	 * @param ipaddr - ip or name of host where spooler is running
	 * @param name - path of the posting agent
	 * @param pds - data for the package
	 */
	public NimPost(String ipaddr, String name, PDS pds)
	{
		sIp = ipaddr;
		sName = name;
		this.pds = pds;
	}

	/**
     * get path (agent)
     */
    public String getName() { return sName; }

    /**
     * set path (agent)
     * @param name - path or name of a post agent
     */
    public void setName(String name) { sName = name; }

	/**
     * set pds data field for post
     * @param pds - data to store in data field
     */
	public void setPds(PDS pds) { this.pds = pds; }

    /**
     * get pds data field for this post
     */
    public PDS getPds() { return pds; }

    /**
     * send to the spool at host specified.
     * @return the result of the session's send
     */
    public String send()
    	throws NimException
    {
    	// With NRETRY at 2 this is one send plus one retry. Only NimException is retried; other
    	// exceptions propagate at once.
    	for(int i=0; i<NRETRY; i++)
    	{
    		try
    		{
    			// A null sIp targets the host from NimVar. connect() reuses an open session to the
    			// same host.
    			if (sIp == null)
    				connect();
    			else
    				connect(sIp);

    			return getSession().send(this);
    		}
    		catch (NimException ne)
    		{
    			reconnect();
    			// The session is reset before the last failure is rethrown, so the sender is never
    			// left holding the failed session.
    			if (i==NRETRY-1)
    				throw ne;
    		}
    	}
    	// Reached only if NRETRY is 0 or less.
    	return null; /*not reached*/
    }

}

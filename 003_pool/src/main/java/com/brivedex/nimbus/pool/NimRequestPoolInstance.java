package com.brivedex.nimbus.pool;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimUserLogin;
import com.brivedex.nimbus.PDS;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Holder of named pools for Nimbus requests.
 *  
 */
public class NimRequestPoolInstance {
	String						_sName;
	String						_sCmd;

	/**
	 * Defaults for pools created on first lookup in getInstance.
	 */
	private static int			_defMax  		= 5;
	private static int			_defWait  		= 20000;
	private static int			_defTimetolive = 20000;
	private static int			_defTimeout    = 20000;
	
	/**
	 * Timeout for the send and sendImpersonate overloads that take none.
	 */
	private int					_timeout	= _defTimeout;
	
	static  Boolean				bSync = new Boolean(true);
	NimRequestPool				pool = null;
	/**
	 * Pool instances by name, created and looked up under the bSync lock.
	 */
	static HashMap		hashmap = new HashMap();
	
	private NimRequestPoolInstance() {
	}

	private NimRequestPoolInstance(String name, int max, int wait, int timetolive, int timeout) {
		// The pool is built with an empty command; each send sets the command on the request it
		// uses.
		pool	= new NimRequestPool( name, "", max, wait, timetolive);
		_timeout			= timeout;
	}

	/**
	 * New defaults only affect pools that getInstance creates afterwards; existing pools keep
	 * their settings.
	 */
	public static void setDefault(int max, int wait, int timetolive, int timeout) {
		_defMax  		= max;
		_defWait  		= wait;
		_defTimetolive	= timetolive;
		_defTimeout    	= timeout;
	}
	
	/**
	 * Only the first call for a name creates a pool; later calls with other limits leave the
	 * existing pool unchanged.
	 */
	public static void createInstance(String name, int max, int wait, int timetolive, int timeout) {
		NimRequestPoolInstance ri = null;
		
		synchronized( bSync ) {
			ri = (NimRequestPoolInstance)hashmap.get(name);
			if( ri==null )  {
				ri = new NimRequestPoolInstance(name, max, wait, timetolive, timeout);
				hashmap.put( name, ri );
			}
		}
	}
	
	public static String loginImpersonate(String username, String password) throws NimException {
		NimUserLogin login = new NimUserLogin(username, password);
		return login.loginImpersonate();
	}
	public static String loginImpersonate(String domain, String username, String password) throws NimException {
		NimUserLogin login = new NimUserLogin(username, password, domain, true);
		return login.loginImpersonate();
	}
	
	public static NimRequestPoolInstance getInstance( String probename ) {
		return getInstance(null, probename);
	}	
	/**
	 * Key is "domain/probe" when a domain is given, else the bare probe name; for example "d1" and
	 * "hub" give "d1/hub".
	 */
	public static NimRequestPoolInstance getInstance( String domain, String probename ) {
		String key=probename;
		if( domain!=null )
			key = domain + "/" + probename;
		
		NimRequestPoolInstance ri = null;
		
		synchronized( bSync ) {
			ri = (NimRequestPoolInstance)hashmap.get(key);
			if( ri==null )  {
				// createInstance locks bSync again; Java monitors are reentrant, so this nested
				// lock on the same thread does not block.
				createInstance( key, _defMax, _defWait, _defTimetolive, _defTimeout );
				ri = (NimRequestPoolInstance)hashmap.get(key);
			}
		}
		
		return ri;
	}

	
	/**
	 * Any failure, including reserving twice on one thread, is wrapped as NimException code 100.
	 */
	public void reserve() throws NimException {
		try {
			pool.reserve();
		} catch (Exception e) {
			throw new NimException(100, e.toString(), e);

		}

		

	}

	/**
	 * Exceptions from the pool are discarded, so release can sit in a finally block without
	 * masking another error.
	 */
	public void release() {	
		try {
			pool.release();
		} catch (Exception e) {
		}
	}

	/**
	 * Do request and wait for reply. Default timeout from instance is set.
	 * 
	 * @param cmd
	 *            the command for the nimbus request
	 * @return the result from the Nimbus request
	 */
	public PDS send(String cmd) throws NimException {
		return send(cmd, null, _timeout );
	}

	
	/**
	 * Do request and wait for reply.
	 * 
	 * @param cmd
	 *            the command for the nimbus request
	 * @param timeout
	 * 		  the timeout for the Nimbus request
	 * @return the result from the Nimbus request
	 */
	public PDS send(String cmd, int timeout) throws NimException {
		return send(cmd, null, timeout );
	}

	
	/**
	 * Do request and wait for reply. Default timeout from instance is set.
	 * 
	 * @param cmd
	 *            the command for the nimbus request
	 * @param pds
	 *            the data for the Nimbus request
	 * @return the result from the Nimbus request
	 */
	public PDS send(String cmd, PDS pds) throws NimException {
		return pool.send(cmd, pds, _timeout );
	}
	/**
	 * Do request and wait for reply.
	 * 
	 * @param cmd
	 *            the command for the nimbus request
	 * @param pds
	 *            the data for the Nimbus request
	 * @param timeout
	 * 		  the timeout for the Nimbus request
	 * @return the result from the Nimbus request
	 */
	public PDS send(String cmd, PDS pds, int timeout) throws NimException {
		return pool.send(cmd, pds, timeout );
	}

	
	/**
	 * impersonate request. Use the sid (Session ID) to hook up to the same
	 * identity of the first call to this. Start with a null sid and the api
	 * will return you a sid you can use for following calls.
	 * 
	 * @param cmd
	 *            the command to send
	 * @param sid
	 *            the sid is the session ID ( get it with first call )
	 * @return the respons PDS
	 * @throws NimException
	 * 		the NimBus exception
	 */
	public PDS sendImpersonate(String cmd, String sid) throws NimException {
		return sendImpersonate(cmd, null, sid, _timeout);
	}
	/**
	 * impersonate request. Use the sid (Session ID) to hook up to the same
	 * identity of the first call to this. Start with a null sid and the api
	 * will return you a sid you can use for following calls.
	 * 
	 * @param cmd
	 *            the command to send
	 * @param sid
	 *            the sid is the session ID ( get it with first call )
	 * @param timeout
	 *            the timeout for this request
	 * @return the respons PDS
	 * @throws NimException
	 * 		the NimBus exception
	 */
	public PDS sendImpersonate(String cmd, String sid, int timeout) throws NimException {
		return sendImpersonate(cmd, null, sid, timeout);
	}

	/**
	 * impersonate request. Use the sid (Session ID) to hook up to the same
	 * identity of the first call to this. Start with a null sid and the api
	 * will return you a sid you can use for following calls.
	 * 
	 * @param cmd
	 *            the command to send
	 * @param pds
	 *            the argument PDS
	 * @param sid
	 *            the sid is the session ID ( get it with first call )
	 * @return the respons PDS
	 * @throws NimException
	 * 		the NimBus exception
	 */
	public PDS sendImpersonate(String cmd, PDS pds, String sid) throws NimException {
		return pool.sendImpersonate(cmd, pds, sid, _timeout);
	}
	/**
	 * impersonate request. Use the sid (Session ID) to hook up to the same
	 * identity of the first call to this. Start with a null sid and the api
	 * will return you a sid you can use for following calls.
	 * 
	 * @param cmd
	 *            the command to send
	 * @param pds
	 *            the argument PDS
	 * @param sid
	 *            the sid is the session ID ( get it with first call )
	 * @param timeout
	 *            the timeout for this request
	 * @return the respons PDS
	 * @throws NimException
	 * 		the NimBus exception
	 */
	public PDS sendImpersonate(String cmd, PDS pds, String sid, int timeout) throws NimException {
		return pool.sendImpersonate(cmd, pds, sid, timeout);
	}

	/**
	 * Close all probe.
	 */
	public static void close() {
		// Every pool is closed, but the map entries stay.
		Iterator it;
		
		synchronized( bSync ) {
			for(it = hashmap.values().iterator(); it.hasNext(); ) {
				NimRequestPoolInstance instance = (NimRequestPoolInstance)it.next();
				instance.pool.close();
			}
		}
	}
	
	public void into(String key) {
		pool.into(key);
	}
	public void outof(String key) {
		pool.outof(key);
	}
	public void cnt(String key) {
		pool.cnt(key);
	}

	
	public String toString() {
		String s = null;
		if (pool != null)
			s = pool.toString();
		return s;
	}
	
	public static String getStatistics() {
		// Two lines per pool, its description then its statistics; empty when no pool exists.
		String s = "";

		Iterator it;
		NimRequestPoolInstance ri;
		synchronized( bSync ) {
			for(it = hashmap.values().iterator(); it.hasNext(); ) {
				ri = (NimRequestPoolInstance)it.next();
				s += ri.toString()+"\n";
				s += ri.pool.getStatistics()+"\n";
			}
		}
		
		return s;
	}

	/**
	 * Releases this thread's reservation on this instance's pool, then drops the map entry and
	 * closes the pool it held; probename must match the key getInstance built.
	 */
	public void removeRequest(String probename) {
		release();
		NimRequestPoolInstance ri = null;
		synchronized( bSync ) {
			ri = (NimRequestPoolInstance)hashmap.remove( probename );
		}
		if( ri!=null )
			ri.pool.close();
	}


}

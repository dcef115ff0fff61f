/*
 * Keeps a static registry of DBConnectionPool objects by name, each wrapped in one instance, and
 * `getInstance` returns null for a name until `createInstance` has run for it. Connection and
 * timing calls on an instance are passed to its pool. The static `close` and `getStatistics` go
 * through every registered instance while holding the shared `bSync` lock.
 */
package com.brivedex.nimbus.pool;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class DBConnectionPoolInstance
{
	//keeps one DBConnectionPool per name
	String				_sName, _sCmd;

	/**
	 * Lock held by every static method that reads or changes `hashmap`.
	 */
	static Boolean		bSync		= new Boolean(true);
	DBConnectionPool	pool		= null;
	//HashMap of all the instances
	static HashMap		hashmap		= new HashMap();
	
	private DBConnectionPoolInstance()
		{
		}


	private DBConnectionPoolInstance(String name, Properties props, int max, int wait, int timetolive)
		{
		pool = new DBConnectionPool(name, props, max, wait, timetolive);
		}


	/**
	 * Create an entity of the pool under a unqiue name.
	 * An existing instance with the same name is kept.
	 */
	public static void createInstance(String name, Properties props, int max, int wait, int timetolive)
		{  
		DBConnectionPoolInstance ri = null;

		synchronized (bSync)
			{
			ri = (DBConnectionPoolInstance) hashmap.get(name);
			
			// A repeated name keeps the first pool, so the new `props`, `max`, `wait` and
			// `timetolive` are ignored.
			if (ri == null)
				{
				ri = new DBConnectionPoolInstance(name, props, max, wait, timetolive);
				hashmap.put(name, ri);
				}
			}
		}


	/**
     * Wrapper for defining user, procedure, etc.
     */
    public void setProperty(String key,String value)
		{
		this.pool.setProperty(key,value);
		}
        

	public static void addLibraries(String dirorfilename) throws  Exception
		{
		DBConnectionPool.addLibraries(dirorfilename);
		}


	/**
	 * Get a previously created instance by using the key
	 */
	public static DBConnectionPoolInstance getInstance(String name)
		{
		DBConnectionPoolInstance	ri	= null;
		synchronized (bSync)
			{
			// Null when no instance was created under this name.
			ri = (DBConnectionPoolInstance) hashmap.get(name);
			}

		return ri;
		}


	public Connection getConnection() throws Exception
		{
		return (Connection) pool.getObject();
		}

	public void returnConnection(Connection conn)
		{
		pool.returnObject(conn);
		}


	public static void close()
		{
		synchronized (bSync)
			{
			Iterator	it	= hashmap.values().iterator();
			while (it.hasNext())
				{
				DBConnectionPoolInstance di = (DBConnectionPoolInstance) it.next();
				// With force false only free connections are closed, and the entries stay in
				// `hashmap`.
				di.pool.close();
				}
			}
		}


	public void into(String key)
		{
		pool.into(key);
		}


	public void outof(String key)
		{
		pool.outof(key);
		}


	public void cnt(String key)
		{
		pool.cnt(key);
		}


	public String toString()
		{
		String s = null;
		// `pool` is null only for the private no-argument constructor.
		if (pool != null)
			s = pool.toString();
		return s;
		}


	public static String getStatistics()
		{
		String	s	= "";

		synchronized (bSync)
			{
			Iterator	it	= hashmap.values().iterator();
			while (it.hasNext())
				{
				DBConnectionPoolInstance di = (DBConnectionPoolInstance) it.next();
				s = s + di.toString() + "\n";
				s = s + di.pool.getStatistics() + "\n";
				}
			}

		return s;
		}
}

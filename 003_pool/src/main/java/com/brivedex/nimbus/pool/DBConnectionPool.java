package com.brivedex.nimbus.pool;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Pool of JDBC connections: create opens one, verify checks isClosed, close closes it.
 */
public class DBConnectionPool extends AbstractPool
{
	String				_sDriver, _sUser, _sPwd, _sUrl;
    
	static Boolean		sync			= new Boolean(true);
	static ArrayList	arDriverLoader	= new ArrayList();
	static HashSet		hsDriverClass	= new HashSet();
	Properties			properties		= null;


	public DBConnectionPool(String name, Properties props, int max, int wait, int timetolive)
		{
		// wait and timetolive are ints, widened to long milliseconds.
		super(name, max, wait, timetolive);
		properties = new Properties();
		_sDriver = props.getProperty("driver");
		_sUrl = props.getProperty("url");

		//we will try without parameters, if fails then we try with these parameters
		_sUser = props.getProperty("user", null);
		_sPwd = props.getProperty("password", null);

		//pass all other properties on to the driver
		Enumeration en = props.keys();
		while (en.hasMoreElements())
			{
			String key = (String) en.nextElement();
			// Only driver and url are left out. user and password are copied too, so
			// getConnection(url, properties) already carries them.
			if (!"driver".equals(key) && !"url".equals(key))
				{
				String value = props.getProperty(key);
				if (value != null)
					properties.setProperty(key, value);
				}
			}
		}


	/**
     * Wrapper for defining user, procedure, etc.
     */
    public void setProperty(String key,String value)
		{
		properties.setProperty(key,value);
		}


	/**
	 * the <b>addLibraries</b> method can be used to add additional drivers.
	 * The datasources will search in this directory or use a file.
	 */
	public static void addLibraries(String dirorfilename) throws Exception
		{
		if (dirorfilename != null)
			{
			URL[]	fileurls	= null;
			File	dirorfile	= new File(dirorfilename);
			if (dirorfile.isDirectory())
				{
				File[]	files	= dirorfile.listFiles();
		
				fileurls = new URL[files.length];
				for (int i = 0; i < files.length; i++)
					{
					// Every directory entry becomes a jar URL, whatever its extension.
					fileurls[i] = new URL("jar:file:" + dirorfilename + "/" + files[i].getName() + "!/");
					}
				}
			else
				{
				fileurls = new URL[1];
				fileurls[0] = new URL("jar:file:" + dirorfilename + "!/");
				}
	
			synchronized (sync)
				{
				// Loaders accumulate, and create tries them in the order they were added.
				arDriverLoader.add(new URLClassLoader(fileurls));
				}
			}
		}


	public Connection getConnection() throws Exception
		{
		return (Connection) getObject();
		}


	public void returnConnection(Connection conn)
		{
		returnObject(conn);
		}


	public void returnConnection(Connection conn, boolean remove)
		{
		returnObject(conn, remove);
		}


	public Object create() throws Exception
		{
		Connection conn = null;

		// The copy lets create loop over a fixed array while addLibraries may add loaders.
		URLClassLoader[] loaders = null;
		synchronized (sync)
			{
			if (arDriverLoader != null && arDriverLoader.size() > 0)
				{
				loaders = (URLClassLoader[]) arDriverLoader.toArray(new URLClassLoader[0]);
				}
			}

		if (loaders != null)
			{
			for (int i = 0; i < loaders.length; i++)
				{
				try
					{
					Class	c	= Class.forName(_sDriver, true, loaders[i]);
					// DriverManager only hands out drivers visible to the caller's class loader.
					// The driver from a URLClassLoader is therefore wrapped in DelegatingDriver,
					// which is loaded by this class's loader. One wrapper is registered per
					// driver class.
					synchronized (sync)
						{
						if (!hsDriverClass.contains(c))
							{
							DriverManager.registerDriver(new DelegatingDriver((Driver) c.newInstance()));
							hsDriverClass.add(c);
							}
						}
					// Creation of the actual connection
					
					conn = DriverManager.getConnection(_sUrl, properties);
					
					break;
					}catch (ClassNotFoundException cnfe)
					{//try the next loader
					}
				}
			}
		else
			{
			Class.forName(_sDriver);
			conn = DriverManager.getConnection(_sUrl, properties);
			}


		// Used when no loader produced a connection: loads the driver from the class path and
		// passes user and password directly.
		if (conn == null)
			{
			Class.forName(_sDriver);
			conn = DriverManager.getConnection(_sUrl, _sUser, _sPwd);
			}

		return conn;
		}


	/**
	 * Only isClosed is checked; an exception counts as failed.
	 */
	public boolean verify(Object object)
		{
		boolean		b		= true;
		Connection	conn	= (Connection) object;
		try
			{
			b = !conn.isClosed();
			}
		catch (Exception e)
			{
			b = false;
			e.printStackTrace();
			}

		return b;
		}


	public void close(Object object)
		{
		try
			{ ((Connection) object).close(); }
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}
        
        
      /**
       * Forwards every call except getParentLogger to the wrapped driver.
       */
      private class DelegatingDriver implements Driver {
 
					private final Driver driver;
		 
					/**
					 * Creates a new DelegatingDriver that delegates to the given {@link Driver}.
					 * @param d the {@link Driver} to delegate to, must not be null
					 */
					public DelegatingDriver(Driver d) {
							if (d == null) {
									throw new IllegalArgumentException("Driver must not be null.");
							}
							this.driver = d;
					}
		 
					/**
					 * @return The connection returned by the contained JDBC driver
					 */
					@Override
					public Connection connect(final String url, final Properties info) throws SQLException {
							return this.driver.connect(url, info);
					}
		 
					/**
					 * @return <code>true</code> if and only if the contained JDBC driver also returns <code>true</code>
					 */
					@Override
					public boolean acceptsURL(final String url) throws SQLException {
							return this.driver.acceptsURL(url);
					}
		 
					/**
					 * @return The value returned by the driver, if any
					 */
					@Override
					public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) throws SQLException {
							return this.driver.getPropertyInfo(url, info);
					}
		 
					/**
					 * @return The value returned by the driver, if any
					 */
					@Override
					public int getMajorVersion() {
							return this.driver.getMajorVersion();
					}
		 
					/**
					 * @return The value returned by the driver, if any
					 */
					@Override
					public int getMinorVersion() {
							return this.driver.getMinorVersion();
					}
		 
					/**
					 * @return <code>true</code> if and only if the contained JDBC driver also returns <code>true</code>
					 */
					@Override
					public boolean jdbcCompliant() {
							return this.driver.jdbcCompliant();
					}
		 
					@Override
					public Logger getParentLogger() throws SQLFeatureNotSupportedException {
							throw new UnsupportedOperationException("Not supported yet.");
					}
			}
}

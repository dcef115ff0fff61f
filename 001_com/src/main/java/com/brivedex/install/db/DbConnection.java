/*
 * Wraps a DbUtils instance that holds the settings and the live JDBC connection, adding driver
 * loading, connection checks and an error message slot. loadDriver loads the driver class from the
 * classpath or from a jar at the given path, registers it with DriverManager through a delegating
 * wrapper, then opens the stored connection via getConnection; setCatalog, execute and
 * executeQuery need that connection. Failures are printed and their text kept in exception, which
 * getException returns.
 */
package com.brivedex.install.db;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class DbConnection {

    /**
     * The JDBC URL is derived once here from driverName, host, port and name; the timeout is in
     * seconds and takes effect on the next connect.
     */
    public DbConnection(String host, int port, String driverName, String driverClass, String driverPath, boolean integ, String user, String passwd, int timeout, String name){
        path = driverPath;
        utils = new DbUtils(host, port, user, passwd, driverName, driverClass, integ,name);
        utils.setLoginTimeout(timeout);
    }


    public String toString(){
        return " url = " + utils.toString();
    }

    public boolean getConnection(){
        boolean result = false;
        // Clears the previous message first so getException reflects only this attempt.
        setException("");
        try {
            utils.connect();
            if (utils.getConnection() == null) {
                result = false;
            }else{
                result = true;
            }

        } catch (Exception e) {
            System.out.println("Caught " + e + " getting connection for " + utils.driverName);
            setException("Caught " + e + " getting connection for " + utils.driverName);
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Checks only that a connection object is held, not that it is still open; after close it
     * returns false because disconnect drops the reference.
     */
    public boolean hasConnection(){
        Connection c = utils.getConnection();

        return c != null;
    }

    public void close(){
        utils.disconnect();
    }

    /**
     * The statement is left open because closing it would also close the returned ResultSet; the
     * caller must close both.
     */
    public ResultSet executeQuery(String query) throws Exception{
        Statement stmt = utils.getStatement();

        return utils.result(stmt, query);
    }

    /**
     * Returns true when the first result is a ResultSet; the statement is closed in finally even
     * when execution throws.
     */
    public boolean execute(String query) throws Exception {
        Statement stmt = utils.getStatement();
        try {
            return utils.execute(stmt, query);
        } finally {
            stmt.close();
        }
    }

    public boolean loadDriver(){
        boolean connected = false;
        try {

            if (path.isEmpty()){
                loadedDriverClass = Class.forName(utils.driverClass);
            }else{
                System.out.println("Using Path to load jdbc driver:"+path);
                URL[] urls = new URL[1];
                urls[0]  = new URL("jar:file://"+path+"!/");
                URLClassLoader loader = new URLClassLoader( urls );
                loadedDriverClass = Class.forName(utils.driverClass, true, loader);
            }

            System.out.println("\t driver loaded: " + loadedDriverClass.getName());
            // DriverManager hands out only drivers whose class is visible to the calling class
            // loader, so a driver from the jar's own loader is registered inside a wrapper class
            // loaded by this code's loader.
            DriverManager.registerDriver(new DelegatingDriver((Driver) loadedDriverClass.newInstance()));
            System.out.println("\t driver registered");

            if (getConnection()) {
                System.out.println("got connected");
                if (hasConnection()) {
                    connected = true;
                }
            }

            // A second connection is opened with user and password and closed at once; connected
            // ends true if either this or the stored connection succeeded, because an exception
            // here jumps to the catch and keeps the earlier value.
            Connection conn = DriverManager.getConnection(utils.url, utils.user, utils.passwd);
            connected = true;

            System.out.println("connection established for " + utils.url);
            conn.close();

        } catch (Exception ex) {
            System.out.println("Caught exception loading driver for connection " + utils.driverClass + ": " + utils.driverName + " : " + ex);
            setException("Caught exception loading driver for connection " + utils.driverClass + ": " + utils.driverName + " : " + ex);

            ex.printStackTrace();

        }

        return connected;
    }

    public void setCatalog(String cat) throws SQLException{
        // with no connection (e.g. a refused login) the callers' SQLException path reports it
        if (!hasConnection()) throw new SQLException("No connection: " + getException());
        utils.getConnection().setCatalog(cat);
    }
    
    public String getPath(){
        return path;
    }

    /**
     * Empty means the driver is loaded from the classpath.
     */
    private String path = "";
    public DbUtils utils;
    private Class loadedDriverClass;
    public Connection conn;

    /**
     * Last recorded error text; an empty string means none since the last clear.
     */
    private String exception="";

    public synchronized String getException() {
        return exception;
    }

    public synchronized void setException(String ex) {
        exception = ex;
    }


    /**
     * Wraps a driver instance so it can be registered with DriverManager.
     */
    private class DelegatingDriver implements Driver{
        private final Driver driver;


        public DelegatingDriver(Driver driver) {
            // Rejecting null lets every forwarding method call driver without a check.
            if (driver == null){
                throw new IllegalArgumentException("Driver must not be null.");
            }

            this.driver = driver;
        }


        public Connection connect(String url, Properties info) throws SQLException {
            return driver.connect(url, info);
        }


        public boolean acceptsURL(String url) throws SQLException {
            return driver.acceptsURL(url);
        }

        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
            return driver.getPropertyInfo(url, info);
        }


        public int getMajorVersion() {
            return driver.getMajorVersion();
        }


        public int getMinorVersion() {
            return driver.getMinorVersion();
        }


        public boolean jdbcCompliant() {
            return driver.jdbcCompliant();
        }


        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}

/*
 * Keeps connection settings and one JDBC Connection, builds the URL from the driver name, and runs
 * statements on that connection after trimming trailing semicolons. connect must succeed before
 * getStatement, result or execute are used; disconnect closes the connection and clears the
 * reference. Static helpers print the registered drivers or a result set to standard output.
 */
package com.brivedex.install.db;

import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

public class DbUtils {

    public static String getURL(String jdbcName, String host, int port,
            String user, String password, boolean integratedSecurity, String name) {

        String sURL = "";

        if (jdbcName.contains("sqlserver"))
            sURL = "jdbc:" + jdbcName + "://" + host + ":" + port;
        else if (jdbcName.contains("mysql")){
            if ("".equals(name))
                name="mysql";
            
            sURL = "jdbc:" + jdbcName + "://" + host + ":" + port + "/" + name;
            
        }else
            sURL = "jdbc:" + jdbcName + ":thin:@" + host + ":" + port + ":" + name;

        // The flag is appended to whichever form was built, not only the sqlserver one.
        if (integratedSecurity)
            sURL += ";IntegratedSecurity=true";
        return sURL;

    }

    /**
     * Takes a finished URL; the class loader argument is not kept, host, port and driverClass keep
     * their defaults, and integSec stays false, so connect always passes user and password.
     */
    public DbUtils(String url, String user, String passwd, String driverName, URLClassLoader load) {
        this.driverName = driverName;
        this.passwd = passwd;
        this.url = url;
        this.user = user;
    }

    public DbUtils(String host, int port, String user, String passwd,
            String driverName, String driverClass, boolean integ, String name) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.passwd = passwd;
        this.driverName = driverName;
        this.driverClass = driverClass;
        this.integSec = integ;
        url = getURL(driverName, host, port, user, passwd, integ,name);
    }

    public void setLoginTimeout(int time){
        loginTimeout = time;
    }
    public int getLoginTimeout(){
        return loginTimeout;
    }

    public String toString() {
        return "url: " + url + " host: " + host + " port: " + port + " user: "
        + user + " driver: " + driverName + " integ: " + integSec;
    }

    public static void listDrivers() {
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        System.out.println("Registered Drivers:");
        while (drivers.hasMoreElements()) {
            Driver d = drivers.nextElement();
            System.out.println(d.toString());
        }
    }

    public void connect() throws SQLException, ClassNotFoundException {

        // DriverManager's login timeout is global to the JVM, so this sets it for every connection
        // opened afterwards, not only this one.
        DriverManager.setLoginTimeout(loginTimeout);
        
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        System.out.println("URL: " + url);
        System.out.println("Registered Drivers:");
        // Prints whether each registered driver accepts the URL, which shows why a connection
        // attempt finds no suitable driver.
        while (drivers.hasMoreElements()) {
            Driver d = drivers.nextElement();
            boolean acceptsURL = d.acceptsURL(url);
            System.out.println(d.toString() + ": " + acceptsURL);
        }

        try {
            // With integrated security only the URL is passed, relying on the IntegratedSecurity
            // flag that getURL appended.
            if (integSec) {
                conn = DriverManager.getConnection(url);
            } else {
                conn = DriverManager.getConnection(url, user, passwd);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Rethrown after printing so DbConnection.getConnection can record the message.
            throw e;
        }

    }

    public void disconnect() {
        if (conn == null)
            return;
        // Close errors are ignored; finally clears the reference so hasConnection turns false and
        // a repeat call returns at once.
        try {
            conn.close();
        } catch (SQLException e) {
        } finally {
            conn = null;
        }
    }

    // Trims whitespace and strips any trailing semicolons, except the one that ends a block
    // ("END;" or "END name;"), which Oracle needs.
    private String trimQuery(String query) {
        String result = query.trim();
        // Example: 'DROP TABLE t;;' becomes 'DROP TABLE t', 'x ; ' becomes 'x ' after trimming and
        // stripping, while 'BEGIN NULL; END;' and 'END my_proc ;' are returned unchanged; (?s)
        // lets the match span line breaks.
        if (result.toUpperCase().matches("(?s).*\\bEND(\\s+[\\w$#\"]+)?\\s*;"))
            return result;
        int i = result.length();
        while (i > 0 && result.charAt(i - 1) == ';')
            i--;
        return result.substring(0, i);
    }

    public Statement getStatement() throws SQLException {
        Statement stmt = null;
        try {
            // With no prior successful connect, conn is null and this call throws
            // NullPointerException.
            stmt = conn.createStatement();
        } catch (SQLException e) {
            throw e;
        }

        return stmt;
    }

    /**
     * The caller owns the returned ResultSet and the statement behind it.
     */
    public ResultSet result(Statement stmt, String query) throws SQLException {

        query = trimQuery(query);

        ResultSet rs = null;
        try {

            rs = stmt.executeQuery(query);
        } catch (SQLException e) {
            throw e;
        }

        return rs;
    }

    public boolean execute(Statement stmt, String query) throws SQLException{

        boolean bResult = false;

        query = trimQuery(query);

        try {
            bResult = stmt.execute(query);
        } catch (SQLException e) {
            throw e;
        }

        return bResult;
    }

    public Connection getConnection() {
        return conn;
    }

    public static void displayResultSet(ResultSet rs) {
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            System.out.println("# columns: " + rsmd.getColumnCount());

            while (rs.next()) {
                // The header is printed once, after the first row is confirmed; the inner do-while
                // then reads every remaining row, so the outer loop never repeats, and an empty
                // result prints only the column count.
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    System.out.print(rsmd.getColumnLabel(i) + "\t");
                }
                System.out.println("");

                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    System.out.print("------\t");
                }
                System.out.println("");

                do {
                    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                        Object obj = rs.getObject(i);
                        if (obj != null)
                            System.out.print(obj.toString());
                        else
                            System.out.print("null");
                        System.out.print("\t");
                    }
                    System.out.println("");
                } while (rs.next());

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private String host;
    private int port;
    public String url;
    public String user;
    public String passwd;
    public String driverName;
    public String driverClass;
    /**
     * Seconds, passed to DriverManager at each connect.
     */
    private int loginTimeout=5;
    private Connection conn;
    private boolean integSec;

    private Class driver;
}

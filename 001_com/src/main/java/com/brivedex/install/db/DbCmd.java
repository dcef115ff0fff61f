/*
 * Static helpers that run SQL through a DbConnection: one runs every command from a file split on
 * a delimiter, others create a database, probe whether a catalog or table is reachable, and return
 * dialect-specific SQL fragments keyed by DBType. The catalog-aware methods switch the catalog
 * first via DbConnection.setCatalog, which throws when no connection is held, so a connection must
 * already be open. SQL failures are printed rather than thrown, so callers learn of them only
 * through return values or not at all.
 */
package com.brivedex.install.db;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

public class DbCmd {

    /**
     * Selects which SQL fragment the getter methods return; UNKNOWN makes each of them return an
     * empty string.
     */
    static public enum DBType{MSSQL, MYSQL, ORACLE, UNKNOWN};

    public static void runFile(DbConnection conn, String file, String catalog, String delimiter) {

        try {
            // If switching the catalog fails, including when there is no connection, no command
            // from the file runs.
            conn.setCatalog(catalog);
            runFile(conn, file, delimiter);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    public static void runFile(DbConnection conn, String file, String delimiter) {

        Vector<String> commands = Util.readFileSplit(file, delimiter);
        Enumeration<String> e = commands.elements();
        System.out.println(file + ". commands: " + commands.size());
        // Each command runs on its own: a failing one is printed and the loop moves to the next,
        // so one bad statement does not stop the rest of the file.
        while(e.hasMoreElements()){
            String cmd = e.nextElement();
            try {
                System.out.println("Executing" + cmd);
                conn.execute(cmd);
            } catch (Exception e1) {
                
                e1.printStackTrace();
            } 	
        }	
    }


    public static void createDB(DbConnection conn, String name, String location, String logLocation){
        String create = "";
        // The short form is used only when both paths are empty; if either is set the full form is
        // built, and an empty path then yields a file name such as '\sales.mdf'. Example: name
        // sales, location D:\data and logLocation E:\logs give FILENAME 'D:\data\sales.mdf' and
        // 'E:\logs\sales.ldf'. A null path throws NullPointerException here, outside the try.
        if (location.isEmpty() && logLocation.isEmpty()){
            create="CREATE DATABASE "+name;
        }else{
            create =  "CREATE DATABASE " + name + "\n" +
            "ON PRIMARY\n" +
            "( NAME = '"+literal(name)+"_dat',\n"+
            "  FILENAME = '" + literal(location) + "\\" + literal(name) + ".mdf',\n" +
            "  SIZE = 100MB,\n" +
            "  FILEGROWTH = 200MB\n" +
            ")\n"+
            "LOG ON\n" +
            "( NAME = '"+literal(name)+"_log',\n"+
            "  FILENAME = '" + literal(logLocation) + "\\" + literal(name) +".ldf',\n"+
            "  SIZE = 5MB,\n" +
            "  FILEGROWTH = 5MB\n" +
            ")";
        
        }

        try {
            conn.execute(create);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal, e.g. O'Hara becomes
     * O''Hara; null is passed through and concatenates as the text null.
     */
    private static String literal(String value) {
        return value == null ? null : value.replace("'", "''");
    }

	public static enum DBStatus{UNKNOWN, NOCONNECTION,INVALIDDB, VALIDDB};
    
	
    /**
     * Returns only VALIDDB or INVALIDDB: VALIDDB when the catalog switch succeeds, INVALIDDB when
     * it throws, which includes having no open connection.
     */
    public static DBStatus testDBStatus(DbConnection conn, String dbname){
        
        DBStatus result = DBStatus.UNKNOWN;
        
        try {
            conn.setCatalog(dbname);
            result = DBStatus.VALIDDB;
        } catch (SQLException e) {
            result= DBStatus.INVALIDDB;
            e.printStackTrace();
        }
        
        return result;
    }
    
    public static boolean tableExists(DbConnection conn, String dbName, String tableName){
        
        boolean exists=false;
        
        try {
            conn.setCatalog(dbName);
            // Null catalog and schema patterns mean the search is not narrowed by them, and
            // tableName is a pattern, so _ and % in it act as wildcards; any matching row counts
            // as existing.
            DatabaseMetaData dbm = conn.utils.getConnection().getMetaData();
            ResultSet tables = dbm.getTables(null, null, tableName, null);
        
            try {
                if (tables.next()){
                    exists = true;
                }else{
                    exists = false;
                }
            } finally {
                tables.close();
            }
        } catch (SQLException e) {
            // On any SQL failure the method reports false, the same as a missing table.
            e.printStackTrace();
        }
        return exists;
    }
    
    /**
     * Returns an expression for the last generated key, padded with spaces so it can be pasted
     * into a statement; for ORACLE, sequence S_SEQ gives S_SEQ.CURRVAL, and the other types ignore
     * the sequence.
     */
    public static String getLastValue(DBType dbt, String sequence){
        
        String lastValue ="";

        switch (dbt) {
            case MYSQL:
                lastValue = " LAST_INSERT_ID() ";
                break;
            case MSSQL:
                lastValue = " @@IDENTITY ";
                break;
            case ORACLE:
                lastValue = "  "+ sequence + ".CURRVAL ";
                break;
            default:
                ;
                break;

        }   
        
        return lastValue;
    }
    
    /**
     * Column type used for timestamps in generated SQL; a null dbt throws NullPointerException at
     * the switch, as in the other getters.
     */
    public static String getDateType(DBType dbt){
        String dateType ="";

        switch (dbt) {
            case MYSQL:
                dateType = " TIMESTAMP";
                break;
            case MSSQL:
                dateType = " DATETIME ";
                break;
            case ORACLE:
                dateType = " TIMESTAMP(6) ";
                break;
            default:
                ;
                break;

        }   
        
        return dateType;
    }

    public static String getTimeStamp(DBType dbt){
        String timeStamp ="";

        switch (dbt) {
            case MYSQL:
                timeStamp = " now()";
                break;
            case MSSQL:
                timeStamp = " getDate() ";
                break;
            case ORACLE:
                timeStamp = " SYSTIMESTAMP ";
                break;
            default:
                ;
                break;

        }             
        return timeStamp;
    }
	
    /**
     * Statement separator for generated scripts: a semicolon for MYSQL and MSSQL, a slash for
     * ORACLE.
     */
    public static String getDelimiter(DBType dbt) {
        String delimiter ="";

        switch (dbt) {
            case MYSQL:
                delimiter = " ; ";
                break;
            case MSSQL:
                delimiter = " ; ";
                break;
            case ORACLE:
                delimiter = " / ";
                break;
            default:
                ;
                break;

        }             
        return delimiter;    
    }


   
}

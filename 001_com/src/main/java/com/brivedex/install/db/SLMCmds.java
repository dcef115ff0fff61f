/*
 * Classifies a target database by checking two marker tables and the highest version in
 * S_SLM_VERSION, grants database permissions for MySQL or Oracle users and saves the same grants
 * as a script, and writes a discovery setup script built from DbCmd dialect pieces. Every file
 * goes under path + "SLM", so path must end with a separator; that directory is created if
 * missing, but its parent is not. Errors are printed and turned into return values rather than
 * thrown.
 */
package com.brivedex.install.db;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SLMCmds {
    
    public static enum SLMStatus{UNKNOWN, UPGRADEABLE, EMPTYDB, NOTUPGRADEABLE};

    /**
     * Doubles single quotes for embedding in a quoted literal, e.g. it's becomes it''s; null stays
     * null.
     */
    private static String literal(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    
    
    
    /**
     * Never returns UNKNOWN. Both S_SLA_DEFINITION and S_QOS_DATA must exist, otherwise EMPTYDB,
     * which is also the result when the checks fail for lack of a connection; with both present,
     * 2.1 or lower is NOTUPGRADEABLE and 2.2 is UPGRADEABLE. Because getVersion reports 0.0 on any
     * failure, present tables with an unreadable version count as NOTUPGRADEABLE.
     */
    public static SLMStatus testSLMDBStatus(DbConnection conn, String dbName){
        SLMStatus result = SLMStatus.UNKNOWN; 
        double version = SLMCmds.getVersion(conn, dbName);
        if (DbCmd.tableExists(conn, dbName, "S_SLA_DEFINITION") && DbCmd.tableExists(conn, dbName, "S_QOS_DATA")){
            if (version <= 2.1)
                result = SLMStatus.NOTUPGRADEABLE;
            else
                result = SLMStatus.UPGRADEABLE;
        }else{
            result = SLMStatus.EMPTYDB;
        }
        
        return result;
    }

    public static double getVersion(DbConnection conn, String dbName){
        
        double version = 0.0;
        try {
            conn.setCatalog(dbName);
            String versionQuery = "select max(version) as version from S_SLM_VERSION";

            // max returns one row; if the table is empty the value is SQL NULL, which getDouble
            // reads as 0, and a missing table throws and is caught, leaving 0.0.
            ResultSet rs = conn.executeQuery(versionQuery);
            rs.next();
            version = rs.getDouble("version");
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
    
    public static boolean setPermissionsMySQL(DbConnection conn, String user, String path){
        String query = "GRANT SUPER ON *.* to " + user;
        String flush = "flush PRIVILEGES";
        boolean result = false;
        
        try {
            conn.execute(query);
            conn.execute(flush);
            
            // Success is decided by the two statements alone: result is already true before the
            // script file is written, so a file error is printed but the method still returns
            // true.
            result = true;
            // No separator is added: path /opt/inst/ gives /opt/inst/SLM/grant-permissions.sql,
            // and the file is overwritten on each call.
            path = path + "SLM";
            
            File filePath = new File(path);
            if (!filePath.exists())
                filePath.mkdir(); 
            
            String file =  path+"/grant-permissions.sql";
            
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            
            out.write(query);
            out.newLine();
            out.write(flush);
            out.newLine();
 
            out.close();
        } catch (Exception e) {
            // Printing the query shows which grant was attempted when either statement or the file
            // write fails.
            System.out.println(query);
            e.printStackTrace();

        }
        
        return result;
    }

    public static boolean setPermissionsOracle(DbConnection conn, String user, String path){
        
        // Each grant ends in a semicolon for the saved script; DbUtils.trimQuery removes it before
        // execution because the text does not end in END;.
        String queries [] = {"grant select on sys.v_$session to "+ user +";", 
                "grant select on sys.sm$ts_used to " + user + ";",
                "grant select on dba_data_files to " + user + ";"};
        boolean result = false;

        path = path + "SLM";
        
        File filePath = new File(path);
        if (!filePath.exists())
            filePath.mkdir(); 
        
        String file =  path+"/grant-permissions.sql";
        
        
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            
            // Each statement is written, followed by a slash line as the script terminator, and
            // then executed; the first failure abandons the rest and returns false, with earlier
            // grants already run.
            for (String s:queries){
                out.write(s);
                out.newLine();
                out.write("/");
                out.newLine();
                conn.execute(s);
            }
            
            out.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes DISCOVERY-create.sql, where each INSERT is followed by the dialect delimiter and a
     * SET that captures the generated key in a variable, which the link tables then use. A null
     * discoveryExclude, discoveryUser or discoveryShellUser throws NullPointerException at its
     * isEmpty check, which the IOException handler does not catch; on an IOException the partly
     * written file remains.
     */
    public static void createDiscoveryScript(String path,
            String discoveryRobot, String discoveryExclude,
            String discoveryNet, String discoverySnmpCrypted,
            String discoveryDomain, String discoveryUser,
            String discoveryPasswordCrypted, String discoveryShellUser,
            String discoveryShellPasswordCrypted, DbCmd.DBType dbt) {

        path = path + "SLM";
        File filePath = new File(path);
        if (!filePath.exists())
            filePath.mkdir(); 

        String file = path + "/DISCOVERY-create.sql";

        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            
            // Only MSSQL gets the DECLARE header, since its variables must be declared before the
            // SET lines below use them.
            if (dbt.equals(DbCmd.DBType.MSSQL)){
                out.write("DECLARE @da_id AS INT");
                out.newLine();
                out.write("DECLARE @network_id AS INT");
                out.newLine();
                out.write("DECLARE @snmp_id AS INT");
                out.newLine();
                out.write("DECLARE @wmi_id AS INT");
                out.newLine();
                out.write("DECLARE @shell_id as INT");
                out.newLine();
                out.write("DECLARE @date as " + DbCmd.getDateType(dbt));
                out.newLine();
                out.newLine();
            }
            
                // The agent row is written for every dialect, and its key becomes @da_id, which
                // both network rows reference.
                out.write("INSERT INTO CM_DISCOVERY_AGENT (created, address)");
                out.newLine();
                out.write("VALUES");
                out.newLine();
                out.write("(" + DbCmd.getTimeStamp(dbt) + ", '"
                        + literal(discoveryRobot) + "/discovery_agent')");
                out.write(DbCmd.getDelimiter(dbt));
                out.newLine();

                
                out.write("SET @da_id = " + DbCmd.getLastValue(dbt, ""));
                out.write(DbCmd.getDelimiter(dbt));
                out.newLine();
                out.newLine();
                
            
            out.newLine();

            // The exclude row is written only when an exclude range is given; no SET follows it,
            // so @network_id later refers to the include row and all credentials attach to that
            // row.
            if (!discoveryExclude.isEmpty()) {
                out.newLine();
                out.write("INSERT INTO CM_DISCOVERY_NETWORK");
                out.newLine();
                out.write("(da_id, created, description, network, exclude)");
                out.newLine();
                out.write("VALUES(@da_id, "+DbCmd.getTimeStamp(dbt)+", 'Default Exclude', '" + literal(discoveryExclude)
                        + "',1)");
                out.write(DbCmd.getDelimiter(dbt));
                out.newLine();
            }

            out.newLine();
            out.write("INSERT INTO CM_DISCOVERY_NETWORK");
            out.newLine();
            out.write("(da_id,created,description,network,exclude)");
            out.newLine();
            out.write("VALUES(@da_id, "+DbCmd.getTimeStamp(dbt)+", 'Default Include', '" + literal(discoveryNet)
                    + "', 0)");
            out.write(DbCmd.getDelimiter(dbt));
            out.newLine();

            out.write("SET @network_id = " + DbCmd.getLastValue(dbt, ""));
            out.write(DbCmd.getDelimiter(dbt));
            out.newLine();
            out.newLine();

            out.write("INSERT INTO CM_SNMP_AUTHENTICATION");
            out.newLine();
            out.write("(created,description,password,version)");
            out.newLine();
            out.write("VALUES( "+DbCmd.getTimeStamp(dbt)+", 'Default', '"
                    + literal(discoverySnmpCrypted) + "',1)");
            out.write(DbCmd.getDelimiter(dbt));
            out.newLine();

            // The SNMP credential is always inserted and linked to the include network through
            // @network_id and @snmp_id.
            out.write("SET @snmp_id = " + DbCmd.getLastValue(dbt, ""));
            out.write(DbCmd.getDelimiter(dbt));
            out.newLine();
            out.newLine();

            out.write("INSERT INTO CM_NETWORK_SNMP");
            out.newLine();
            out.write("(network_id,snmp_id)");
            out.newLine();
            out.write("VALUES(@network_id, @snmp_id)");
            out.write(DbCmd.getDelimiter(dbt));
            out.newLine();

            // WMI credentials are written only when a user is given; a domain is prefixed with a
            // backslash, e.g. CORP and svc give CORP\svc.
            if (!discoveryUser.isEmpty()) {
                StringBuffer user = new StringBuffer();
                if (!discoveryDomain.isEmpty())
                    user.append(discoveryDomain + "\\");
                user.append(discoveryUser);

                out.newLine();
                out.write("INSERT INTO CM_WMI_AUTHENTICATION");
                out.newLine();
                out.write("(created,description,user_name,password)");
                out.newLine();
                out.write("VALUES");
                out.newLine();
                // MYSQL string literals treat a backslash as an escape, so it is doubled there:
                // CORP\svc is written as CORP\\svc, while other dialects keep it as is.
                out.write("(" + DbCmd.getTimeStamp(dbt) + ", 'DEFAULT', '"
                        + literal(dbt.equals(DbCmd.DBType.MYSQL) ? user.toString().replace("\\", "\\\\") : user.toString())
                        + "','" + literal(discoveryPasswordCrypted)
                        + "')");
                out.write(DbCmd.getDelimiter(dbt));
                out.newLine();

                out.write("SET @wmi_id = " + DbCmd.getLastValue(dbt, ""));
                out.write(DbCmd.getDelimiter(dbt));
                out.newLine();
                out.newLine();

                out.write("INSERT INTO CM_NETWORK_WMI");
                out.newLine();
                out.write("(network_id, wmi_id)");
                out.newLine();
                out.write("VALUES");
                out.newLine();
                out.write("(@network_id, @wmi_id)");
                out.write(DbCmd.getDelimiter(dbt));
                out.newLine();

                out.newLine();
            }

            // Shell credentials use protocol ssh and are linked to the include network in the same
            // way as WMI.
            if (!discoveryShellUser.isEmpty()) {

                out.newLine();
                out.write("INSERT INTO CM_SHELL_AUTHENTICATION");
                out.newLine();
                out.write("(created,description,protocol,user_name,password)");
                out.newLine();
                out.write("VALUES");
                out.newLine();
                out.write("(" + DbCmd.getTimeStamp(dbt) + ",'Default','ssh','" + literal(discoveryShellUser)
                        + "','" + literal(discoveryShellPasswordCrypted) + "')");
                out.write(DbCmd.getDelimiter(dbt));
                out.newLine();
                
                out.write("SET @shell_id = " + DbCmd.getLastValue(dbt, ""));
                out.write(DbCmd.getDelimiter(dbt));
                out.newLine();
                out.newLine();

                out.write("INSERT INTO CM_NETWORK_SHELL");
                out.newLine();
                out.write("(network_id, shell_id)");
                out.newLine();
                out.write("VALUES");
                out.newLine();
                out.write("(@network_id, @shell_id)");
                out.write(DbCmd.getDelimiter(dbt));
                out.newLine();
            }

            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}

/*
 * Reads a whole script file and sends it as one statement through the held DbConnection, returning
 * true; any failure propagates as an exception.
 */
package com.brivedex.install.db;

public class JdbcCmd {
  private DbConnection connection;
  
  public JdbcCmd(String url, String driver, boolean integ, String user, String pass,  String path, int timeout) {
  }
    
    public boolean runScript(String sScriptFileName)throws Exception {
          boolean bResult = false;
          String query = Util.readFile(sScriptFileName);
          
          connection.execute(query);
          bResult = true;
          
          return bResult;
      }
}

/*
 * Creates the configured database and reports the outcome to the installer through $DB_CREATED$.
 * install runs the base install, connects, creates dbName and then tries to select it as the
 * catalog. The variable is set to true only when setCatalog succeeds, so a failed create shows up
 * as false; uninstall does nothing.
 */
package com.brivedex.install;

import com.brivedex.install.db.DbCmd;
import com.brivedex.install.db.DbConnection;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.sql.SQLException;

/**
 * Creates the database and reports the result in $DB_CREATED$.
 */
public class NmsDbCreator extends InstallBase {
  private DbConnection conn;
    
  public void install(InstallerProxy ip) throws InstallException
  {
    super.install( ip );
    createDB(ip);
  }

  private void createDB(InstallerProxy ip)
  {
    String done = "false";
    System.out.println( "Getting DB connection, dbName = " + dbName );
    // Connects with an empty driver path and an empty database name; dbName is used only
    // afterwards, in createDB and setCatalog.
    conn = new DbConnection(
            dbServer,
            dbPort,
            driverName,
            driverClass,
            "",
            dbAuth,
            dbUser,
            dbPass,
            60,
            ""
    );
    System.out.println( "Loading driver" );
    conn.loadDriver();
    System.out.println( "Creating DB on " + dbType );
    DbCmd.createDB( conn, dbName, "", "" );
    try
    {
      System.out.println( "Setting Catalog to " + dbName );
      conn.setCatalog( dbName );
      System.out.println( "Set Catalog worked!" );
      done = "true";
    }
    catch( SQLException e )
    {
      System.out.println( "Got exception setting catalog to " + dbName );
      e.printStackTrace();
    }
    System.out.println( "Returning " + done );
    // Passes the string true or false, never a boolean.
    ip.setVariable( "$DB_CREATED$", done );
  }


  @Override
  public void uninstall(UninstallerProxy uip) throws InstallException
  {
        
  }

  @Override
  public String getInstallStatusMessage() {
    return null;
  }

  @Override
  public String getUninstallStatusMessage() {
    return null;
  }
}

/*
 * Checks the configured database without creating anything: install runs the base install and
 * connects using the creator's connection setup. It then tries to select dbName as the catalog.
 * $DB_CREATED$ is set to true only when that succeeds and to false otherwise; uninstall does
 * nothing.
 */
package com.brivedex.install;

import com.brivedex.install.db.DbConnection;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.sql.SQLException;

/**
 * Checks that the configured database can be selected and reports the result in $DB_CREATED$.
 */
public class NmsDbTest extends InstallBase {
  private DbConnection conn;
    
  public void install(InstallerProxy ip) throws InstallException
  {
    super.install( ip );
    testDB(ip);
  }

  private void testDB(InstallerProxy ip)
  {
    String done = "false";
    System.out.println( "Getting DB connection, dbName = " + dbName );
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
    try
    {
      System.out.println( "Setting Catalog to " + dbName );
      conn.setCatalog( dbName );
      System.out.println( "Set Catalog worked!" );
      done = "true";
    }
    catch( SQLException e )
    {
      // A failure is only printed, so the false default is what reaches the installer.
      e.printStackTrace();
    }
    System.out.println( "Returning " + done );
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

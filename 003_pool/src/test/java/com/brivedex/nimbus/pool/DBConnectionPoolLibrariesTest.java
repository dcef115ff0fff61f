package com.brivedex.nimbus.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in its own surefire execution without the driver on the class path, so the driver can only
 * come from the jar that addLibraries names.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class DBConnectionPoolLibrariesTest
{
	@Test
	void driverLoadedFromJarFolder(@TempDir Path dir) throws Exception
		{
		assertThrows(ClassNotFoundException.class, () -> Class.forName("com.mysql.jdbc.Driver"));
		Path jar = Paths.get(System.getProperty("nimbus.driver.jar"));
		Files.copy(jar, dir.resolve(jar.getFileName()));
		DBConnectionPoolInstance.addLibraries(dir.toString());

		DBConnectionPoolInstance.createInstance("lib", DBConnectionPoolTest.props("com.mysql.jdbc.Driver", DBConnectionPoolTest.URL), 1, 500, 0);
		DBConnectionPoolInstance db = DBConnectionPoolInstance.getInstance("lib");
		Connection c = db.getConnection();
		assertTrue(c.getClass().getClassLoader() instanceof URLClassLoader);
		assertEquals(1, DBConnectionPoolTest.selectOne(c));
		db.returnConnection(c);
		// a second connection registers no second driver
		int drivers = Collections.list(DriverManager.getDrivers()).size();
		DBConnectionPool two = new DBConnectionPool("lib2", DBConnectionPoolTest.props("com.mysql.jdbc.Driver", DBConnectionPoolTest.URL), 1, 500, 0);
		assertEquals(1, DBConnectionPoolTest.selectOne(two.getConnection()));
		assertEquals(drivers, Collections.list(DriverManager.getDrivers()).size());
		two.close(true);

		DBConnectionPoolInstance.createInstance("lib-missing", DBConnectionPoolTest.props("org.example.NoSuchDriver", DBConnectionPoolTest.URL), 1, 100, 0);
		assertThrows(ClassNotFoundException.class, () -> DBConnectionPoolInstance.getInstance("lib-missing").getConnection());
		DBConnectionPoolInstance.close();
		// no pool here has a time to live, so no janitor thread was started
		AbstractPoolJanitorThread.end();
		}
}

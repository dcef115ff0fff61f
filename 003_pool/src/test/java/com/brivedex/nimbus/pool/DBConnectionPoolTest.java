/*
 * Exercises DBConnectionPool and the named DBConnectionPoolInstance registry against a live
 * database: reuse of returned connections, removal and replacement of dead ones, the size limit
 * and its wait, expiry of idle connections, and failure on a bad driver or URL. HookedPool runs a
 * step at a chosen report inside getObject, so a test can place a return exactly between the
 * pool's internal steps. As used here, the constructor takes a name, properties, a size limit, a
 * wait in ms and a time to live in ms, where 0 means none.
 */
package com.brivedex.nimbus.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Pooled connections to the MariaDB that .ci/mariadb.sh starts (driver from the class path).
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class DBConnectionPoolTest
{
	/**
	 * Can be overridden with -Dnimbus.db.url; the default names no database, since the tests only
	 * run SELECT 1.
	 */
	static final String URL = System.getProperty("nimbus.db.url", "jdbc:mysql://127.0.0.1:3306/");

	/**
	 * Builds properties under the keys the pool reads: driver class, JDBC URL, user and password.
	 */
	static Properties props(String driver, String url)
		{
		Properties p = new Properties();
		p.setProperty("driver", driver);
		p.setProperty("url", url);
		p.setProperty("user", "root");
		p.setProperty("password", "nimbus");
		return p;
		}

	static int selectOne(Connection c) throws SQLException
		{
		// SELECT 1 yields a single value of 1, so a result of 1 shows the connection works.
		try (ResultSet rs = c.createStatement().executeQuery("SELECT 1"))
			{
			rs.next();
			return rs.getInt(1);
			}
		}

	@BeforeAll
	static void janitorInterval()
		{
		// A 50 ms janitor pass lets idleConnectionExpires see its 200 ms time to live run out
		// within its polling.
		AbstractPoolJanitorThread.setInterval(50);
		}

	@Test
	void instanceHandsOutAndReusesConnections() throws Exception
		{
		DBConnectionPoolInstance.createInstance("db", props("com.mysql.jdbc.Driver", URL), 2, 500, 0);
		DBConnectionPoolInstance db = DBConnectionPoolInstance.getInstance("db");
		Connection c = db.getConnection();
		assertEquals(1, selectOne(c));
		db.returnConnection(c);
		// A returned connection stays open and is handed out again as the same object.
		assertSame(c, db.getConnection());
		db.returnConnection(c);
		assertTrue(DBConnectionPoolInstance.getStatistics().contains("db: used=0"));
		DBConnectionPoolInstance.close();
		// Closing the registry also closes the connections it pooled.
		assertTrue(c.isClosed());
		}

	@Test
	void returnWithRemoveClosesAndNextIsNew() throws Exception
		{
		DBConnectionPool pool = new DBConnectionPool("rm", props("com.mysql.cj.jdbc.Driver", URL), 1, 500, 0);
		Connection c = pool.getConnection();
		// With true the connection is closed instead of kept, so the next call has to make a new
		// one.
		pool.returnConnection(c, true);
		assertTrue(c.isClosed());
		Connection d = pool.getConnection();
		assertNotSame(c, d);
		assertEquals(1, selectOne(d));
		// a connection closed while free fails verify and is replaced
		pool.returnConnection(d);
		d.close();
		Connection e = pool.getConnection();
		assertNotSame(d, e);
		pool.close(true);
		}

	@Test
	void limitWaitsForAReturnThenRefuses() throws Exception
		{
		DBConnectionPool pool = new DBConnectionPool("limit", props("com.mysql.cj.jdbc.Driver", URL), 1, 2000, 0);
		Connection c = pool.getConnection();
		CompletableFuture<Connection> waiter = CompletableFuture.supplyAsync(() -> {
			try { return pool.getConnection(); } catch (Exception ex) { throw new RuntimeException(ex); }
		});
		// With the limit of one taken, the waiter is still blocked after 200 ms, and the return
		// then passes c to it.
		Thread.sleep(200);
		assertFalse(waiter.isDone());
		pool.returnConnection(c);
		assertSame(c, waiter.get(1, TimeUnit.SECONDS));

		long t = System.currentTimeMillis();
		// c now belongs to the waiter, so this call finds none free and fails only after its full
		// 300 ms.
		Exception ex = assertThrows(Exception.class, () -> pool.getObject(300));
		assertTrue(ex.getMessage().startsWith("No free elements in the pool limit"));
		assertTrue(System.currentTimeMillis() - t >= 300);
		pool.close(true);
		}

	/**
	 * Pool of one connection that counts its retries and, once, runs step at the first report
	 * starting with at (a point the pool reaches in getObject).
	 */
	static class HookedPool extends DBConnectionPool
		{
		String		at;
		Runnable	step;
		int			retries;

		HookedPool(String name)
			{
			super(name, props("com.mysql.cj.jdbc.Driver", URL), 1, 2000, 0);
			}

		public void report(String text)
			{
			// Counts each retry the pool reports inside getObject.
			if (text.startsWith("after2 getFreeAndVerified"))
				retries++;
			if (step != null && text.startsWith(at))
				{
				// step is cleared before it runs, so any report made during the step, such as one
				// from returnConnection, does not run it again.
				Runnable r = step;
				step = null;
				r.run();
				}
			}
		}

	@Test
	void returnBeforeTheWaiterQueuesWakesIt() throws Exception
		{
		HookedPool pool = new HookedPool("lost");
		Connection c = pool.getConnection();
		// returned after the caller found none, before it queued itself
		pool.at = "after getCreatedAndVerified";
		pool.step = () -> pool.returnConnection(c);
		long t = System.currentTimeMillis();
		// Coming back well under the 2000 ms wait shows the early return woke the caller instead
		// of leaving it to time out.
		assertSame(c, pool.getConnection());
		assertTrue(System.currentTimeMillis() - t < 1000);
		pool.close(true);
		}

	@Test
	void returnToAWaiterAwakeInTheQueueLeavesNoInterrupt() throws Exception
		{
		HookedPool pool = new HookedPool("awake");
		Connection c = pool.getConnection();
		// returned after the waiter's sleep ran out, before it left the queue
		pool.at = "Interrupted";
		pool.step = () -> pool.returnConnection(c);
		// The 100 ms wait has already run out when the step returns c, yet c is still handed over.
		assertSame(c, pool.getObject(100));
		// Thread.interrupted also clears the flag, so a leftover interrupt cannot reach later
		// tests.
		assertFalse(Thread.interrupted());
		pool.close(true);
		}

	@Test
	void waiterWokenWhileAwakeStillSleepsWhenAnotherTakesTheConnection() throws Exception
		{
		HookedPool pool = new HookedPool("spin");
		Connection c = pool.getConnection();
		pool.at = "Interrupted";
		// The step returns c, then spins until a second thread has taken it, so the woken waiter
		// finds nothing free.
		pool.step = () -> {
			pool.returnConnection(c);
			Thread other = new Thread(() -> {
				try { pool.getObject(); } catch (Exception e) { throw new RuntimeException(e); }
			});
			other.start();
			while (other.isAlive())
				Thread.onSpinWait();
		};
		assertThrows(Exception.class, () -> pool.getObject(100));
		// The step has already run and the other thread keeps c, so this call has nothing free for
		// its full 300 ms; fewer than five retries show it sleeps rather than spins.
		pool.retries = 0;
		assertThrows(Exception.class, () -> pool.getObject(300));
		assertTrue(pool.retries < 5, "retries: " + pool.retries);
		pool.close(true);
		}

	@Test
	void idleConnectionExpires() throws Exception
		{
		// Time to live is 200 ms, so with the 50 ms janitor interval c gets closed while it sits
		// free.
		DBConnectionPool pool = new DBConnectionPool("ttl", props("com.mysql.cj.jdbc.Driver", URL), 2, 500, 200);
		Connection c = pool.getConnection();
		pool.returnConnection(c);
		// Polls up to 100 × 20 ms = 2 s.
		for (int i = 0; i < 100 && !c.isClosed(); i++)
			Thread.sleep(20);
		assertTrue(c.isClosed());
		assertTrue(pool.toString().contains("free=0"));
		Connection d = pool.getConnection();
		assertNotSame(c, d);
		pool.close(true);
		}

	@Test
	void missingDriverAndBadUrlFailAndFreeTheSlot() throws Exception
		{
		DBConnectionPool nodrv = new DBConnectionPool("nodrv", props("org.example.NoSuchDriver", URL), 1, 100, 0);
		assertThrows(ClassNotFoundException.class, nodrv::getConnection);
		// create=0 shows the failed creation gave its slot back.
		assertTrue(nodrv.toString().contains("create=0"));

		DBConnectionPool badurl = new DBConnectionPool("badurl", props("com.mysql.cj.jdbc.Driver", "jdbc:nosuch://127.0.0.1/"), 1, 100, 0);
		assertThrows(SQLException.class, badurl::getConnection);
		// Nothing listens on port 1, so the connect fails and used returns to 0.
		DBConnectionPool noserver = new DBConnectionPool("noserver", props("com.mysql.cj.jdbc.Driver", "jdbc:mysql://127.0.0.1:1/"), 1, 100, 0);
		assertThrows(SQLException.class, noserver::getConnection);
		assertTrue(noserver.toString().contains("used=0"));
		}
}

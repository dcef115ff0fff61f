/*
 * Tests the request pool against a BusStandIn on fixed local ports and a NimProbe named pooltest
 * whose callback answers with its text plus "!". Setup starts the bus, writes the probe's config,
 * registers two commands and runs the probe loop on a daemon thread, then waits until the
 * controller can resolve the probe. Tests use shared static pools from NimRequestPoolInstance,
 * which are closed once after all tests, and NimRequestPool objects built inside each test.
 */
package com.brivedex.nimbus.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimInfo;
import com.brivedex.nimbus.NimProbe;
import com.brivedex.nimbus.NimRequest;
import com.brivedex.nimbus.NimSession;
import com.brivedex.nimbus.PDS;

import standin.bus.BusStandIn;

/**
 * Pooled requests to the command "echo" of probe "pooltest", registered with the bus stand-in.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
public class NimRequestPoolTest
{
	static BusStandIn bus;
	static NimProbe probe;

	@BeforeAll
	static void busAndProbe() throws Exception
		{
		// Called before any pool exists; janitorClosesIdleRequests waits at most about 2 s for an
		// idle close, so it relies on this short interval.
		AbstractPoolJanitorThread.setInterval(50);
		Properties p = new Properties();
		p.setProperty("NIM_CONTROLLER_PORT", "28530");
		p.setProperty("NIM_SPOOLER_PORT", "28531");
		p.setProperty("bus.hubport", "28532");
		// The bus reads its ports from p, but the probe and requests in this JVM are not given p,
		// so the same two ports are also set as system properties.
		System.setProperty("NIM_CONTROLLER_PORT", "28530");
		System.setProperty("NIM_SPOOLER_PORT", "28531");
		bus = new BusStandIn(p);
		bus.start();

		Files.createDirectories(Path.of("target"));
		Files.writeString(Path.of("target/pooltest.cfg"), "<setup>\n   logfile = target/pooltest.log\n</setup>\n");
		probe = new NimProbe("pooltest", "1.0", "test", "target/pooltest.cfg", new String[0]);
		// whoami is routed to the same echo method; sendImpersonate calls it with a sid.
		probe.registerCallback(new NimRequestPoolTest(), "echo", "echo", new String[] { "text" });
		probe.registerCallback(new NimRequestPoolTest(), "whoami", "echo", new String[] { "text" }, 1);
		Thread t = new Thread(() -> {
			try { probe.doForever(); } catch (Exception e) { e.printStackTrace(); }
		}, "pooltest-probe");
		t.setDaemon(true);
		t.start();
		// ready once the controller knows the probe's port
		PDS q = new PDS();
		q.put("name", "pooltest");
		// Up to 100 tries 50 ms apart, about 5 s; the bus answers nametoip with 4 until the
		// probe's port_register, and the loop ends silently if no try succeeds.
		for (int i = 0; i < 100; i++)
			{
			try { new NimRequest("127.0.0.1", 28530, "nametoip", q).send(); break; }
			catch (NimException e) { Thread.sleep(50); }
			}
		}

	@AfterAll
	static void stop() throws Exception
		{
		// NimRequestPoolInstance pools are static and shared by the tests, so they are closed
		// once, before the bus ports close.
		NimRequestPoolInstance.close();
		bus.stop();
		}

	public static void echo(NimSession session, String text) throws NimException
		{
		PDS pds = new PDS();
		pds.put("text", text + "!");
		session.sendReply(0, pds);
		}

	static PDS text(String s)
		{
		PDS pds = new PDS();
		pds.put("text", s);
		return pds;
		}

	@Test
	void sendsThroughThePoolWithAndWithoutSid() throws Exception
		{
		NimRequestPoolInstance pi = NimRequestPoolInstance.getInstance("pooltest");
		assertEquals("hi!", pi.send("echo", text("hi")).getString("text"));
		assertEquals("again!", pi.send("echo", text("again"), 5000).getString("text"));

		String sid = NimRequestPoolInstance.loginImpersonate("administrator", "nimbus");
		assertEquals("me!", pi.sendImpersonate("whoami", text("me"), sid).getString("text"));
		// as in a program that is no probe: the login after the refusal names no probe, and is refused too
		NimInfo.getInstance().setProbeName(null);
		try
			{
			NimException refused = assertThrows(NimException.class, () -> pi.sendImpersonate("whoami", text("me"), "nosuchsid"));
			assertEquals(13, refused.getCode());
			}
		finally
			{
			// Restored in finally so later tests in this JVM still log in as pooltest.
			NimInfo.getInstance().setProbeName("pooltest");
			}

		// used=0 shows every request taken by the sends above was given back.
		assertTrue(pi.toString().startsWith("pooltest: used=0"));
		assertTrue(NimRequestPoolInstance.getStatistics().contains("pooltest (send): "));
		}

	@Test
	void reserveHoldsOneRequestAndTheLimitWaits() throws Exception
		{
		// the probe by its full address, so this pool is not the one getInstance("pooltest") made
		NimRequestPoolInstance.createInstance("/domain/hub/robot/pooltest", 1, 2000, 0, 5000);
		NimRequestPoolInstance pi = NimRequestPoolInstance.getInstance("/domain/hub/robot/pooltest");
		pi.reserve();
		// A second reserve fails at once with 100 instead of waiting.
		assertEquals(100, assertThrows(NimException.class, pi::reserve).getCode());
		assertEquals("a!", pi.send("echo", text("a")).getString("text"));

		CompletableFuture<String> other = CompletableFuture.supplyAsync(() -> {
			try { return pi.send("echo", text("b")).getString("text"); } catch (Exception e) { throw new RuntimeException(e); }
		});
		// After 200 ms the other thread's send must still be blocked; release lets it finish
		// within 5 s.
		Thread.sleep(200);
		assertFalse(other.isDone());
		pi.release();
		assertEquals("b!", other.get(5, TimeUnit.SECONDS));
		}

	@Test
	void exhaustedPoolRefusesAfterItsWait() throws Exception
		{
		NimRequestPool pool = new NimRequestPool("pooltest", "echo", 1, 300, 0);
		// Holding the pool's only element makes send wait, then fail with 110 no earlier than 300
		// ms later; once the element is returned, sending works again.
		Object held = pool.getObject();
		long t = System.currentTimeMillis();
		NimException e = assertThrows(NimException.class, () -> pool.send("echo", text("x"), 1000));
		assertEquals(110, e.getCode());
		assertTrue(e.getMessage().contains("No free elements in the pool pooltest"), e.getMessage());
		assertTrue(System.currentTimeMillis() - t >= 300);
		pool.returnObject(held);
		assertEquals("x!", pool.send("echo", text("x"), 1000).getString("text"));
		pool.close();
		}

	@Test
	void janitorClosesIdleRequests() throws Exception
		{
		NimRequestPool pool = new NimRequestPool("pooltest", "echo", 2, 500, 200);
		assertEquals("y!", pool.send("echo", text("y"), 1000).getString("text"));
		// Once returned and idle, the request is disconnected by the janitor within 100 × 20 ms =
		// 2 s and dropped, so free=0.
		NimRequest r = (NimRequest) pool.getObject();
		assertTrue(r.isConnected());
		pool.returnObject(r);
		for (int i = 0; i < 100 && r.isConnected(); i++)
			Thread.sleep(20);
		assertFalse(r.isConnected());
		assertTrue(pool.toString().contains("free=0"));
		}

	@Test
	void unknownProbeFailsAndFreesTheRequest() throws Exception
		{
		// The bus answers nametoip with 4 for this name, so the error is not the pool's 110, and
		// the taken element is freed.
		NimRequestPool pool = new NimRequestPool("nosuchprobe", "echo", 1, 100, 0);
		NimException e = assertThrows(NimException.class, () -> pool.send("echo", text("z"), 1000));
		assertNotEquals(110, e.getCode());
		assertTrue(pool.toString().contains("used=0"));
		}
}

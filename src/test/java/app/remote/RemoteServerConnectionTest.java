/*
 * One StandInServer serves the whole class from the temp folder and drops connections idle for a
 * second. Each test opens its own connections from the shared RemoteServer and closes them.
 */
package app.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;

import java.io.File;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's connection jobs against the stand-in asset server on a loopback port.
 */
class RemoteServerConnectionTest
{
	@TempDir
	static File dir;

	static StandInServer server;
	static RemoteServer remote;

	@BeforeAll
	static void start() throws Exception
	{
		// It drops connections idle for a second, which the retry test waits out.
		server = StandInServer.start(dir, "--idle-timeout", "1000");
		remote = new RemoteServer(server.address(false));
	}

	@AfterAll
	static void stop()
	{
		server.close();
	}

	static AbstractServerConnection logon(RemoteServer rs) throws Exception
	{
		AbstractServerConnection c = rs.newConnection();
		c.logon(StandInServer.DOMAIN, StandInServer.USER, StandInServer.PASSWORD);
		return c;
	}

	/** Creates an asset with the bytes as its content, through an input attachment; returns its id. */
	static String create(AbstractServerConnection c, String name, byte[] data) throws Exception
	{
		Attachment in = new Attachment("application/octet-stream", new ByteArraySource(data, 0, data.length), null);
		// The namespace /t is created if needed, and the new asset's id is read from the reply.
		return c.execute("asset.create", "<namespace create=\"true\">/t</namespace><name>" + name + "</name>", in,
			null).value("id");
	}

	static byte[] random(int size)
	{
		byte[] data = new byte[size];
		// Seeding with the size makes the data the same for the same size on every run.
		new Random(size).nextBytes(data);
		return data;
	}

	@Test
	void logonThenExecute() throws Exception
	{
		AbstractServerConnection c = logon(remote);
		// The server stores assets in dir, so the store name it reports is that folder's name.
		assertEquals(dir.getName(), c.execute("asset.namespace.store.name", "<namespace>/</namespace>").value("store"));
		assertEquals("1500", c.ping(1500).value("size"));
		c.close();
	}

	@Test
	void serverErrorsBecomeClientExceptions() throws Exception
	{
		AbstractServerConnection c = remote.newConnection();
		assertThrows(ServerClient.ExAuthenticationFailure.class,
			() -> c.logon(StandInServer.DOMAIN, StandInServer.USER, "wrong"));
		// A key the server never issued makes the next request fail with ExSessionInvalid.
		c.setSessionKey("unknown");
		assertThrows(ServerClient.ExSessionInvalid.class, () -> c.ping(0));
		c.close();
	}

	@Test
	void outputsGoToTheHandlerWithinItsLimits() throws Exception
	{
		AbstractServerConnection c = logon(remote);
		byte[] data = random(70000);
		String id = create(c, "out", data);
		ReferenceOutputHandler h = new ReferenceOutputHandler();
		c.execute("asset.get", "<id>" + id + "</id>", (Attachment) null, h);
		assertArrayEquals(data, h.getReferenceStream().readAllBytes());
		// Without a handler, a reply that carries output is refused with ExOutputMismatch.
		assertThrows(ServerClient.ExOutputMismatch.class, () -> c.execute("asset.get", "<id>" + id + "</id>"));
		// The refused output was drained, so the connection reads the next reply from its start.
		assertEquals("true", c.execute("asset.exists", "<id>" + id + "</id>").value("exists"));
		c.close();
	}

	@Test
	void forksShareOrRenewTheSessionAfterTheParentCloses() throws Exception
	{
		AbstractServerConnection c = logon(remote);
		// fork(true) shares the parent's session and fork(false) gets its own. The test expects
		// both to work after the parent has closed.
		AbstractServerConnection shared = c.fork(true);
		c.close();
		AbstractServerConnection renewed = c.fork(false);
		assertEquals("0", renewed.ping(0).value("size"));
		assertEquals("0", shared.ping(0).value("size"));
		renewed.close();
		shared.close();
	}

	@Test
	void releasedPooledConnectionIsAcquiredNext() throws Exception
	{
		ConnectionPool pool = new ConnectionPool(remote);
		AbstractServerConnection a = pool.acquire();
		a.logon(StandInServer.DOMAIN, StandInServer.USER, StandInServer.PASSWORD);
		// disconnect(false) returns the connection to the pool still logged on, so the same object
		// comes back and pings without a new logon.
		a.disconnect(false);
		AbstractServerConnection b = pool.acquire();
		assertSame(a, b);
		assertEquals("0", b.ping(0).value("size"));
		b.disconnect(false);
		// closeAll empties the pool, so the next acquire returns a new connection.
		pool.closeAll();
		AbstractServerConnection fresh = pool.acquire();
		assertNotSame(a, fresh);
		fresh.close();
	}

	@Test
	void requestAfterServerDroppedConnectionIsRetried() throws Exception
	{
		AbstractServerConnection c = logon(remote);
		// Sleeping 1.5 s outlasts the server's 1 s idle timeout, so the server has dropped the
		// socket before the next request.
		Thread.sleep(1500);
		// The attachment is rewound and sent again on the new connection.
		assertEquals("3000", c.ping(3000).value("size"));
		c.close();
	}

	@Test
	void namedTargetIsSentWhateverTheDistributionMode() throws Exception
	{
		ServiceTarget peer = new ServiceTarget() {
			public String getTarget() { return "peer"; }
			public int getDistributionMode() { return 1; }
		};
		// The request XML is built on a connection that never logged on, and it is expected to
		// carry target="peer" whatever mode getDistributionMode returns.
		String xml = remote.newConnection().buildRequestXml(peer, "server.ping", null, null, 0, 0);
		assertTrue(xml.contains("target=\"peer\""), xml);
	}

	@Test
	void serviceDefinitionWithoutDescription() throws Exception
	{
		// The definition has only a name element and no description.
		assertEquals("a.b", new ServiceDefinition(new XmlDoc().parse("<service><name>a.b</name></service>")).getName());
	}
}

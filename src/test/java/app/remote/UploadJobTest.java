/*
 * Runs UploadJob end to end against one StandInServer, started for the whole class and registered
 * with SessionFactory as "standin". Results are checked by reading the server's storage folder
 * directly: index.tsv lists the assets, and each asset's content sits in a file named by its id.
 * Each test calls run() for one local path on the test thread, then reads getState() and the
 * writeStatus XML. All tests share one index, so they compare its size before and after instead of
 * expecting fixed counts.
 */
package app.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import arc.xml.XmlDoc;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadJobTest
{
	@TempDir
	static File dir;
	static StandInServer server;

	@BeforeAll
	static void start() throws IOException
	{
		File storage = new File(dir, "storage");
		storage.mkdir();
		server = StandInServer.start(storage);
		SessionFactory.register("standin", server.address(false), StandInServer.DOMAIN, StandInServer.USER,
			StandInServer.PASSWORD);
	}

	@AfterAll
	static void stop()
	{
		server.close();
	}

	static File write(String path, String text) throws IOException
	{
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	/**
	 * run() executes on the caller's thread, so the state is final when this returns. An assetId
	 * of -1 creates a new asset, while an existing id replaces that asset's content, as the first
	 * test shows.
	 */
	static UploadJob run(String serverId, long assetId, File file)
	{
		Vector paths = new Vector();
		paths.add(file.getPath());
		UploadJob job = new UploadJob(serverId, assetId, "/", null, null, null, false, 0, null, paths);
		job.run();
		return job;
	}

	static XmlElement status(UploadJob job) throws Exception
	{
		// The output is wrapped in a single <status> root so it parses as one document whatever
		// its top level holds; paths such as progress/total/count are relative to that root.
		PooledStringWriter w = new PooledStringWriter();
		job.writeStatus(w);
		return new XmlDoc().parse("<status>" + w.getContents() + "</status>");
	}

	/** The stand-in's index lines: id, namespace, name, type. */
	static List<String> index() throws IOException
	{
		File index = new File(server.storage, "index.tsv");
		return index.exists() ? Files.readAllLines(index.toPath()) : List.of();
	}

	static String[] lastAsset() throws IOException
	{
		List<String> index = index();
		// Relies on the newest asset being the last index line. The split limit of -1 keeps
		// trailing empty fields, so a line with an empty type still gives four entries.
		return index.get(index.size() - 1).split("\t", -1);
	}

	static byte[] content(String id) throws IOException
	{
		return Files.readAllBytes(new File(server.storage, id).toPath());
	}

	@Test
	void uploadsAFileThenReplacesItById() throws Exception
	{
		UploadJob job = run("standin", -1, write("one.txt", "first content"));
		assertEquals(JobState.COMPLETED, job.getState());
		String id = lastAsset()[0];
		assertEquals("first content", new String(content(id), StandardCharsets.UTF_8));
		XmlElement status = status(job);
		// "first content" is 13 UTF-8 bytes, so one file of size 13 must appear both as the total
		// and as consumed.
		for(String part : new String[] {"total", "consumed"})
		{
			assertEquals("1", status.value("progress/" + part + "/count"));
			assertEquals("13", status.value("progress/" + part + "/size"));
		}

		int assetCount = index().size();
		assertEquals(JobState.COMPLETED, run("standin", Long.parseLong(id), write("two.txt", "replaced")).getState());
		assertEquals(assetCount, index().size());
		assertEquals("replaced", new String(content(id), StandardCharsets.UTF_8));
	}

	@Test
	void uploadsAFolderAsOneArchive() throws Exception
	{
		write("top/a.txt", "alpha");
		write("top/sub/b.txt", "beta");
		assertEquals(JobState.COMPLETED, run("standin", -1, new File(dir, "top")).getState());
		String[] asset = lastAsset();
		assertEquals("top", asset[2]);
		assertEquals("application/arc-archive", asset[3]);

		// Each entry: boolean, type and name (int length, UTF-8), long length, boolean compressed,
		// content, long CRC; a false boolean ends the archive.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(content(asset[0])));
		Map<String, String> entries = new HashMap<>();
		while(in.readBoolean())
		{
			// Skips the entry's type string; only names, lengths, the compressed flag, content and
			// CRC are checked.
			in.readNBytes(in.readInt());
			String name = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
			byte[] data = new byte[(int) in.readLong()];
			// The flag must be false because the next line reads exactly length raw bytes as the
			// content.
			assertFalse(in.readBoolean());
			in.readFully(data);
			CRC32 crc = new CRC32();
			crc.update(data);
			assertEquals(crc.getValue(), in.readLong());
			entries.put(name, new String(data, StandardCharsets.UTF_8));
		}
		// Names are relative to the folder's parent, so they start with top/ and keep subfolders,
		// e.g. top/sub/b.txt.
		assertEquals(Map.of("top/a.txt", "alpha", "top/sub/b.txt", "beta"), entries);
		assertEquals(-1, in.read());
	}

	@Test
	void terminatedJobCreatesNothing() throws Exception
	{
		int assetCount = index().size();
		Vector paths = new Vector();
		paths.add(write("three.txt", "never sent").getPath());
		UploadJob job = new UploadJob("standin", -1, "/", null, null, null, false, 0, null, paths);
		// Terminating before run() must end in TERMINATED with no asset created.
		job.terminate();
		job.run();
		assertEquals(JobState.TERMINATED, job.getState());
		assertEquals(assetCount, index().size());
	}

	@Test
	void refusedConnectionEndsInError() throws Exception
	{
		// Binds a free loopback port and closes it at once, so nothing listens there and the job's
		// connection is refused.
		int port;
		try(ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = closed.getLocalPort();
		}
		SessionFactory.register("refused", new ServerAddressBuilder().setHostname("localhost").setPort(port)
			.setEncrypted(false).build(), StandInServer.DOMAIN, StandInServer.USER, StandInServer.PASSWORD);
		UploadJob job = run("refused", -1, write("four.txt", "x"));
		assertEquals(JobState.ERROR, job.getState());
		assertEquals("java.net.ConnectException", status(job).value("error/type"));
	}
}

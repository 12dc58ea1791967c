/*
 * Writes source files under the temp folder, starts a StandInServer registered in SessionFactory
 * as "import", and runs ImportJob instances against it. Results are read back in two ways: through
 * the server's index.tsv and stored files, and through the job's state written as XML. The cases
 * cover a first import and a later update, an unknown profile, termination before the run and
 * between requests, a server that fails to create assets, and an archive whose file never settles.
 */
package app.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.file.matching.FileSystemCompiler;
import arc.xml.XmlDoc;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class ImportJobTest
{
	@TempDir
	File dir;

	/** Writes a file dated a minute back, so the compiler's quiet wait passes at once. */
	File write(String path, String text) throws IOException
	{
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		file.setLastModified(System.currentTimeMillis() - 60000);
		return file;
	}

	StandInServer start() throws IOException
	{
		File storage = new File(dir, "storage");
		storage.mkdir();
		StandInServer server = StandInServer.start(storage);
		SessionFactory.register("import", server.address(false), StandInServer.DOMAIN, StandInServer.USER,
			StandInServer.PASSWORD);
		return server;
	}

	ImportJob job(String profile)
	{
		Vector requests = new Vector();
		requests.add(new ImportRequest(new File(dir, "top").getPath(), "ns", profile, null, null, null));
		return new ImportJob("import", requests);
	}

	static XmlElement state(ImportJob job) throws Exception
	{
		PooledStringWriter w = new PooledStringWriter();
		job.writeState(w);
		// The state is wrapped in a <state> root so that paths such as progress/total/count
		// resolve from one parsed document.
		return new XmlDoc().parse("<state>" + w.getContents() + "</state>");
	}

	/** The stand-in's assets: namespace/name to content. */
	static Map<String, String> assets(StandInServer server) throws IOException
	{
		Map<String, String> assets = new HashMap<>();
		File index = new File(server.storage, "index.tsv");
		// No index.tsv means no asset has been created yet, which gives an empty map. The -1 limit
		// keeps trailing empty fields.
		for(String line : index.exists() ? Files.readAllLines(index.toPath()) : new Vector<String>())
		{
			String[] fields = line.split("\t", -1);
			assets.put(fields[1] + "/" + fields[2], Files.readString(new File(server.storage, fields[0]).toPath()));
		}
		return assets;
	}

	@Test
	void importsEachFileThenUpdatesThem() throws Exception
	{
		try(StandInServer server = start())
		{
			write("top/a.txt", "alpha");
			write("top/sub/b.txt", "beta");
			ImportJob job = job(null);
			job.run();
			assertEquals(JobState.COMPLETED, job.getState());
			assertEquals(Map.of("/ns/top/a.txt", "alpha", "/ns/top/sub/b.txt", "beta"), assets(server));
			XmlElement state = state(job);
			for(String part : new String[] {"total", "processed", "consumed"})
			{
				assertEquals("2", state.value("progress/" + part + "/count"));
				// 9 is the byte size of "alpha" (5) plus "beta" (4).
				assertEquals("9", state.value("progress/" + part + "/size"));
			}
			assertEquals(1, state.elements("request").size());

			write("top/a.txt", "ALPHA 2");
			ImportJob again = job(null);
			again.run();
			assertEquals(JobState.COMPLETED, again.getState());
			// The second job replaces a.txt's content while b.txt keeps its content, and the map
			// still has two entries.
			assertEquals(Map.of("/ns/top/a.txt", "ALPHA 2", "/ns/top/sub/b.txt", "beta"), assets(server));
		}
	}

	@Test
	void failuresEndTheJob() throws Exception
	{
		try(StandInServer server = start())
		{
			write("top/a.txt", "alpha");
			ImportJob unknown = job("Nothing");
			unknown.run();
			assertEquals(JobState.ERROR, unknown.getState());
			assertEquals("Unknown profile: Nothing", state(unknown).value("error/message"));

			ImportJob terminated = job(null);
			// Terminating before run ends the job as TERMINATED with nothing stored.
			terminated.terminate();
			terminated.run();
			assertEquals(JobState.TERMINATED, terminated.getState());
			assertTrue(assets(server).isEmpty());

			// Without its storage folder the stand-in fails asset.create, which only a worker sends.
			assertTrue(server.storage.delete());
			ImportJob failed = job(null);
			failed.run();
			assertEquals(JobState.ERROR, failed.getState());
			// error/type holds the class name of the exception that ended the job.
			assertEquals("arc.mf.client.ServerClient$ExServer", state(failed).value("error/type"));
		}
	}

	@Test
	void terminateBetweenRequestsStopsTheNextOne() throws Exception
	{
		try(StandInServer server = start())
		{
			write("top/a.txt", "alpha");
			write("next/b.txt", "beta");
			// A one-element array lets the anonymous request below reach the job, which is created
			// only after the request list is built.
			ImportJob[] job = new ImportJob[1];
			Vector requests = new Vector();
			requests.add(new ImportRequest(new File(dir, "top").getPath(), "ns", null, null, null, null));
			// The namespace is read as the second request begins, after the first compiler has ended.
			requests.add(new ImportRequest(new File(dir, "next").getPath(), "ns", null, null, null, null)
			{
				@Override
				public String getNamespace()
				{
					job[0].terminate();
					return super.getNamespace();
				}
			});
			job[0] = new ImportJob("import", requests);
			job[0].run();
			assertEquals(JobState.TERMINATED, job[0].getState());
			// Only the first request's file was stored, because the second request was stopped.
			assertEquals(Map.of("/ns/top/a.txt", "alpha"), assets(server));
		}
	}

	@Test
	@Timeout(30)
	void archiveOfAFileThatNeverSettlesIsNotSent() throws Throwable
	{
		try(StandInServer server = start())
		{
			File file = write("top/a.txt", "alpha");
			// A modification time an hour in the future keeps the file from ever counting as
			// quiet.
			file.setLastModified(System.currentTimeMillis() + 3600000);
			FileSystemCompiler compiler = new FileSystemCompiler(file,
				new ImportProfile("Archive", "") { public boolean isArchive() { return true; } });
			// a one-second quiet wait instead of six minutes
			Field maxWait = FileSystemCompiler.class.getDeclaredField("maxWait");
			maxWait.setAccessible(true);
			maxWait.setLong(compiler, 1000);
			AssetSpec spec = new AssetSpec();
			spec.setNamespace("ns");
			AbstractServerConnection connection = SessionFactory.connect("import");
			IOException stopped = assertThrows(IOException.class, () -> new AssetTransfer(compiler, spec).transfer(connection));
			assertTrue(stopped.getMessage().contains("did not settle"));
			connection.close();
			assertEquals(Map.of(), assets(server));
		}
	}
}

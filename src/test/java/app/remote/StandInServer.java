/*
 * Starts the server as a child java process on port 0 and reads its first output line to learn the
 * bound port. It exposes that port, the storage folder and ServerAddress values built from them.
 * close destroys the process, so the class works in try-with-resources.
 */
package app.remote;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stubs/AssetServerStandIn.java on a free loopback port, as the README starts it, with the account
 * system:manager:secret and the given storage folder.
 */
public class StandInServer implements AutoCloseable
{
	public static final String DOMAIN = "system";
	public static final String USER = "manager";
	public static final String PASSWORD = "secret";

	public final int port;
	public final File storage;
	private final Process process;

	private StandInServer(Process process, int port, File storage)
	{
		this.process = process;
		this.port = port;
		this.storage = storage;
	}

	public static StandInServer start(File storage, String... options) throws IOException
	{
		List<String> command = new ArrayList<>(Arrays.asList(
			System.getProperty("java.home") + "/bin/java", "stubs/AssetServerStandIn.java", "--port", "0",
			"--storage", storage.getPath(), "--account", DOMAIN + ":" + USER + ":" + PASSWORD));
		// Extra options come after the fixed ones, for example --idle-timeout or --keystore.
		command.addAll(Arrays.asList(options));
		// The child's error output goes to the test's own error output, so server failures show in
		// the test log.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		// line is null when the process ends without printing anything.
		if(line == null || !line.startsWith("listening on "))
		{
			process.destroy();
			throw new IOException("Stand-in server did not start: " + line);
		}
		// "listening on " is 13 characters, so "listening on 41234" gives the port 41234.
		return new StandInServer(process, Integer.parseInt(line.substring(13).trim()), storage);
	}

	/** The address of the stand-in, as a client builds it. */
	public ServerAddress address(boolean encrypted)
	{
		// The host is localhost because that is the name the TLS certificates in
		// SecurityRepositoriesTest carry.
		return new ServerAddressBuilder().setHostname("localhost").setPort(port).setEncrypted(encrypted).build();
	}

	@Override
	public void close()
	{
		process.destroy();
	}
}

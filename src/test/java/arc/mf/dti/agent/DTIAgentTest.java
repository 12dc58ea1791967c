/*
 * Runs dtiagent.jar from target as a separate JVM and talks to it over the port found through its
 * rendezvous file. It checks an unknown-service error, shutdown through agent.terminate, and an
 * HTTPS reply using a key made with keytool. Each test starts the process through agent(), polls
 * until a port appears, and ends the process in a finally block so a failed assertion does not
 * leave it running.
 */
package arc.mf.dti.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.remote.AgentProcess;
import app.remote.DtiConfig;
import app.remote.PortFileReader;
import arc.mf.dti.agent.client.DTIClient;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DTIAgentTest
{
	/** Copies dtiagent.jar into the DTI home and gives the command that runs it with the given options. */
	static ProcessBuilder agent(String... options) throws Exception
	{
		File jar = new File(DtiConfig.getHomeDirectory(), "dtiagent.jar");
		Files.copy(Path.of("target", "dtiagent.jar"), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar.getPath());
		builder.command().addAll(List.of(options));
		// Output goes to DISCARD with stderr merged, so nothing has to read the child's streams
		// and a full pipe cannot stall it.
		return builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
	}

	/** Starts the agent program and waits for an agent at the rendezvous port. */
	static Process start(String... options) throws Exception
	{
		// Deleting the file first means a port left by an earlier run is not taken for the new
		// agent's.
		DtiConfig.getRendezvousFile().delete();
		Process process = agent(options).start();
		// Polls for up to 10 seconds (100 tries of 100 ms) and returns the process even if no port
		// appeared; the terminate test asserts the port itself.
		for (int i = 0; i < 100 && AgentProcess.findAgentPort() == -1; i++)
			Thread.sleep(100);
		return process;
	}

	static void end(Process process)
	{
		// Child processes are destroyed first, since destroying the parent alone would leave any
		// agent it spawned running.
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
	}

	@Test
	void unknownServiceBecomesServiceError() throws Exception
	{
		Process agent = start("-supervisor", "-port", "0");
		try
		{
			DTIClient client = new DTIClient(AgentProcess.findAgentPort());
			DTIClient.ExServiceError e = assertThrows(DTIClient.ExServiceError.class, () -> client.sendMessage("no.such"));
			assertEquals("(Exception) Unknown service: no.such", e.getMessage());
		}
		finally
		{
			end(agent);
		}
	}

	@Test
	void terminateEndsAgentAndSupervisor() throws Exception
	{
		Process supervisor = start();
		try
		{
			int port = AgentProcess.findAgentPort();
			assertNotEquals(-1, port);
			new DTIClient(port).sendMessage("agent.terminate");
			// Allows up to 20 seconds for the process to exit with status 0, after which nothing
			// may still accept connections on the agent's port.
			assertTrue(supervisor.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, supervisor.exitValue());
			assertFalse(AgentProcess.isAgentListening(port));
		}
		finally
		{
			end(supervisor);
		}
	}

	@Test
	void sslAgentServesWithIdentityKey(@TempDir File appData) throws Exception
	{
		// The agent gets its own app-data folder, whose default key store "certs" holds its identity.
		File certs = new File(appData, "certs");
		// CN=localhost matches the host in the URL below. The same store later serves as the
		// client's trust store.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
			certs.getPath(), "-storepass", "password", "-alias", "agent", "-keyalg", "EC", "-dname", "CN=localhost")
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
		ProcessBuilder builder = agent("-supervisor", "-port", "0", "-ssl");
		// DTI_APPDATA moves the agent's data folder to appData, which is why the port is read from
		// appData/DTI/.rendezvous instead of through findAgentPort.
		builder.environment().put("DTI_APPDATA", appData.getPath());
		Process agent = builder.start();
		try
		{
			PortFileReader rendezvous = new PortFileReader(new File(appData, "DTI/.rendezvous"));
			for (int i = 0; i < 100 && rendezvous.readPort() == -1; i++)
				Thread.sleep(100);
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Trusting only the agent's own self-signed certificate lets the TLS handshake succeed
			// without any default trust entry.
			trust.init(KeyStore.getInstance(certs, "password".toCharArray()));
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trust.getTrustManagers(), null);
			URL url = new URL("https://localhost:" + rendezvous.readPort() + "/__svc__");
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setSSLSocketFactory(context.getSocketFactory());
			connection.setDoOutput(true);
			connection.getOutputStream().write("<request><service name=\"agent.ping\"/></request>".getBytes());
			assertTrue(new String(connection.getInputStream().readAllBytes()).contains("<reply type=\"result\">"));
		}
		finally
		{
			end(agent);
		}
	}
}

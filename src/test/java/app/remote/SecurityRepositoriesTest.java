/*
 * Generates two EC key pairs with keytool in separate PKCS12 stores and builds a client PKCS12
 * store that trusts only the first certificate. A temporary settings.xml points
 * SecurityRepositories at the client store, and the previous settings file is restored right
 * after. Two TLS servers are then started, one from each store. The tests check the TLS logon, the
 * SSL context's host check and certificate callbacks, and the reading of key-store settings with
 * defaults.
 */
package app.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import arc.mf.client.RemoteServer;
import arc.network.secure.ExKeyStoreProblem;
import arc.network.secure.TrustRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SecurityRepositories reads the key-store setting once per JVM, so this one class sets it: the client's
 * key store holds the certificate of one TLS stand-in and not that of the other.
 */
class SecurityRepositoriesTest
{
	/**
	 * Store password for both server stores; it is passed to keytool, to each server and to the
	 * reads at 837 and 839.
	 */
	private static final String SERVER_PW = "server-pw";

	@TempDir
	static File dir;
	private static StandInServer trusted;
	private static StandInServer untrusted;
	private static X509Certificate trustedCert;
	private static X509Certificate untrustedCert;

	private static Process keytool(String store)
		throws Exception
	{
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
			"-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-keystore",
			new File(dir, store).getPath(), "-storetype", "PKCS12", "-storepass", SERVER_PW)
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	private static StandInServer standIn(String store) throws Exception
	{
		return StandInServer.start(new File(dir, store + ".storage"), "--keystore", new File(dir, store).getPath(),
			"--storepass", SERVER_PW, "--storetype", "PKCS12");
	}

	private static String keyStoreSetting(String content)
	{
		return "<settings><key-store>" + content + "</key-store></settings>";
	}

	@BeforeAll
	static void setUp() throws Exception
	{
		assumeTrue(System.getenv("DTI_APPDATA") != null, "the app-data folder must be the test's");
		Process a = keytool("trusted.p12");
		Process b = keytool("untrusted.p12");
		// Both keytool runs were started before this wait, so they run at the same time.
		assertTrue(a.waitFor(60, TimeUnit.SECONDS) && b.waitFor(60, TimeUnit.SECONDS));
		trustedCert = (X509Certificate) KeyStore.getInstance(new File(dir, "trusted.p12"), SERVER_PW.toCharArray())
			.getCertificate("server");
		untrustedCert = (X509Certificate) KeyStore.getInstance(new File(dir, "untrusted.p12"), SERVER_PW.toCharArray())
			.getCertificate("server");

		KeyStore client = KeyStore.getInstance("PKCS12");
		// Loading from null creates an empty store.
		client.load(null, null);
		// Only the trusted server's certificate is added; the untrusted server's absence is what
		// makes the handshake at 893 fail.
		client.setCertificateEntry("stand-in", trustedCert);
		try(OutputStream out = new FileOutputStream(new File(dir, "client.p12")))
		{
			client.store(out, "client-pw".toCharArray());
		}

		// Initialize SecurityRepositories from this setting, then put back the settings file as it was.
		File settings = new AppDataLocator().file("settings.xml");
		settings.getParentFile().mkdirs();
		// null records that no settings file existed, so the finally block deletes the file
		// instead of restoring it.
		byte[] previous = settings.isFile() ? Files.readAllBytes(settings.toPath()) : null;
		Files.writeString(settings.toPath(), keyStoreSetting("<type>PKCS12</type><file>" + new File(dir, "client.p12")
			+ "</file><password>client-pw</password>"));
		try
		{
			SecurityRepositories.getTrustRepository();
		}
		finally
		{
			// This runs even if initialization throws, so the app-data settings are put back in
			// every case.
			if(previous == null)
				settings.delete();
			else
				Files.write(settings.toPath(), previous);
		}

		trusted = standIn("trusted.p12");
		untrusted = standIn("untrusted.p12");
	}

	@AfterAll
	static void tearDown()
	{
		// Either server may be null if setUp stopped early, for example on the assumption at 833.
		if(trusted != null)
			trusted.close();
		if(untrusted != null)
			untrusted.close();
	}

	@Test
	void logsOnOverTlsOnlyToAServerTheKeyStoreHolds() throws Exception
	{
		AbstractServerConnection c = new RemoteServer(trusted.address(true)).openConnection();
		try
		{
			c.logon(StandInServer.DOMAIN, StandInServer.USER, StandInServer.PASSWORD);
		}
		finally
		{
			c.close();
		}
		// openConnection connects at once, so the rejected handshake surfaces here.
		assertThrows(SSLHandshakeException.class, () -> new RemoteServer(untrusted.address(true)).openConnection());
	}

	@Test
	void sslContextChecksTheHostAndHandsOnTheCertificates() throws Exception
	{
		List<String> seen = new ArrayList<>();
		// The handler records which callback ran and the host it was given.
		CertificateHandler handler = new CertificateHandler()
		{
			public void ignoreCertificates(X509Certificate[] certificates, String host)
			{
				seen.add("ignored " + host);
			}

			public void storeCertificates(X509Certificate[] certificates, String host)
			{
				seen.add("stored " + host);
			}
		};
		// The certificate names localhost, not the address.
		InetAddress ip = InetAddress.getByName("127.0.0.1");
		assertThrows(SSLHandshakeException.class,
			() -> new RemoteServer.ChannelFactory().open(ip, trusted.port, true, RemoteServer.createSSLContext(true, handler)));
		new RemoteServer.ChannelFactory().open(ip, trusted.port, true, RemoteServer.createSSLContext(false, handler)).close();
		// The expected list assumes one callback for each open, in call order: the failed
		// handshake gives "ignored" and the successful one gives "stored".
		assertEquals(List.of("ignored 127.0.0.1", "stored 127.0.0.1"), seen);
	}

	@Test
	void keyStoreSettingDefaultsAndTrust() throws Exception
	{
		File appData = new File(dir, "appdata");
		// The locator resolves files in dir/appdata, so these reads never see the settings used to
		// initialize SecurityRepositories.
		KeyStoreConfigReader reader = new KeyStoreConfigReader(new AppDataLocator()
		{
			@Override
			public File file(String name)
			{
				return new File(appData, name);
			}
		});
		KeyStoreSettings s = reader.readKeyStoreSettings();
		// With no settings file the defaults are no type, the certs file under appdata and the
		// password "password".
		assertNull(s.getType());
		assertEquals(new File(appData, "certs"), s.getFile());
		assertEquals("password", new String(s.getPassword().getPassword()));
		assertFalse(new KeyStoreHolderFactory().create(s).hasCertificates());

		// No type: the default type reads the PKCS12 file.
		File settings = new File(appData, "settings.xml");
		Files.writeString(settings.toPath(), keyStoreSetting("<file>" + new File(dir, "client.p12")
			+ "</file><password>client-pw</password>"));
		KeyStoreHolder holder = new KeyStoreHolderFactory().create(reader.readKeyStoreSettings());
		assertTrue(holder.hasCertificates());
		X509TrustManager trust = new TrustRepository(holder).getTrustManager();
		// The auth type "ECDHE_ECDSA" matches the EC keys keytool generated.
		trust.checkServerTrusted(new X509Certificate[] { trustedCert }, "ECDHE_ECDSA");
		assertThrows(CertificateException.class,
			() -> trust.checkServerTrusted(new X509Certificate[] { untrustedCert }, "ECDHE_ECDSA"));

		// No password: the default one does not open it.
		Files.writeString(settings.toPath(), keyStoreSetting("<file>" + new File(dir, "client.p12") + "</file>"));
		KeyStoreHolder locked = new KeyStoreHolderFactory().create(reader.readKeyStoreSettings());
		// create does not fail; the wrong password surfaces only when hasCertificates opens the
		// store.
		assertThrows(ExKeyStoreProblem.class, locked::hasCertificates);
	}
}

/*
 * Starts the negotiate server over TLS, with a key pair that keytool makes for this class. It then
 * checks that the valve signs in when given a truststore holding that certificate, and that it
 * answers 503 when the truststore path does not exist.
 */
package fr.dalnomex.tcp.authenticator;

import static fr.dalnomex.tcp.Harness.GROUPS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.dalnomex.tcp.Harness.NegotiateServer;
import fr.dalnomex.tcp.Harness.Response;
import fr.dalnomex.tcp.Harness.Site;
import fr.dalnomex.tcp.realm.WindowsRealm;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TLS between the valve and the stand-in, with a key made by keytool for the run.
 */
public class TlsTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static NegotiateServer server;
	private static File truststore;

	/**
	 * Runs the keytool of the running JDK with its output shown, and fails the setup on a nonzero
	 * exit.
	 */
	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@BeforeClass
	public static void startNegotiateServerWithTls() throws Exception {
		String keystore = new File(folder.getRoot(), "server.p12").getPath();
		String cert = new File(folder.getRoot(), "server.cer").getPath();
		truststore = new File(folder.getRoot(), "trust.jks");
		// The certificate is made for localhost, the serveraddress that every Site passes. It is
		// then exported and imported into a JKS truststore for the valve.
		keytool("-genkeypair", "-alias", "ns", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keystore,
				"-storetype", "PKCS12", "-storepass", "changeit");
		keytool("-exportcert", "-alias", "ns", "-keystore", keystore, "-storepass", "changeit", "-file", cert);
		keytool("-importcert", "-noprompt", "-alias", "ns", "-file", cert, "-keystore", truststore.getPath(),
				"-storetype", "JKS", "-storepass", "changeit");
		// Setting the keystore property is what switches the server to a TLS listener. The options
		// precede the source file so that the JVM, not the program, reads them.
		server = new NegotiateServer("-Djavax.net.ssl.keyStore=" + keystore, "-Djavax.net.ssl.keyStorePassword=changeit");
	}

	@AfterClass
	public static void stopNegotiateServer() {
		server.close();
	}

	@Test
	public void signInOverTls() throws Exception {
		try (Site site = new Site(server.port, new WindowsRealm(), GROUPS, "truststorepath=" + truststore,
				"truststorepassword=changeit")) {
			Response r = site.handshake("Negotiate", "DALNOMEX", "alice", "secret");
			assertEquals(200, r.status);
			assertTrue(r.body, r.body.startsWith("user=DALNOMEX\\alice users=true admins=true"));
		}
	}

	@Test
	public void missingTruststoreGives503() throws Exception {
		// The truststore path names no file, and the very first request, made without credentials,
		// already gets 503.
		try (Site site = new Site(server.port, new WindowsRealm(), GROUPS, "truststorepath=" + truststore + ".missing",
				"truststorepassword=changeit")) {
			assertEquals(503, site.get("/secure/", null).status);
		}
	}
}

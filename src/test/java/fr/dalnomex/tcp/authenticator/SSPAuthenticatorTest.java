/*
 * Runs each behaviour of the SSPAuthenticator valve over HTTP against one negotiate server process
 * shared by the class, with a new Tomcat Site per case. The site helpers close the previous Site
 * before building another, so a test may try several configurations in turn; the @After method
 * closes the last one. Results are read from the Page body, whose fixed order of user and roles
 * lets prefixes and whole strings be compared.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.catalina.Realm;
import org.apache.catalina.realm.MemoryRealm;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the valve through Tomcat 7 and the stand-in negotiate server.
 */
public class SSPAuthenticatorTest {

	/**
	 * The report expected for the account that is in users and admins but not in auditors.
	 */
	private static final String ALICE = "user=DALNOMEX\\alice users=true admins=true auditors=false";
	private static NegotiateServer server;
	private Site site;

	@BeforeClass
	public static void startNegotiateServer() throws Exception {
		server = new NegotiateServer();
	}

	@AfterClass
	public static void stopNegotiateServer() {
		server.close();
	}

	@After
	public void stopSite() throws Exception {
		if (site != null) {
			site.close();
		}
	}

	private Site site(Realm realm, String[] roles, String... params) throws Exception {
		stopSite();
		site = new Site(server.port, realm, roles, params);
		return site;
	}

	/**
	 * The default site uses WindowsRealm with the three GROUPS as roles, each a group the server
	 * can translate into a SID.
	 */
	private Site site(String... params) throws Exception {
		return site(new WindowsRealm(), GROUPS, params);
	}

	private static Realm memoryRealm(String users) throws Exception {
		File file = File.createTempFile("users", ".xml");
		// MemoryRealm reads this file when the context starts, so it must be written before the
		// Site is built.
		Files.write(file.toPath(), ("<tomcat-users>" + users + "</tomcat-users>").getBytes(StandardCharsets.UTF_8));
		MemoryRealm realm = new MemoryRealm();
		realm.setPathname(file.getAbsolutePath());
		return realm;
	}

	@Test
	public void challengeOffersTheSchemes() throws Exception {
		Response r = site().get("/secure/", null);
		assertEquals(401, r.status);
		// Without an Authorization header, the challenge carries only the scheme name;
		// spnegoandntlm adds NTLM as a second header.
		assertEquals(Collections.singletonList("Negotiate"), r.challenges);

		r = site("spnegoandntlm").get("/secure/", null);
		assertEquals(401, r.status);
		assertEquals(Arrays.asList("Negotiate", "NTLM"), r.challenges);
	}

	@Test
	public void handshakeSignsInWithStateInSessionOrConnectionAndUnderEitherScheme() throws Exception {
		Response r = site().handshake("Negotiate", "DALNOMEX", "alice", "secret");
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.startsWith(ALICE));

		// Cookies are off for this site, so the second leg succeeds only through state kept for
		// the TCP connection.
		r = site("bindauthenticationtotcpconnection").handshake("Negotiate", "DALNOMEX", "alice", "secret");
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.startsWith(ALICE));

		r = site("spnegoandntlm").handshake("NTLM", "DALNOMEX", "bob", "password2");
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.startsWith("user=DALNOMEX\\bob users=true admins=false"));
	}

	@Test
	public void rolesAreWindowsGroupsAndTheCommonRole() throws Exception {
		// commonrole gives staff to the signed-in user, while manager, which is not one of the
		// server's groups, stays false.
		Response r = site("commonrole=staff").handshake("Negotiate", "DALNOMEX", "alice", "secret");
		assertEquals(ALICE + " staff=true manager=false", r.body);
	}

	@Test
	public void realmRolesJoinWindowsGroupsForTheNameWithoutDomain() throws Exception {
		Realm realm = memoryRealm("<user username='alice' password='alice' roles='manager'/>");
		// usernamewithoutdomainasprefix makes the remote user the bare name, which is the name the
		// MemoryRealm entry is found under. Its manager role therefore joins the Windows groups.
		Response r = site(realm, GROUPS, "realmsandwindowsgroups", "usernamewithoutdomainasprefix")
				.handshake("Negotiate", "DALNOMEX", "alice", "secret");
		assertEquals("user=alice users=true admins=true auditors=false staff=false manager=true", r.body);
	}

	@Test
	public void unknownUserIsRefusedAndMayChooseAnotherAccount() throws Exception {
		Response r = site().handshake("Negotiate", "DALNOMEX", "mallory", "x");
		assertEquals(401, r.status);
		// A refused handshake ends with a 401 that offers no challenge; choiceoftheaccount adds a
		// fresh Negotiate challenge to it.
		assertEquals(Collections.emptyList(), r.challenges);

		r = site("choiceoftheaccount").handshake("Negotiate", "DALNOMEX", "mallory", "x");
		assertEquals(401, r.status);
		assertEquals(Collections.singletonList("Negotiate"), r.challenges);
	}

	@Test
	public void tokensThatCannotBeServedAreRefused() throws Exception {
		// type 1 NTLM message in a Negotiate header
		Response r = site("onlykerberos").get("/secure/", "Negotiate TlRMTVNTUAABAAAAB4IIogAAAAAAAAAAAAAAAAAAAAAKAGFKAAAADw==");
		assertEquals(401, r.status);
		assertEquals(Collections.emptyList(), r.challenges);

		// The asterisk lies outside the Base64 alphabet, so decoding fails and the valve answers
		// 503 rather than 401.
		assertEquals(503, site().get("/secure/", "Negotiate not*base64").status);
	}

	@Test
	public void roleUnknownToTheDirectoryGives503() throws Exception {
		// ghosts is not a group of the server, so the translation returns fewer SIDs than there
		// are roles. Even a request without credentials then gets 503.
		assertEquals(503, site(new WindowsRealm(), new String[] { "users", "ghosts" }).get("/secure/", null).status);
	}

	@Test
	public void loginChecksThePasswordWithTheNegotiateServer() throws Exception {
		site();
		assertEquals("ServletException user=null", site.get("/login?user=DALNOMEX%5Calice&password=wrong", null).body.substring(0, 26));
		assertEquals("ServletException user=null", site.get("/login?user=DALNOMEX%5Calice&password=", null).body.substring(0, 26));
		assertTrue(site.get("/login?user=DALNOMEX%5Calice&password=secret", null).body.startsWith(ALICE));
	}

	@Test
	public void loginWithoutAdIsDecidedByTheRealm() throws Exception {
		site(memoryRealm("<user username='rita' password='realmpw' roles='manager'/>"), GROUPS, "loginauthenticationwithoutad");
		// With loginauthenticationwithoutad, the server's account is unknown to the realm and is
		// refused, while the realm user gets only its realm role.
		assertTrue(site.get("/login?user=DALNOMEX%5Calice&password=secret", null).body.startsWith("ServletException user=null"));
		assertEquals("user=rita users=false admins=false auditors=false staff=false manager=true", site.get("/login?user=rita&password=realmpw", null).body);
	}

	@Test
	public void logoutEndsTheSessionAndTheNextRequestIsChallenged() throws Exception {
		assertEquals(200, site().handshake("Negotiate", "DALNOMEX", "alice", "secret").status);
		// Cookies stay on here, so the session from the handshake admits this request without a
		// header until logout ends it.
		assertEquals(200, site.get("/secure/", null).status);
		assertTrue(site.get("/logout", null).body.startsWith("session=false user=null"));
		assertEquals(401, site.get("/secure/", null).status);
	}
}

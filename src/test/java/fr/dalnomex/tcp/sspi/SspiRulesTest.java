package fr.dalnomex.tcp.sspi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.dalnomex.tcp.authenticator.AuthenticationContext;
import fr.dalnomex.tcp.authenticator.AuthenticatorRulesTest;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The rules of the connections to the negotiate server.
 */
public class SspiRulesTest {

	@Test
	public void poolHandsBackALiveSocketOnce() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			ConnectionTcpPool pool = new ConnectionTcpPool();
			pool.add(socket);
			assertSame(socket, pool.getSocket());
			assertNull(pool.getSocket());
		}
	}

	@Test
	public void translationRefusesAnInconsistentReply() throws Exception {
		// total 6, but one SID of 1 byte fills only 5 of them
		assertTrue(refusal(new byte[] { 0, 6, 0, 1, 0, 1, 7, 0 }, false, "users").contains("inconsistent"));
		// one SID announced with 9 bytes in a reply of 6
		assertTrue(refusal(new byte[] { 0, 6, 0, 1, 0, 9, 7, 0 }, false, "users").contains("inconsistent"));
		// one SID for two roles, refused again when asked again
		assertEquals("Count of tomcat roles != count of sids", refusal(new byte[] { 0, 5, 0, 1, 0, 1, 7 }, true, "users", "admins"));
	}

	/** Asks for the SIDs of the roles from a server that gives the reply once; returns why it was refused. */
	private static String refusal(final byte[] reply, boolean askAgain, String... roles) throws Exception {
		int request = 1 + 2 + 2;
		for (String role : roles) {
			request += 2 + 2 * role.length();
		}
		final byte[] received = new byte[request];
		String refusal;
		try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				try (Socket s = server.accept()) {
					new DataInputStream(s.getInputStream()).readFully(received);
					s.getOutputStream().write(reply);
				} catch (Exception e) {
				}
			});
			answer.start();
			TranslationRolesIntoSids translation = new TranslationRolesIntoSids(
					new AuthenticationContext(AuthenticatorRulesTest.parameters("port=" + server.getLocalPort())));
			refusal = refusal(translation, roles);
			answer.join(5000);
			if (askAgain) {
				refusal(translation, roles);
			}
		}
		return refusal;
	}

	private static String refusal(TranslationRolesIntoSids translation, String[] roles) {
		try {
			translation.getSidsCount(roles);
			throw new AssertionError("an inconsistent reply was taken");
		} catch (SSPException e) {
			return e.getMessage();
		}
	}
}

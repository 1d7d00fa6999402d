package fr.dalnomex.tcp.sspi;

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
		try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				try (Socket s = server.accept()) {
					new DataInputStream(s.getInputStream()).readFully(new byte[1 + 2 + 2 + 2 + 2 * "users".length()]);
					// total 6, but one SID of 1 byte fills only 5 of them
					s.getOutputStream().write(new byte[] { 0, 6, 0, 1, 0, 1, 7, 0 });
				} catch (Exception e) {
				}
			});
			answer.start();
			TranslationRolesIntoSids translation = new TranslationRolesIntoSids(
					new AuthenticationContext(AuthenticatorRulesTest.parameters("port=" + server.getLocalPort())));
			try {
				translation.getSidsCount(new String[] { "users" });
				throw new AssertionError("an inconsistent reply was taken");
			} catch (SSPException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("inconsistent"));
			}
			answer.join(5000);
		}
	}
}

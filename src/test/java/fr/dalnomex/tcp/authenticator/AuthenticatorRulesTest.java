/*
 * Checks, without Tomcat, how Parameters reads context-params and how HashMapWithTimeOut expires
 * entries. The static parameters helper builds a Parameters over a proxy ServletContext from
 * "name" or "name=value" strings; SspiRulesTest reuses it to build an AuthenticationContext.
 */
package fr.dalnomex.tcp.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.Test;

/**
 * The rules the jobs rest on: the reading of the context-params, and the map that forgets.
 */
public class AuthenticatorRulesTest {

	/** params: "name" or "name=value", as context-params. */
	public static Parameters parameters(String... params) {
		final Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {
			int eq = param.indexOf('=');
			map.put(eq < 0 ? param : param.substring(0, eq), eq < 0 ? "" : param.substring(eq + 1));
		}
		ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> map.get(args[0]));
		return new Parameters(context);
	}

	@Test
	public void defaults() {
		Parameters p = parameters();
		assertEquals("localhost", p.getWindowsServerName());
		assertEquals(21000, p.getPort());
		assertEquals(17, p.getTimeOutNtlm());
		assertEquals(-1, p.getTimeLifeMappingRolesIntoSids());
		assertEquals("Negotiate", p.NEGOTIATE);
		assertTrue(p.areGroupsInAd());
		assertFalse(p.areGroupsInRealm());
		assertTrue(p.isLoginWithAd());
		assertTrue(p.mustCreateSession());
		assertFalse(p.isSSLRequired());
		assertFalse(p.isAuthenticationBoundToTheTcpConnection());
		assertNull(p.getCommonRole());
		assertEquals("NTLM", parameters("onlyntlm").NEGOTIATE);
		// A bare commonrole has an empty value, yet it still yields a role named commonrole.
		assertEquals("commonrole", parameters("commonrole").getCommonRole());
	}

	@Test
	public void boundsOfPortAndNtlmTimeout() {
		assertEquals(40000, parameters("port=40000").getPort());
		assertEquals(65535, parameters("port=65535").getPort());
		// Out-of-range or non-numeric values fall back to the default instead of being clamped:
		// 65536 gives 21000, not 65535, and a timeout of 121 gives 17, not 120.
		assertEquals(21000, parameters("port=65536").getPort());
		assertEquals(21000, parameters("port=0").getPort());
		assertEquals(21000, parameters("port=x").getPort());
		assertEquals(17, parameters("timeoutntlmauthentication=16").getTimeOutNtlm());
		assertEquals(120, parameters("timeoutntlmauthentication=120").getTimeOutNtlm());
		assertEquals(17, parameters("timeoutntlmauthentication=121").getTimeOutNtlm());
	}

	@Test
	public void whichFlagWinsWhenTwoDisagree() {
		// When both forms of a switch are set, the negative one wins. The exception is
		// realmsandwindowsgroups, which turns groups in AD back on along with realm groups.
		Parameters p = parameters("groupsinad", "nogroupsinad");
		assertFalse(p.areGroupsInAd());
		assertTrue(p.areGroupsInRealm());
		p = parameters("nogroupsinad", "realmsandwindowsgroups");
		assertTrue(p.areGroupsInAd());
		assertTrue(p.areGroupsInRealm());
		assertTrue(parameters("usernamewithdomainasprefix", "usernamewithoutdomainasprefix").isUserNameWithoutDomainName());
		assertTrue(parameters("loginauthenticationwithad", "loginauthenticationwithoutad").isLoginWithoutAD());
		assertTrue(parameters("simultaneousauthentications").isAuthenticationBoundToTheTcpConnection());
	}

	@Test
	public void mapDropsEachEntryAfterItsOwnTime() throws Exception {
		HashMapWithTimeOut<String, String> map = new HashMapWithTimeOut<String, String>(1);
		// Taken before the puts, so three puts, one of them a replacement, must not raise the
		// thread count above it.
		int threads = Thread.activeCount();
		map.put("127.0.0.1:4000", "handshake");
		map.put("127.0.0.1:4001", "first handshake");
		assertEquals("handshake", map.get("127.0.0.1:4000"));
		// Timeline: 4000 is put at 0 ms and is gone by 1300 ms. 4001 is put again at 600 ms, is
		// still there at 1300 ms and is gone by 2000 ms. So each put restarts that key's clock,
		// and an entry lives more than 700 ms but no more than 1300 ms.
		Thread.sleep(600);
		// a new handshake on the same connection
		map.put("127.0.0.1:4001", "second handshake");
		assertTrue("a thread per entry", Thread.activeCount() <= threads);
		Thread.sleep(700);
		assertNull(map.get("127.0.0.1:4000"));
		assertEquals("second handshake", map.get("127.0.0.1:4001"));
		Thread.sleep(700);
		assertNull(map.get("127.0.0.1:4001"));
	}
}

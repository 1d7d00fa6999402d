/*
 * Test scaffolding that runs the valve end to end. NegotiateServer launches the stub negotiate
 * server as a child JVM on a free port, and Site builds an embedded Tomcat context whose pipeline
 * holds SSPAuthenticator, pointed at that port through context-params. Page answers every path
 * with the remote user and the result of isUserInRole for each of ROLES, so tests read the outcome
 * from the body. Site.get sends one request over a single kept-alive client connection, and
 * handshake chains two gets into an NTLM exchange. A NegotiateServer must be listening before a
 * Site sends its first request.
 */
package fr.dalnomex.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.dalnomex.tcp.authenticator.SSPAuthenticator;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Realm;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.deploy.SecurityCollection;
import org.apache.catalina.deploy.SecurityConstraint;
import org.apache.catalina.startup.Tomcat;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.EntityUtils;

/**
 * The pieces the tests join as a user does: the stand-in negotiate server started as the README
 * starts it, and a Tomcat 7 context set up as context.xml and web.xml set it up.
 */
public class Harness {

	/** The groups of stubs/accounts.txt. */
	public static final String[] GROUPS = { "users", "admins", "auditors" };
	/** Roles the page reports on; the first three are GROUPS. */
	public static final String[] ROLES = { "users", "admins", "auditors", "staff", "manager" };

	/**
	 * Binding port 0 makes the system assign an unused port. Its number is read and the socket is
	 * closed on leaving the try, so the child process can bind that number.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** java [options] stubs/NegotiateServer.java PORT stubs/accounts.txt */
	public static class NegotiateServer implements Closeable {
		public final int port;
		private final Process process;

		/**
		 * Runs the java launcher of the running JDK, which runs the single source file directly.
		 * The given options go before the file name because arguments after it reach the program
		 * as its port and accounts file.
		 */
		public NegotiateServer(String... javaOptions) throws Exception {
			port = freePort();
			List<String> command = new ArrayList<String>();
			command.add(System.getProperty("java.home") + "/bin/java");
			for (String option : javaOptions) {
				command.add(option);
			}
			command.add("stubs/NegotiateServer.java");
			command.add(String.valueOf(port));
			command.add("stubs/accounts.txt");
			// Merging stderr into stdout lets a launch failure show up as the first line, which
			// then appears in the assertion message.
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			// Blocks until the child prints its first line. The server prints its listening line
			// only after its socket is bound, so once this assertion passes, connections to port
			// succeed.
			String first = out.readLine();
			assertTrue("stand-in did not start: " + first, first != null && first.contains("listening"));
			// The rest of the output is copied to this process's stdout so the child never blocks
			// on a full pipe. As a daemon, the thread does not keep the test JVM alive.
			Thread drain = new Thread(() -> {
				try {
					for (String line; (line = out.readLine()) != null;) {
						System.out.println("[NegotiateServer] " + line);
					}
				} catch (IOException e) {
				}
			});
			drain.setDaemon(true);
			drain.start();
		}

		@Override
		public void close() {
			process.destroy();
		}
	}

	/** What came back: status, every WWW-Authenticate value, body. */
	public static class Response {
		public int status;
		/**
		 * Holds each WWW-Authenticate header in the order received; an empty list means the
		 * response carried no challenge.
		 */
		public List<String> challenges = new ArrayList<String>();
		public String body;
	}

	/** The page: /secure/* and /login?user=&password= and /logout. */
	public static class Page extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/plain");
			StringBuilder b = new StringBuilder();
			try {
				// The whole URI is compared, and the query is not part of it, so /login?user=...
				// matches. Any other path, such as /secure/, only gets the user and role report.
				if (request.getRequestURI().equals("/login")) {
					request.login(request.getParameter("user"), request.getParameter("password"));
				} else if (request.getRequestURI().equals("/logout")) {
					request.logout();
					// getSession(false) never creates a session, so this reports whether logout
					// left one behind.
					b.append("session=").append(request.getSession(false) != null).append(' ');
				}
			} catch (ServletException e) {
				// A refused login is written into the body instead of failing the request, and the
				// report still follows, showing user=null.
				b.append("ServletException ");
			}
			b.append("user=").append(request.getRemoteUser());
			// Roles are written in the order of ROLES, which the tests match as fixed strings and
			// prefixes.
			for (String role : ROLES) {
				b.append(' ').append(role).append('=').append(request.isUserInRole(role));
			}
			response.getWriter().print(b);
		}
	}

	/** Tomcat with one context: the valve, a realm, the context-params, roles, a constraint on /secure/*. */
	public static class Site implements Closeable {
		private final Tomcat tomcat = new Tomcat();
		private final CloseableHttpClient client;
		private final int port;

		/** params: "name" or "name=value". */
		public Site(int negotiatePort, Realm realm, String[] roles, String... params) throws Exception {
			// Each Site gets a fresh temporary base directory, so successive sites keep their
			// Tomcat files apart. Port 0 lets the connector pick its own port, which is read back
			// after start.
			File base = Files.createTempDirectory("tomcat").toFile();
			tomcat.setBaseDir(base.getAbsolutePath());
			tomcat.setPort(0);
			Context context = tomcat.addContext("", base.getAbsolutePath());
			// serveraddress and port point the valve at the negotiate server; the caller's params
			// are added after these two.
			context.addParameter("serveraddress", "localhost");
			context.addParameter("port", String.valueOf(negotiatePort));
			boolean bound = false;
			for (String param : params) {
				// A param without '=' becomes a flag with an empty value, and only the first '='
				// splits, so "truststorepath=a=b" gives the value "a=b".
				int eq = param.indexOf('=');
				context.addParameter(eq < 0 ? param : param.substring(0, eq), eq < 0 ? "" : param.substring(eq + 1));
				// Only the exact bare flag sets bound; given with a value, it leaves cookies on.
				bound |= param.equals("bindauthenticationtotcpconnection");
			}
			context.getPipeline().addValve(new SSPAuthenticator());
			context.setRealm(realm);
			for (String role : roles) {
				context.addSecurityRole(role);
			}
			SecurityCollection collection = new SecurityCollection();
			collection.addPattern("/secure/*");
			SecurityConstraint constraint = new SecurityConstraint();
			constraint.addCollection(collection);
			constraint.setAuthConstraint(true);
			// Under the servlet rules, the auth role "*" admits any role declared on the context,
			// which here are the roles passed in.
			constraint.addAuthRole("*");
			context.addConstraint(constraint);
			context.setLoginConfig(new LoginConfig("DIGEST", null, null, null));
			Tomcat.addServlet(context, "page", new Page());
			context.addServletMapping("/*", "page");
			tomcat.start();
			// Read after start, since only then has port 0 been replaced by the bound port.
			port = tomcat.getConnector().getLocalPort();
			// One connection, kept alive, as a browser keeps it through a handshake. When the
			// handshake is bound to that connection, no session cookie may carry it instead.
			HttpClientBuilder builder = HttpClientBuilder.create().setConnectionManager(new BasicHttpClientConnectionManager())
					.setDefaultRequestConfig(RequestConfig.custom().setAuthenticationEnabled(false).build());
			if (bound) {
				builder.disableCookieManagement();
			}
			client = builder.build();
		}

		/**
		 * The client's own authentication is off, so the header set here is the only credential
		 * sent, and each 401 comes back to the test unanswered.
		 */
		public Response get(String path, String authorization) throws IOException {
			HttpGet get = new HttpGet("http://localhost:" + port + path);
			if (authorization != null) {
				get.setHeader(AUTH.WWW_AUTH_RESP, authorization);
			}
			HttpResponse response = client.execute(get);
			Response r = new Response();
			r.status = response.getStatusLine().getStatusCode();
			for (Header h : response.getHeaders(AUTH.WWW_AUTH)) {
				r.challenges.add(h.getValue());
			}
			// Reading the whole body releases the single connection back to its manager, which
			// lets the next request on this Site reuse it.
			r.body = EntityUtils.toString(response.getEntity());
			return r;
		}

		/** Type 1, then type 3 built from the type 2 of the 401, under the HTTP scheme given. */
		public Response handshake(String scheme, String domain, String user, String password) throws Exception {
			// NTLMScheme is driven by hand. A bare NTLM challenge makes it produce a type 1 token,
			// and the type 2 from the valve's 401 then makes it produce the type 3. Both are sent
			// under the scheme given.
			NTLMScheme ntlm = new NTLMScheme();
			NTCredentials credentials = new NTCredentials(user, password, "WORKSTATION", domain);
			ntlm.processChallenge(new BasicHeader(AUTH.WWW_AUTH, "NTLM"));
			Response first = get("/secure/", scheme + " " + token(ntlm, credentials));
			assertEquals(401, first.status);
			// Strips the scheme name and its space from the first challenge; for Negotiate that is
			// 10 characters.
			String type2 = first.challenges.get(0).substring(scheme.length() + 1);
			// Byte 8 of an NTLM message is the low byte of its little-endian type field, right
			// after the 8-byte signature, so a 2 here proves a type 2 message came back.
			assertEquals(2, Base64.getDecoder().decode(type2)[8]);
			ntlm.processChallenge(new BasicHeader(AUTH.WWW_AUTH, "NTLM " + type2));
			return get("/secure/", scheme + " " + token(ntlm, credentials));
		}

		public static String token(NTLMScheme ntlm, NTCredentials credentials) throws Exception {
			// authenticate yields a header valued "NTLM " plus the token. Dropping those five
			// characters leaves the bare Base64 token to put under either scheme.
			return ntlm.authenticate(credentials, new BasicHttpRequest("GET", "/secure/")).getValue().substring("NTLM ".length());
		}

		@Override
		public void close() throws IOException {
			// Closes the client connection first, then stops and destroys Tomcat. Tomcat's checked
			// exceptions are wrapped in IOException because close may throw only that.
			client.close();
			try {
				tomcat.stop();
				tomcat.destroy();
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
	}
}

/*
 * STAND-IN for the Windows "negotiate server" that runs SSPI for the valve. It is not that server:
 * it speaks the same byte protocol as fr.dalnomex.tcp.sspi.SSPAuthentication and
 * TranslationRolesIntoSids, but its directory is a plain accounts file, and
 * - it does NOT verify the NTLM response of a type 3 message: the domain and user name that the
 *   client writes in it are believed as they are;
 * - it does not speak Kerberos: a token that is not NTLMSSP gets an error;
 * - its group SIDs are made up from the order of the groups in the accounts file.
 *
 * Start: java stubs/NegotiateServer.java [port] [accounts file]   (defaults: 21000, accounts.txt beside this file)
 * TLS:   add -Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=... before the file name.
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

public class NegotiateServer {

	private static final byte HANDSHAKEDONE = 0x14;
	private static final byte HANDSHAKEERROR = 0x15;
	private static final byte HANDSHAKEINPROGRESS = 0x16;
	private static final byte[] NTLMSSP = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

	/** One line of the accounts file. */
	static class Account {
		String domain, user, password;
		List<String> groups = new ArrayList<String>();

		String fullName() {
			return domain + "\\" + user;
		}
	}

	private final List<Account> accounts = new ArrayList<Account>();
	/** Group name in lower case, and its SID, in the order of the file. */
	private final Map<String, byte[]> groupSids = new LinkedHashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 21000;
		Path file = args.length > 1 ? Paths.get(args[1])
				: Paths.get(NegotiateServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
						.resolveSibling("accounts.txt");
		NegotiateServer server = new NegotiateServer();
		server.load(file);
		boolean tls = System.getProperty("javax.net.ssl.keyStore") != null;
		ServerSocket listener = tls
				? SSLServerSocketFactory.getDefault().createServerSocket(port, 50, InetAddress.getLoopbackAddress())
				: new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("NegotiateServer listening on " + port + (tls ? " (TLS)" : "") + " with "
				+ server.accounts.size() + " accounts from " + file);
		while (true) {
			final Socket socket = listener.accept();
			new Thread(() -> server.serve(socket)).start();
		}
	}

	void load(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split("\\s+");
			Account account = new Account();
			int slash = fields[0].indexOf('\\');
			account.domain = fields[0].substring(0, slash);
			account.user = fields[0].substring(slash + 1);
			account.password = fields[1];
			if (fields.length > 2) {
				for (String group : fields[2].split(",")) {
					account.groups.add(group);
					if (!groupSids.containsKey(group.toLowerCase())) {
						groupSids.put(group.toLowerCase(), sid(1000 + groupSids.size()));
					}
				}
			}
			accounts.add(account);
		}
	}

	/** Binary SID S-1-5-21-1111-2222-3333-rid. */
	private static byte[] sid(int rid) {
		ByteBuffer b = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 1).put((byte) 5).put(new byte[] { 0, 0, 0, 0, 0, 5 });
		b.putInt(21).putInt(1111).putInt(2222).putInt(3333).putInt(rid);
		return b.array();
	}

	/** Domain and user as a client gives them; an empty domain matches any. */
	private Account find(String domain, String user) {
		for (Account account : accounts) {
			if (account.user.equalsIgnoreCase(user) && (domain.isEmpty() || account.domain.equalsIgnoreCase(domain))) {
				return account;
			}
		}
		return null;
	}

	/** Requests one after the other until the client closes the connection. */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			boolean inHandshake = false;
			while (true) {
				int command;
				if (inHandshake) {
					command = 3;
				} else {
					command = in.read();
					if (command == 2) {  // version byte of a request on a pooled connection
						command = in.read();
					}
					if (command == -1) {
						return;
					}
				}
				if (command == 0) {
					translate(in, out);
				} else if (command == 3) {
					inHandshake = handshakeStep(in, out, inHandshake);
				} else if (command == 4) {
					login(in, out);
				} else {
					System.out.println("unknown command " + command + ": connection closed");
					return;
				}
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (IOException e) {
			System.out.println("connection ended: " + e.getMessage());
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		int len = in.readUnsignedShort();
		StringBuilder b = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			b.append(in.readChar());
		}
		return b.toString();
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeShort(s.length());
		out.writeChars(s);
	}

	/** Command 0: role names into the SIDs of the groups known here. */
	private void translate(DataInputStream in, DataOutputStream out) throws IOException {
		in.readUnsignedShort(); // size
		int count = in.readUnsignedShort();
		List<byte[]> found = new ArrayList<byte[]>();
		for (int i = 0; i < count; i++) {
			byte[] sid = groupSids.get(readString(in).toLowerCase());
			if (sid != null) {
				found.add(sid);
			}
		}
		int total = 2;
		for (byte[] sid : found) {
			total += 2 + sid.length;
		}
		out.writeShort(total);
		out.writeShort(found.size());
		for (byte[] sid : found) {
			out.writeShort(sid.length);
			out.write(sid);
		}
		System.out.println("translated " + found.size() + " of " + count + " roles into SIDs");
	}

	/**
	 * Command 3: one step; returns true while the handshake goes on. As with SSPI, a type 3 message
	 * is taken only on the connection that carried the type 1 and its challenge.
	 */
	private boolean handshakeStep(DataInputStream in, DataOutputStream out, boolean inHandshake) throws IOException {
		byte[] prefix = new byte[5];
		in.readFully(prefix);
		byte[] token = new byte[((prefix[3] & 0xFF) << 8) | (prefix[4] & 0xFF)];
		in.readFully(token);
		ByteBuffer b = ByteBuffer.wrap(token).order(ByteOrder.LITTLE_ENDIAN);
		int type = token.length >= 12 && Arrays.equals(Arrays.copyOf(token, 8), NTLMSSP) ? b.getInt(8) : 0;
		if (type == 1) {
			byte[] challenge = challenge();
			writePrefix(out, HANDSHAKEINPROGRESS, challenge.length);
			out.write(challenge);
			return true;
		}
		if (type == 3 && inHandshake && token.length >= 52) {
			Charset charset = token.length >= 64 && (b.getInt(60) & 1) != 0 ? StandardCharsets.UTF_16LE
					: StandardCharsets.US_ASCII;
			String domain = field(token, b, 28, charset);
			String user = field(token, b, 36, charset);
			if (user.isEmpty()) {
				System.out.println("anonymous handshake: not authenticated");
				writePrefix(out, HANDSHAKEDONE, 0);
				userBlock(in, out, null, "");
				return false;
			}
			Account account = find(domain, user);
			if (account != null) {
				System.out.println("handshake: " + account.fullName() + " signed in");
				writePrefix(out, HANDSHAKEDONE, 0);
				userBlock(in, out, account, account.fullName());
				return false;
			}
			System.out.println("handshake: unknown user " + domain + "\\" + user);
		} else {
			System.out.println("handshake: not an NTLMSSP type 1, or type 3 after a challenge (Kerberos is not served here)");
		}
		writePrefix(out, HANDSHAKEERROR, 0);
		return false;
	}

	/** Command 4: login and password. */
	private void login(DataInputStream in, DataOutputStream out) throws IOException {
		in.readUnsignedShort(); // size
		String user = readString(in);
		String domain = readString(in);
		String password = readString(in);
		Account account = find(domain, user);
		if (account != null && account.password.equals(password)) {
			System.out.println("login: " + account.fullName() + " signed in");
			userBlock(in, out, account, account.fullName());
		} else {
			String name = domain.isEmpty() ? user : domain + "\\" + user;
			System.out.println("login refused for " + name);
			userBlock(in, out, null, name);
		}
	}

	/**
	 * Name, package and authenticated flag; for an account, then the client's SID list and the
	 * answer of one byte per SID.
	 */
	private void userBlock(DataInputStream in, DataOutputStream out, Account account, String name)
			throws IOException {
		writeString(out, name);
		writeString(out, "NTLM");
		out.writeShort(account != null ? 1 : 0);
		out.flush();
		if (account == null) {
			return;
		}
		int total = in.readUnsignedShort();
		if (total == 0) {
			return;
		}
		int count = in.readUnsignedShort();
		byte[] member = new byte[count];
		for (int i = 0; i < count; i++) {
			byte[] sid = new byte[in.readUnsignedShort()];
			in.readFully(sid);
			for (String group : account.groups) {
				if (Arrays.equals(sid, groupSids.get(group.toLowerCase()))) {
					member[i] = 1;
				}
			}
		}
		out.writeShort(count);
		out.write(member);
	}

	private static void writePrefix(DataOutputStream out, byte status, int length) throws IOException {
		out.write(new byte[] { status, 1, 0 });
		out.writeShort(length);
	}

	/** A security buffer of a type 3 message: length at offset, data offset at offset + 4. */
	private static String field(byte[] token, ByteBuffer b, int offset, Charset charset) {
		int len = b.getShort(offset) & 0xFFFF;
		int start = b.getInt(offset + 4);
		if (len == 0 || start < 0 || start + len > token.length) {
			return "";
		}
		return new String(token, start, len, charset);
	}

	/** Type 2 message: Unicode, the domain of the first account as target, a fresh challenge. */
	private byte[] challenge() {
		String domain = accounts.isEmpty() ? "DOMAIN" : accounts.get(0).domain;
		byte[] target = domain.getBytes(StandardCharsets.UTF_16LE);
		ByteBuffer info = ByteBuffer.allocate(8 + target.length).order(ByteOrder.LITTLE_ENDIAN);
		info.putShort((short) 2).putShort((short) target.length).put(target).putInt(0); // NetBIOS domain, end
		byte[] nonce = new byte[8];
		random.nextBytes(nonce);
		ByteBuffer b = ByteBuffer.allocate(48 + target.length + info.capacity()).order(ByteOrder.LITTLE_ENDIAN);
		b.put(NTLMSSP).putInt(2);
		b.putShort((short) target.length).putShort((short) target.length).putInt(48);
		b.putInt(0x00818205); // unicode, request target, NTLM, always sign, domain target, target info
		b.put(nonce).putLong(0);
		b.putShort((short) info.capacity()).putShort((short) info.capacity()).putInt(48 + target.length);
		b.put(target).put(info.array());
		return b.array();
	}
}

/*
 * Authenticates a client against a remote Windows negotiation server over TCP, either by relaying
 * SPNEGO/NTLM tokens through acceptSecContext or by sending a login and password through login.
 * Both paths take a socket from the shared pool or open a new one (optionally SSL), write a
 * request, then read the user name, the security provider name, an authenticated-user flag and,
 * when groups are looked up in the directory, one presence byte per SID. The socket lives in the
 * socket field, which the CancelConnection timer task also closes when a write runs past eight
 * seconds. A multi-step handshake keeps that socket between calls, while a finished exchange
 * returns it to the pool. The status flags decide which getters answer and whether further calls
 * are refused.
 */
package fr.dalnomex.tcp.sspi;

import fr.dalnomex.tcp.authenticator.AuthenticationContext;
import fr.dalnomex.tcp.authenticator.Parameters;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class SSPAuthentication {
	
	private static Log log = LogFactory.getLog(SSPAuthentication.class);

	/**
	 * Return codes of communicateWithNegoServer and dologin, with 0 meaning the exchange finished
	 * and the user is authenticated; acceptSecContext and login map them onto the status fields
	 * below.
	 */
	private static final int CONTINUE_NEEDED = 1; // the handshake must go on
	private static final int ERROR = 2;// error during the authzntification and
										// we abort
	private static final int NOTAUTHENTICATEDUSER = 3; // user and password are
														// ok but the user is
														// not in "lauthenticated
														// users"
	// time_out
	private static final int TIME_OUT_MS = 8000; // in mili second

	/**
	 * Values of the first prefix byte: the outgoing prefix built in communicateWithNegoServer
	 * carries HANDSHAKEDONE, and in the server's reply HANDSHAKEERROR aborts, HANDSHAKEINPROGRESS
	 * asks for another round, and any other value means the handshake finished.
	 */
	private static final byte HANDSHAKEDONE = 0x14;

	private static final byte HANDSHAKEERROR = 0x15;

	private static final byte HANDSHAKEINPROGRESS = 0x16;
	// status of SSPAuthentification
	private long failed = 0;

	private long continue_needed = 0;

	/**
	 * True only after a completed, authenticated exchange; acceptSecContext refuses to run again
	 * once it is set.
	 */
	private boolean isContextSet = false;

	private boolean existUserName = false;
	private String userName = null;

	private String SSP = null;
	private boolean existSSP = false;

	/**
	 * Set after the first acceptSecContext exchange; while true, sendTokenToNegotiateStream writes
	 * to the socket kept from the previous step instead of taking one from the pool. Every failure
	 * and every login call set it back to false.
	 */
	private boolean already_called = false;

	private TranslationRolesIntoSids translationTomcatRolesIntoSids;

	private AuthenticationContext authenticationContext; // contain
															// tomactRoles

	private Parameters param;// parameters of the windows server to
								// authenticate

	private byte[] sids;

	/**
	 * On the first acceptSecContext call it is sized from getSidsCount with all entries false, or
	 * left empty when groups are not in the directory or the count lookup throws;
	 * getGroupsInAccessToken then replaces it with the server's answers.
	 */
	private boolean[] groupsInAccessToken; // in this array, we put true if the
											// groupS sids (send by tomcat) is in
											// the access token
	private Socket socket = null; // the connection used to authenticate a user

	private InetAddress serverAddress; // inetaddress of the negotiate server
	private int port; // the port of the negotiate server
	/**
	 * Each guarded write gets a new Timer here; cancelstop cancels it and clears the field once
	 * the write returns.
	 */
	private Timer stop = null; // for canceling the connection if the time-out
								// is over

	private CancelConnectionForNTLM timeLifeSocketForNtlm = null; // watches the
																	// connection kept
																	// open between two
																	// NTLM steps

	public SSPAuthentication(AuthenticationContext authenticationContext) {

		// The roles translation and server parameters are fetched once here and used by every
		// exchange of this instance.
		this.authenticationContext = authenticationContext;

		this.translationTomcatRolesIntoSids = authenticationContext.getTranslationRolesIntoSids();

		this.param = authenticationContext.getParameters();

		this.socket = null; // to get a new socket

		this.port = 0;

		this.serverAddress = null;

		this.groupsInAccessToken = new boolean[0];
		if (log.isDebugEnabled()) {
			log.debug("**********************************************New SSPAuthentification!!!");
		}
	}

	/**
	 * this function communicates with Windows Server by using "protocole SPNEGO
	 * (Simple and Protected NEGOtiation Mechanism)"
	 * 
	 * or "NTLM" (it is possible to log by using login and pwd)
	 * 
	 * @param inToken
	 */
	public byte[] acceptSecContext(byte[] inToken) throws SSPException {

		// Preconditions: no established context, a non-empty token, and no earlier failure. Since
		// acceptSecContext never clears failed once it is set, only a successful login makes a
		// failed instance usable again.
		if (this.isContextSet) {
			throw new SSPException("The SSPI/GSSAPIcontext is already established ");
		}
		if (inToken == null) {
			throw new SSPException("The array sent by the client is null");
		}
		if (inToken.length == 0) {
			throw new SSPException("The length of the array sent by the client is 0");
		}
		if (this.failed != 0) {
			throw new SSPException("SSPAuthentification already in error");
		}

		String ssp = "OUF!";
		String user = "JDOE";
		byte[] tokenTomcat = new byte[1];
		tokenTomcat[0] = 0;
		int status;

		// Only on the first call of an exchange: size the presence array from the number of SIDs
		// the roles translate to; a continuation step keeps the array as it is.
		if (!this.already_called) { // update the boolean[] groupsInAccessToken
									// at the first auntification
			if (param.areGroupsInAd()) { // exist RoleInAd
				try {
					int count = translationTomcatRolesIntoSids.getSidsCount(); 
					this.groupsInAccessToken = new boolean[count];
					
					if(log.isDebugEnabled()){
							log.debug("Count of sids given by TraduireNomsEnSids : " + count);
					}
				
				} catch (SSPException s) { 

					if(log.isDebugEnabled()){
						log.debug("Count of Tomcat's roles is 0 : " + s.getMessage());
					}
				
					this.groupsInAccessToken = new boolean[0]; 
				}

			} else {
				this.groupsInAccessToken = new boolean[0];
			}
		}

		// A one-slot array acts as an out parameter: communicateWithNegoServer returns the status
		// and stores the server's reply token in slot 0.
		byte[][] tokenToClientRef = new byte[1][0];
		tokenToClientRef[0] = tokenTomcat;
		status = communicateWithNegoServer(inToken, tokenToClientRef);
		byte[] tokenToClient = tokenToClientRef[0];
		// Set before the status is examined so that a CONTINUE_NEEDED result makes the next call
		// reuse the kept socket; the failure branches below set it back to false.
		this.already_called = true;

		boolean continue_need = false;// true if status=CONTINUE_NEEDED
		String message_error = "Error between tomcat and NegotiateStream!";

		if (log.isDebugEnabled()) {
			log.debug("Cont of bytes of tokenToClient : " + tokenToClient.length);
		}

		if (status == CONTINUE_NEEDED) {
			continue_need = true;
		}

		// Both failure statuses clear every flag and set failed, so getUserName and getSSP throw
		// and any later acceptSecContext call is refused.
		if (status == ERROR) {
			// status of SSPAuthentication
			this.failed = 1;
			this.continue_needed = 0;
			this.isContextSet = false;
			this.already_called = false;
			this.existUserName = false;
			this.existSSP = false;
			// end status SSPAuthentication

			if(log.isDebugEnabled()){
				log.debug("Error in AcceptSecContext : " + message_error);
			}
			
			throw new SSPException(message_error);
		}

		if (status == NOTAUTHENTICATEDUSER) {
			// status of SSPAuthentication
			this.failed = 1;
			this.continue_needed = 0;
			this.isContextSet = false;
			this.already_called = false;
			this.existUserName = false;
			this.existSSP = false;
			// end status SSPAuthentication

			throw new SSPException("User is not a member of the authenticated Users ");
		}

		// Completed handshake: the context is established and the name and provider decoded by
		// readNameAndSSP become readable through the getters.
		if (!continue_need) {
			this.failed = 0;
			this.continue_needed = 0;
			this.isContextSet = true;
			this.existUserName = true;

			if (this.userName == null) {// FAITE CRADE
				this.userName = user;
			}

			this.existSSP = true;
			if (this.SSP == null) {
				this.SSP = ssp;
			}

			// Groups are only reported in debug output here; the presence array was already filled
			// during the exchange.
			if (param.areGroupsInAd()) { // exist RoleInAd
				if(log.isDebugEnabled()){
				log.debug("Count of Sids translated by translationTomcatRolesIntoSids : " + translationTomcatRolesIntoSids.getSidsCount());

				if (this.groupsInAccessToken.length != 0) {
					for (int i = 0; i < this.groupsInAccessToken.length; i++) {

						log.debug(" group number " + i + " = " + groupsInAccessToken[i]);
					}
				} else {
					log.debug("the lenth of groupsInAccessToken is  0");
				}
				}
			}
		} else {
			// update SSPAuthentication status
			this.failed = 0;
			// Handshake still in progress: nothing is established yet, and the token returned is
			// the server's reply for this step.
			this.continue_needed = 0;
			this.isContextSet = false;
			this.existUserName = false;
			this.existSSP = false;
		}

		return tokenToClient; 
	}

	public boolean isEstablished() {
		if (this.isContextSet) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set by the failure paths of acceptSecContext and login; acceptSecContext refuses to run
	 * while it is set, so only a successful login resets it.
	 */
	public boolean isFailed() {
		if (this.failed == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Answers only after a completed exchange, with the name that readNameAndSSP decoded from the
	 * server's reply.
	 */
	public String getUserName() throws SSPException {
		if (this.existUserName) {
			return this.userName;
		} else {
			throw new SSPException("User's name is unknown");
		}
	}

	public String getSSP() throws SSPException {
		if (this.existSSP) {
			return this.SSP;
		} else {
			throw new SSPException("The name of the Security Service Provider Interface is unknown");
		}
	}

	/**
	 * Returns the field's array itself, not a copy; index i holds the presence byte read for the
	 * i-th SID sent by getGroupsInAccessToken.
	 */
	public boolean[] areRolesInAccessToken() {
		return this.groupsInAccessToken;
	}

	/**
	 * Close errors are ignored; the field is cleared either way so later closes and timer tasks
	 * skip this socket.
	 */
	private void closeSocket() {
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (Exception e) {
			}
			this.socket = null;
		}
	}

	/**
	 * Cancels the pending write guard; the finally block clears the field even when cancel throws.
	 */
	private void cancelstop() {
		try {
			if (this.stop != null) {
				this.stop.cancel();
			}
		} catch (IllegalStateException t) {
			return;
		} catch (java.lang.IllegalArgumentException del) {
			return;
		} finally {
			this.stop = null;
		}
	}

	/**
	 * Used on error paths so a broken socket is discarded and its guard timer cannot fire later.
	 */
	private void closeSocketAndCancelStop() {
		closeSocket();
		cancelstop();
	}

	/**
	 * The request is version byte 2, command byte 3, a five-byte Prefix with status HANDSHAKEDONE
	 * and the token length, then the token, so a 300-byte token gives 307 bytes. IOException and
	 * SSPException both become ERROR after the socket and timer are dropped.
	 */
	private int communicateWithNegoServer(byte[] inToken, byte[][] tokenToClientRef) {

		byte[] prefixArray = new byte[5];
		int flow_size = 5;
		boolean isauthentifiateduser = false;
		byte[] version = new byte[1];
		version[0] = 2; // version 2

		ByteArrayOutputStream flow = new ByteArrayOutputStream(inToken.length + flow_size + 2);

		flow.write(version, 0, 1);

		byte[] Get_Secu_contex = new byte[1];
		Get_Secu_contex[0] = 3; // version AnwserAcceptSecContext
		flow.write(Get_Secu_contex, 0, 1);// Get "Secu contex is sent to
											// LocalService"

		if (log.isDebugEnabled()) {
			log.debug("token length :" + inToken.length);
		}

		// For a 300-byte token the prefix bytes are status, 1, 0, then 1 and 44, since 1 * 256 +
		// 44 = 300.
		Prefix prf = new Prefix(inToken.length);
		flow.write(prf.getData(), 0, flow_size);
		flow.write(inToken, 0, inToken.length);

		OutputStream socketOutputStream = null;
		InputStream inputStream = null;
		ConnectionTcpPool socketsPool = this.authenticationContext.getSocketsPool();
		try {

			// A continuation step reuses this.socket; a first step takes a pooled socket or opens
			// a new one.
			socketOutputStream = sendTokenToNegotiateStream(flow, socketsPool);

			// Fills prefixArray in place with the reply prefix and stores the reply token in slot
			// 0; the returned stream is read further for the result fields.
			inputStream = receiveTokenFromNegotiateStream(prefixArray, socketsPool, tokenToClientRef);

			Prefix prefix = new Prefix(prefixArray);
			// On a server abort the socket is closed rather than returned to the pool.
			if (prefix.getStatus() == HANDSHAKEERROR) {
				closeSocket();

				return ERROR;
			}

			// In progress: the socket stays in this.socket, outside the pool, for the next step,
			// and is handed to a CancelConnectionForNTLM, which sendTokenToNegotiateStream cancels
			// when that step arrives.
			if (prefix.getStatus() == HANDSHAKEINPROGRESS) {
				this.timeLifeSocketForNtlm = new CancelConnectionForNTLM(this.socket);
				return CONTINUE_NEEDED;

			}
			// Handshake finished: after the reply token come the name, the provider and the
			// authenticated flag, read in that order from the same stream.
			readNameAndSSP(inputStream);
			isauthentifiateduser = isAnAuthenticatedUser(inputStream);
			// Nothing is written back for a user who is not authenticated; the socket is still
			// returned to the pool below.
			if (isauthentifiateduser) {
				if (param.areGroupsInAd()) {
					getGroupsInAccessToken(inputStream, socketOutputStream);
				} else {
					sendZeroToNegoserver(socketOutputStream);
				}
			}

			// Both outcomes return the connection to the pool, and a socket the pool rejects is
			// closed. Clearing this.socket afterwards keeps closeSocket and the timer tasks of
			// this instance away from a socket the pool now owns.
			try {// put the connection in the pool
				log.debug("add the connection into the pool");
				socketsPool.add(this.socket);
			} catch (Exception e) {
				log.debug(e.getMessage());
				closeSocket();
			}
			this.socket = null;

			if (!isauthentifiateduser) {
				return NOTAUTHENTICATEDUSER;
			} else {
				return 0;
			}

		} catch (IOException e) {
			if(log.isDebugEnabled()){
			log.debug("Error in communicateWithNegoServer : " + e.getMessage());
			}
			closeSocketAndCancelStop();
			return ERROR;

		} catch (SSPException e) {
			
			if(log.isDebugEnabled()){
				log.debug("Error in communicateWithNegoServer : " + e.getMessage());
			}
			closeSocketAndCancelStop();
			return ERROR;
		}
	}

	/**
	 * Reads the five-byte prefix and then exactly the number of token bytes it announces. End of
	 * stream before either part is complete raises SSPException.
	 */
	private InputStream receiveTokenFromNegotiateStream(byte[] prefixArray, ConnectionTcpPool socketsPool,
			byte[][] tokenToClientRef) throws IOException, SSPException {
		int flow_size = 5;
		int position = 0;
		int to_read;
		int to_read2;
		int position2 = 0;
		int from_negotiate_size = 0;

		InputStream inputStream = this.socket.getInputStream();

		to_read = prefixArray.length;
		while (position < flow_size) {
			// read may return fewer bytes than requested, so position and to_read advance by what
			// arrived; -1 ends the loop and the check below rejects a short prefix.
			int position_advance = inputStream.read(prefixArray, position, to_read);
			if (position_advance == -1) {
				break;
			}

			position += position_advance;
			to_read -= position_advance;
			if (log.isDebugEnabled()) {
				log.debug("First loop position : " + position);
			}

		}

		if (position != flow_size) {
			throw new SSPException(" Error in receiveTokenFromNegotiateStream (postion != size_prefix)");
		}

		Prefix prefix = new Prefix(prefixArray);
		// The length is an unsigned 16-bit value from prefix bytes 3 and 4, so the token is at
		// most 65535 bytes; a zero length skips the second loop and yields an empty token.
		from_negotiate_size = prefix.getLength();

		byte[] tokenFromNego = new byte[from_negotiate_size];
		if (log.isDebugEnabled()) {
			log.debug("Size of the answer  " + from_negotiate_size);

		}
		to_read2 = from_negotiate_size;

		while (to_read2 > 0) {
			int position_advance = inputStream.read(tokenFromNego, position2, to_read2);
			if (position_advance == -1) {
				break;// end of stream
			}

			position2 += position_advance;
			to_read2 -= position_advance;

			if (log.isDebugEnabled()) {
				log.debug("Second loop position : " + position2);
			}

		}

		if (to_read2 > 0) {
			throw new SSPException("Error in receiveTokenFromNegotiateStream: remaining _to_read != 0");
		}
		// recuperer token

		if (prefix.getStatus() != HANDSHAKEERROR) {
			// An aborting reply's body is consumed but not stored, so slot 0 keeps what the caller
			// put there.
			tokenToClientRef[0] = tokenFromNego;

			if (log.isDebugEnabled()) {
				log.debug("Sizeof tokenToClient : " + tokenToClientRef[0].length);
			}
		}

		return inputStream;
	}

	/**
	 * Each string is an unsigned 16-bit character count followed by that many two-byte big-endian
	 * characters, as DataInputStream.readChar reads them; a 3-character name takes 2 + 6 bytes.
	 * The results overwrite userName and SSP, which the getters expose only once the exchange
	 * succeeds.
	 */
	private void readNameAndSSP(InputStream inputStream) throws IOException {

		if (log.isDebugEnabled()) {
			log.debug("Try to get the name of the client and the Security Service Provider used");
		}

		DataInputStream dis = new DataInputStream(inputStream);

		// read_name
		int sizeNameLen = dis.readShort() & 0xFFFF;

		if(log.isDebugEnabled()){
			log.debug("TTry to get the length of the name " + sizeNameLen);
		}

		StringBuilder bNegoName = new StringBuilder(sizeNameLen);

		for (int i = 0; i < sizeNameLen; i++) {
			bNegoName.append(dis.readChar());
		}

		this.userName = bNegoName.toString();

		if (log.isDebugEnabled()) {
			log.debug("User's name " + this.userName);
		}
		// in Java, sizes memory are signed and in windows unsigned (char,
		// DWORD,...)
		// read (ssp_len)
		int sspLen = dis.readShort() & 0xFFFF;

		if(log.isDebugEnabled()){
			log.debug("Try to get the get the length of the Security Service Provider " + sspLen);
		}

		StringBuilder bNegoSSP = new StringBuilder(sspLen);
		for (int i = 0; i < sspLen; i++) {
			bNegoSSP.append(dis.readChar());
		}

		this.SSP = bNegoSSP.toString();

		if(log.isDebugEnabled()){
			log.debug("SSP " + this.SSP);
		}

	}

	/**
	 * Reads one signed 16-bit flag; only the value 1 counts as authenticated, and any other value,
	 * negatives included, means not authenticated. Wrapping the same stream in a new
	 * DataInputStream loses no bytes, because DataInputStream has no read-ahead buffer.
	 */
	private boolean isAnAuthenticatedUser(InputStream inputStream) throws IOException {

		DataInputStream dis = new DataInputStream(inputStream);

		// read if user in AuthenticatedUser
		short is_authuser = dis.readShort();

		if (is_authuser == 1) {
			log.debug("User is an Authenticated user");
			return true;
		} else {
			log.debug("User is NOT an authenticated user");
			return false; // user is not an authenticated user
		}

	}

	/**
	 * Writes the SID block supplied by the roles translation under the write timer, then reads an
	 * unsigned 16-bit count that must equal getSidsCount, then one byte per SID. For a count of 3,
	 * the reply bytes 0, 3, 1, 0, 1 give {true, false, true}. A count mismatch, a byte other than
	 * 0 or 1, or an IOException raises SSPException, which the callers turn into ERROR.
	 */
	private void getGroupsInAccessToken(InputStream inputStream, OutputStream socketOutputStream) throws SSPException {
		try {

			int groups_count = translationTomcatRolesIntoSids.getSidsCount();
			if(log.isDebugEnabled()){
				log.debug("getGroupsInAccessToken ,groups_count : " + groups_count);
			}

			if(log.isDebugEnabled()){
				log.debug("Before translationTomcatRolesIntoSids.getSids()");
			}

			byte[] sids = translationTomcatRolesIntoSids.getSids();

			if(log.isDebugEnabled()){
				log.debug("After translationTomcatRolesIntoSids.getSids() ,sids.length : " + sids.length);
			}

			this.stop = new Timer();
			this.stop.schedule(new CancelConnection(), TIME_OUT_MS); // closes the
																		// connection
																		// if the write
																		// takes too long

			socketOutputStream.write(sids, 0, sids.length);

			cancelstop(); // cancel the thread CancelConnection after the write
							// of sids

			// read 2 bytes: size_to_read
			DataInputStream dis = new DataInputStream(inputStream);
			short len_s = dis.readShort();
			if(log.isDebugEnabled()){
				log.debug("len_s : " + len_s);
			}
			int size_to_read = len_s & 0xFFFF; // in java all are signed contrary
												// to C++
			if(log.isDebugEnabled()){
			log.debug("getGroupsInAccessToken ,size_to_read : " + size_to_read);
			}
			if (groups_count != size_to_read) {
				throw new SSPException(
						"Inconsistent data sent by the Windows Server : size of groups_present is inconsistent");
			}

			// recuperer groups_present
			this.groupsInAccessToken = new boolean[groups_count];
			for (int i = 0; i < groups_count; i++) { // one byte (0 or 1) per sid
				byte group_presence = dis.readByte();
				if (group_presence != 0 && group_presence != 1) {
					throw new SSPException(
							"Inconsistent data sent by the Windows Server : group_present is not 0 or 1");
				}
				if (group_presence == 1) {
					this.groupsInAccessToken[i] = true;
				} else {
					this.groupsInAccessToken[i] = false;
				}

			}

		} catch (IOException ex) {
			throw new SSPException("Error: inconstent groups_presents sent by the Windows server : " + ex.getMessage());
		}
	}

	/**
	 * Writes two zero bytes where the SID block would go when groups are not looked up in the
	 * directory; a write failure becomes SSPException.
	 */
	private void sendZeroToNegoserver(OutputStream socketOutputStream) throws SSPException {
		try {
			byte[] toSend = new byte[2];
			toSend[0] = 0;
			toSend[1] = 0;

			this.stop = new Timer();
			this.stop.schedule(new CancelConnection(), TIME_OUT_MS); // closes the
																		// connection
																		// if the write
																		// takes too long

			socketOutputStream.write(toSend, 0, 2);

			cancelstop(); // cancel the thread CancelConnection after the write
		} catch (IOException e) {

			throw new SSPException("Error: sendZeroToNegoserver : " + e.getMessage());

		}

	}

	/**
	 * Connects with an eight-second connect timeout and sets the same read timeout on the plain
	 * socket. When SSL is required, it layers an SSL socket over the connected one with autoClose
	 * true, so closing the SSL socket also closes the plain one. If layering fails, this.socket
	 * still holds the plain socket, which the callers' error path closes.
	 */
	private void createNewConnection(final Parameters param) throws IOException, SSPException {

		if (log.isDebugEnabled()) {
			log.debug("To the authentication : new Socket");
		}

		final InetAddress inetAddressServer = param.getInetAddressServer();
		final int port = param.getPort();

		InetSocketAddress socket_address = new InetSocketAddress(inetAddressServer, port);
		this.socket = new Socket();

		this.socket.setSoTimeout(TIME_OUT_MS);
		this.socket.connect(socket_address, TIME_OUT_MS);

		if (log.isDebugEnabled()) {
			log.debug("Connection for authentication of the client ");
		}

		// ssl if necessary
		final String windowsServerName = param.getWindowsServerName();

		if (param.isSSLRequired()) {
			if (log.isDebugEnabled()) {
				log.debug("SSLRequired");
			}
			if (log.isDebugEnabled()) {
				log.debug("server name : " + windowsServerName);
			}

			try {

				this.socket = param.getSSLFactory().createSocket(this.socket, windowsServerName, port, true);

				if (log.isDebugEnabled()) {
					log.debug("SSL is used to send and receive the flow to authententication");
				}
			} catch (Exception e) {

				throw new SSPException("factory " + e.getMessage());

			}

		}
	}

	/**
	 * Five-byte header: byte 0 is the status, bytes 1 and 2 are set to 1 and 0 for outgoing
	 * prefixes, and bytes 3 and 4 hold the length, high byte first. A prefix built from received
	 * bytes wraps that array without copying.
	 */
	private class Prefix { // this prefix is ssent to negotiate with there
							// fields concat
		byte[] data;

		public Prefix(byte[] prefix) {
			this.data = prefix;
		}

		public Prefix(byte status, int len) {
			this.data = new byte[5];
			setVersion();
			setStatus(status);
			setLength(len);
		}

		public Prefix(int len) {
			this.data = new byte[5];
			setVersion();
			setStatus(HANDSHAKEDONE);
			setLength(len);
		}

		public byte[] getData() {
			return this.data;
		}

		/**
		 * Rebuilds the unsigned length from two signed bytes by adding 256 to negatives: bytes 1
		 * and -56 give 256 + 200 = 456.
		 */
		public int getLength() {
			int result_short = 0;
			result_short = data[3];
			if (result_short < 0) {
				result_short = 256 + result_short;
			}

			result_short = result_short << 8;// shift

			int low = data[4];
			if (low < 0) {
				low = 256 + low;
			}
			return low + result_short;
		}

		public byte getStatus() {
			return this.data[0];
		}

		private void setStatus(byte status) {
			this.data[0] = status;
		}

		/**
		 * Splits len into low and high bytes and maps 128..255 onto the signed range before the
		 * cast: 456 becomes -56 at index 4 and 1 at index 3. Bits above 16 are dropped, so 65536
		 * encodes as 0.
		 */
		private void setLength(int len) {
			int temp = len & 255;

			if (temp > 127) {
				temp = -(256 - temp);
			}

			this.data[4] = (byte) temp;

			temp = len >> 8 & 255;

			if (temp > 127) {
				temp = -(256 - temp);
			}

			this.data[3] = (byte) temp;
		}

		private void setVersion() {
			this.data[1] = 1;
			this.data[2] = 0;
		}

	}

	/**
	 * Runs the login-password exchange and records the outcome in the status fields without
	 * throwing on a failed login; callers check isFailed or isEstablished. A user who is not an
	 * authenticated user counts as a failure, just like ERROR.
	 */
	public void login(String login, String pwd) throws SSPException {
		int status;
		status = dologin(login, pwd);
		// error if !=0
		if (status == 0) {
			// status of SSPAuthentification
			this.failed = 0;
			this.continue_needed = 0;
			this.isContextSet = true;
			this.already_called = false;
			this.existUserName = true;
			this.existSSP = true;
		} else {
			// update SSPAuthentification status
			this.failed = 1;
			this.continue_needed = 0;
			this.isContextSet = false;
			this.already_called = false;
			this.existUserName = false;
			this.existSSP = false;
		}
	}

	/**
	 * Same sequence as the token path but without a prefix: send the credentials, read the name,
	 * provider and authenticated flag straight from the socket, answer with the SID block or two
	 * zeros, then pool the socket. Errors close the socket and return ERROR.
	 */
	private int dologin(String login, String pwd) throws SSPException {

		byte[] flow = null;
		boolean isauthentifiateduser = false;
		OutputStream socketOutputStream;

		try {
			flow = createBufferToSendLoginPwd(login, pwd);

			ConnectionTcpPool socketsPool = this.authenticationContext.getSocketsPool();

			socketOutputStream = connectToNegoserverAndSend(flow, socketsPool);

			InputStream ins = this.socket.getInputStream();

			readNameAndSSP(ins);

			isauthentifiateduser = isAnAuthenticatedUser(ins);

			if (isauthentifiateduser) {
				if (param.areGroupsInAd()) {
					getGroupsInAccessToken(ins, socketOutputStream);
				} else {
					sendZeroToNegoserver(socketOutputStream);
				}
			}

			try {// put the connection in the pool

				log.debug("add the connection into the pool");
				socketsPool.add(this.socket);
			} catch (Exception e) {
				log.debug(e.getMessage());
				closeSocket();
			}
			this.socket = null;

			if (!isauthentifiateduser) {
				return NOTAUTHENTICATEDUSER;
			} else {
				return 0;
			}

		} catch (IOException e) {
			if(log.isDebugEnabled()){
				log.debug("Error in communicateWithNegoServer : " + e.getMessage());
			}
			closeSocketAndCancelStop();
			return ERROR;
		} catch (SSPException e) {
			if(log.isDebugEnabled()){
				log.debug("Error in communicateWithNegoServer : " + e.getMessage());
			}
			closeSocketAndCancelStop();
			return ERROR;
		}

	}

	private byte[] createBufferToSendLoginPwd(String login, String pwd) throws IOException, SSPException {

		if (login == null || login.length() == 0) {
			throw new SSPException("user is null");
		}
		int len_user = login.length();
		int len_pwd = pwd.length();
		int len_domaine = 0;

		String domaine = null;
		String user = login;
		int position_token = login.indexOf('\\');

		if ((position_token != -1) && (len_user > position_token + 1)) {// contain
																		// "\"
			domaine = login.substring(0, position_token);
			user = login.substring(position_token + 1);
			len_domaine = domaine.length();
			len_user = user.length();
		} else {
			domaine = "";
		}

		long sizeString = 1 + (1 + len_user) + (1 + len_domaine) + (1 + len_pwd);

		// verifier la limite de taille
		if (sizeString > Short.MAX_VALUE) {
			throw new SSPException("The length sent must be smaller than Short.MAX_VALUE");
		}

		long sizeBuffer = sizeString * 2;// car donnees envoyees sont des chars de 2 byte (Java)

		if(log.isDebugEnabled()){
			log.debug("sizeof name + password  sent to the windows server: " + sizeString);

		}
		ByteArrayOutputStream flow = new ByteArrayOutputStream((int) sizeBuffer);
		DataOutputStream data_stream = new DataOutputStream(flow);

		// envoi version
		data_stream.writeByte(2);

		// envoi 4 : connexion login pwd
		data_stream.writeByte(4);

		// envoi size
		data_stream.writeShort((short) (sizeString - 1));

		// envoi user
		data_stream.writeShort(len_user); // en java les char sont codés
													// en 2 byte
		data_stream.writeChars(user);

		// An empty domain is sent as a zero length with no characters.
		data_stream.writeShort(len_domaine);
		if (len_domaine != 0) {
			data_stream.writeChars(domaine);
		}

		// envoi pwd
		data_stream.writeShort(len_pwd);
		data_stream.writeChars(pwd);
		data_stream.flush();

		return flow.toByteArray();
	}

	/**
	 * On a continuation step the kept socket is reused: its NTLM watcher is cancelled and the
	 * first two bytes, version and command, are skipped, so only the prefix and token are written.
	 * On a first step, connectToNegoserverAndSend picks the socket.
	 */
	private OutputStream sendTokenToNegotiateStream(ByteArrayOutputStream flow, ConnectionTcpPool socketsPool)
			throws IOException, SSPException {

		OutputStream socketOutputStream = null;

		flow.flush();
		byte[] data = flow.toByteArray();

		if (this.already_called) {// connection of the previous step is reused
			if (this.timeLifeSocketForNtlm != null) {
				this.timeLifeSocketForNtlm.cancel();
			}
			socketOutputStream = this.socket.getOutputStream();

			int offset = 2;
			this.stop = new Timer();
			this.stop.schedule(new CancelConnection(), TIME_OUT_MS); // closes the
																		// connection
																		// if the write
																		// takes too long

			socketOutputStream.write(data, offset, data.length - offset);

			cancelstop();
		} else {

			socketOutputStream = connectToNegoserverAndSend(data, socketsPool);
		}

		return socketOutputStream;
	}

	/**
	 * Tries pooled sockets first and writes the whole buffer; a socket whose write fails is closed
	 * and the next one taken, until the pool yields null. Only then is a new connection opened,
	 * and the buffer is written without its first byte, the version. Each write runs under a
	 * CancelConnection timer, which is cancelled after the loop or on failure.
	 */
	public OutputStream connectToNegoserverAndSend(byte[] data, ConnectionTcpPool socketsPool)
			throws IOException, SSPException {
		OutputStream socketOutputStream = null;
		int offset = 0;
		this.socket = socketsPool.getSocket();
		while (this.socket != null) { // re_utiliser

			log.debug("Try to reuse the connection!!!");
			socketOutputStream = this.socket.getOutputStream();

			try {
				this.stop = new Timer();
				this.stop.schedule(new CancelConnection(), TIME_OUT_MS); // closes
																			// the
																			// connection
																			// if the
																			// write
																			// takes
																			// too long

				socketOutputStream.write(data, offset, data.length);

				break;

			} catch (IOException e) {
				log.debug("Connection cannot be reused!!!");
				closeSocketAndCancelStop();
				this.socket = socketsPool.getSocket();
			}
		}
		if (this.socket == null) {// creer une nouvelle connection
			log.debug(" create a new connection!!");
			createNewConnection(param);
			socketOutputStream = this.socket.getOutputStream();

			offset = 1;

			this.stop = new Timer();
			this.stop.schedule(new CancelConnection(), TIME_OUT_MS); // closes the
																		// connection
																		// if the write
																		// takes too long

			socketOutputStream.write(data, offset, data.length - 1);

		}

		cancelstop();// cancel the thread CancelConnection after the write of the
						// token to negotiate Server
						// used to not lock the connection

		return socketOutputStream;
	}

	/**
	 * Runs on the Timer thread. Closing the shared socket makes the blocked write on the caller's
	 * thread fail with IOException. The field is left to that thread.
	 */
	protected class CancelConnection extends TimerTask { // to stop the connection to
															// be locked when
															// reading and
															// writing in the
															// socket

		@Override
		public void run() {
			// Reads the shared field on the timer thread; if the caller has already pooled the
			// socket and cleared the field, nothing is closed.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					return; // otherwise the management of the socket_cancel will
							// be too complexed
				}

			}

		}

	}

}

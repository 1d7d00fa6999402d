/*
 * Checked exception that SSPAuthentication throws, and catches internally, for protocol,
 * connection and invalid-input errors.
 */
package fr.dalnomex.tcp.sspi;

public class SSPException extends Exception {
	private static final long serialVersionUID = 1L;

	public SSPException(String message) {
		super(message);
	}

	public SSPException(String message, Throwable cause) {
		super(message, cause);
	}

	public SSPException(Throwable cause) {
		super(cause);
	}

}

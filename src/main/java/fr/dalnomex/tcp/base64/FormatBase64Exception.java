/*
 * Checked exception for an invalid format, with constructors taking a message, a cause, or both,
 * each passed to Exception.
 */
package fr.dalnomex.tcp.base64;

/**
 * Exception lorsque le format est invalide
 */
public class FormatBase64Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public FormatBase64Exception(String message) {
        super(message);
    }

    public FormatBase64Exception(String message, Throwable cause) {
        super(message, cause);
    }

    public FormatBase64Exception(Throwable cause) {
        super(cause);
    }
}

package fr.dalnomex.tcp.base64;

/**
 * Base64 of the tokens carried by the headers Authorization and WWW-Authenticate.
 */
public class Base64 {

    /**
     * Throws FormatBase64Exception when the bytes are not Base64.
     */
    public static byte[] decodeFrom64(byte[] data) throws FormatBase64Exception {
        try {
            return java.util.Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new FormatBase64Exception(e.getMessage(), e);
        }
    }

    public static byte[] encodeTo64(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}

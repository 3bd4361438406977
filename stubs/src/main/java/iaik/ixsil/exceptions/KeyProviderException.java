/*
 * Stand-in for the IXSIL class iaik.ixsil.exceptions.KeyProviderException (no registry serves IXSIL):
 * thrown when a key provider holds no fitting certificate.
 */
package iaik.ixsil.exceptions;

public class KeyProviderException extends Exception {

    public KeyProviderException(String message) {
        super(message);
    }

    public KeyProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}

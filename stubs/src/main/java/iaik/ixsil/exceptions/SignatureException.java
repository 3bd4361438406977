/*
 * Stand-in for the IXSIL class iaik.ixsil.exceptions.SignatureException (no registry serves IXSIL):
 * thrown when the signature cannot be made or completed.
 */
package iaik.ixsil.exceptions;

public class SignatureException extends Exception {

    public SignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Stand-in for the IXSIL class iaik.ixsil.exceptions.SignatureHandlerException (no registry serves IXSIL):
 * thrown when the place of a new signature cannot be found.
 */
package iaik.ixsil.exceptions;

public class SignatureHandlerException extends Exception {

    public SignatureHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}

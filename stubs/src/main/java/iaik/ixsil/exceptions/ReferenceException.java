/*
 * Stand-in for the IXSIL class iaik.ixsil.exceptions.ReferenceException (no registry serves IXSIL):
 * thrown when a transform cannot be put into a reference.
 */
package iaik.ixsil.exceptions;

public class ReferenceException extends Exception {

    public ReferenceException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Stand-in for the IXSIL class iaik.ixsil.exceptions.URIException (no registry serves IXSIL):
 * thrown for a text that is no URI.
 */
package iaik.ixsil.exceptions;

public class URIException extends Exception {

    public URIException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Stand-in for the IXSIL class iaik.ixsil.exceptions.InitException (no registry serves IXSIL):
 * thrown when the init properties cannot be read or name no usable XPath evaluation.
 */
package iaik.ixsil.exceptions;

public class InitException extends Exception {

    public InitException(String message) {
        super(message);
    }

    public InitException(String message, Throwable cause) {
        super(message, cause);
    }
}

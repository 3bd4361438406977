/*
 * Stand-in for the IXSIL class iaik.ixsil.exceptions.XPathUtilsException (no registry serves
 * IXSIL): thrown by an XPathUtilsInterface implementation; the message is the message key
 * followed by its arguments.
 */
package iaik.ixsil.exceptions;

import java.util.Arrays;

public class XPathUtilsException extends Exception {

    public XPathUtilsException(String messageKey) {
        super(messageKey);
    }

    public XPathUtilsException(String messageKey, Object[] arguments) {
        super(messageKey + " " + Arrays.toString(arguments));
    }

    public XPathUtilsException(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}

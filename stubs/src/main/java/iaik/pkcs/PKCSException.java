/*
 * Stand-in for the IAIK-JCE class iaik.pkcs.PKCSException (no registry serves IAIK-JCE): thrown
 * when a PKCS structure cannot be built, encoded or parsed.
 */
package iaik.pkcs;

public class PKCSException extends Exception {

    public PKCSException(String message) {
        super(message);
    }
}

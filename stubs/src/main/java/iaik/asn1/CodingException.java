/*
 * Stand-in for the IAIK-JCE class iaik.asn1.CodingException (no registry serves IAIK-JCE):
 * thrown when data cannot be DER encoded or decoded.
 */
package iaik.asn1;

public class CodingException extends Exception {

    public CodingException(String message) {
        super(message);
    }
}

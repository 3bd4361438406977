/*
 * Stand-in for the IAIK-JCE class iaik.utils.Base64Exception (no registry serves IAIK-JCE):
 * thrown when Base64 text cannot be decoded.
 */
package iaik.utils;

public class Base64Exception extends Exception {

    public Base64Exception(String message) {
        super(message);
    }
}

/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.TokenException
 * (no registry serves that API): the base of every error of the wrapper.
 */
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {

    public TokenException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the IXSIL class iaik.ixsil.exceptions.SignedInfoException (no registry serves IXSIL):
 * declared by the SignedInfo setters; this stand-in accepts every algorithm it offers.
 */
package iaik.ixsil.exceptions;

public class SignedInfoException extends Exception {
}

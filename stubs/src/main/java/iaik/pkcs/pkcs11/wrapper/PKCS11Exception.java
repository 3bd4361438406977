/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class
 * iaik.pkcs.pkcs11.wrapper.PKCS11Exception (no registry serves that API): a failed PKCS#11 call,
 * carrying the CKR_ value the module returned (through ru.rutoken:pkcs11jna).
 */
package iaik.pkcs.pkcs11.wrapper;

import com.sun.jna.NativeLong;

import iaik.pkcs.pkcs11.TokenException;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class PKCS11Exception extends TokenException {

    private final long errorCode;

    public PKCS11Exception(long errorCode) {
        super(PKCS11Constants.nameOf("CKR_", errorCode));
        this.errorCode = errorCode;
    }

    /** The CKR_ value of the failed call. */
    public long getErrorCode() {
        return errorCode;
    }

    /** Throws a PKCS11Exception unless the return value of a PKCS#11 call is CKR_OK. */
    public static void check(NativeLong rv) throws PKCS11Exception {
        if (rv.longValue() != Pkcs11Constants.CKR_OK) {
            throw new PKCS11Exception(rv.longValue());
        }
    }
}

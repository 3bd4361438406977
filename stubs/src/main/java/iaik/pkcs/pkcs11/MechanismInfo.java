/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.MechanismInfo (no
 * registry serves that API): the C_GetMechanismInfo data of a mechanism (ru.rutoken:pkcs11jna
 * CK_MECHANISM_INFO).
 */
package iaik.pkcs.pkcs11;

import ru.rutoken.pkcs11jna.CK_MECHANISM_INFO;
import ru.rutoken.pkcs11jna.Pkcs11Constants;

/**
 * Reads C_GetMechanismInfo results: getMaxKeySize returns ulMaxKeySize, and each is- method tests
 * one CKF_ bit of the flags word.
 */
public class MechanismInfo {

    private final CK_MECHANISM_INFO info;

    MechanismInfo(CK_MECHANISM_INFO info) {
        this.info = info;
    }

    private boolean flag(long mask) {
        return (info.flags.longValue() & mask) != 0;
    }

    public long getMaxKeySize() { return info.ulMaxKeySize.longValue(); }

    public boolean isEncrypt() { return flag(Pkcs11Constants.CKF_ENCRYPT); }
    public boolean isDecrypt() { return flag(Pkcs11Constants.CKF_DECRYPT); }
    public boolean isSign() { return flag(Pkcs11Constants.CKF_SIGN); }
    public boolean isSignRecover() { return flag(Pkcs11Constants.CKF_SIGN_RECOVER); }
    public boolean isVerify() { return flag(Pkcs11Constants.CKF_VERIFY); }
    public boolean isVerifyRecover() { return flag(Pkcs11Constants.CKF_VERIFY_RECOVER); }
    public boolean isWrap() { return flag(Pkcs11Constants.CKF_WRAP); }
    public boolean isUnwrap() { return flag(Pkcs11Constants.CKF_UNWRAP); }
    public boolean isDerive() { return flag(Pkcs11Constants.CKF_DERIVE); }
}

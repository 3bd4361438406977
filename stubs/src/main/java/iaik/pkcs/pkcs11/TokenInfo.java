/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.TokenInfo (no
 * registry serves that API): the C_GetTokenInfo data of a token (ru.rutoken:pkcs11jna
 * CK_TOKEN_INFO). Text fields keep their blank padding; versions read "major.minor".
 */
package iaik.pkcs.pkcs11;

import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;
import ru.rutoken.pkcs11jna.Pkcs11Constants;

/**
 * Answers every query from the one CK_TOKEN_INFO that Token.getTokenInfo filled, so the values are
 * a snapshot and are never re-read from the token. Counts and memory sizes are the native values
 * as long, and each boolean tests one CKF_ bit of the flags word.
 */
public class TokenInfo {

    private final CK_TOKEN_INFO info;

    TokenInfo(CK_TOKEN_INFO info) {
        this.info = info;
    }

    private boolean flag(long mask) {
        return (info.flags.longValue() & mask) != 0;
    }

    public String getLabel() { return Info.text(info.label); }
    public String getManufacturerID() { return Info.text(info.manufacturerID); }
    public String getModel() { return Info.text(info.model); }
    public String getSerialNumber() { return Info.text(info.serialNumber); }
    public String getHardwareVersion() { return Info.version(info.hardwareVersion); }
    public String getFirmwareVersion() { return Info.version(info.firmwareVersion); }
    /** The token's clock as PKCS#11 gives it (YYYYMMDDhhmmss00), blank when it has none. */
    public String getTime() { return Info.text(info.utcTime); }

    public long getMaxSessionCount() { return info.ulMaxSessionCount.longValue(); }
    public long getSessionCount() { return info.ulSessionCount.longValue(); }
    public long getMaxRwSessionCount() { return info.ulMaxRwSessionCount.longValue(); }
    public long getRwSessionCount() { return info.ulRwSessionCount.longValue(); }
    public long getMaxPinLen() { return info.ulMaxPinLen.longValue(); }
    public long getMinPinLen() { return info.ulMinPinLen.longValue(); }
    public long getTotalPublicMemory() { return info.ulTotalPublicMemory.longValue(); }
    public long getFreePublicMemory() { return info.ulFreePublicMemory.longValue(); }
    public long getTotalPrivateMemory() { return info.ulTotalPrivateMemory.longValue(); }
    public long getFreePrivateMemory() { return info.ulFreePrivateMemory.longValue(); }

    public boolean isRNG() { return flag(Pkcs11Constants.CKF_RNG); }
    public boolean isWriteProtected() { return flag(Pkcs11Constants.CKF_WRITE_PROTECTED); }
    public boolean isLoginRequired() { return flag(Pkcs11Constants.CKF_LOGIN_REQUIRED); }
    public boolean isUserPinInitialized() { return flag(Pkcs11Constants.CKF_USER_PIN_INITIALIZED); }
    public boolean isRestoreKeyNotNeeded() { return flag(Pkcs11Constants.CKF_RESTORE_KEY_NOT_NEEDED); }
    public boolean isClockOnToken() { return flag(Pkcs11Constants.CKF_CLOCK_ON_TOKEN); }
    public boolean isProtectedAuthenticationPath() { return flag(Pkcs11Constants.CKF_PROTECTED_AUTHENTICATION_PATH); }
    public boolean isDualCryptoOperations() { return flag(Pkcs11Constants.CKF_DUAL_CRYPTO_OPERATIONS); }
    public boolean isTokenInitialized() { return flag(Pkcs11Constants.CKF_TOKEN_INITIALIZED); }
    public boolean isSecondaryAuthentication() { return flag(Pkcs11Constants.CKF_SECONDARY_AUTHENTICATION); }
    public boolean isUserPinCountLow() { return flag(Pkcs11Constants.CKF_USER_PIN_COUNT_LOW); }
    public boolean isUserPinFinalTry() { return flag(Pkcs11Constants.CKF_USER_PIN_FINAL_TRY); }
    public boolean isUserPinLocked() { return flag(Pkcs11Constants.CKF_USER_PIN_LOCKED); }
    public boolean isUserPinToBeChanged() { return flag(Pkcs11Constants.CKF_USER_PIN_TO_BE_CHANGED); }
    public boolean isSoPinCountLow() { return flag(Pkcs11Constants.CKF_SO_PIN_COUNT_LOW); }
    public boolean isSoPinFinalTry() { return flag(Pkcs11Constants.CKF_SO_PIN_FINAL_TRY); }
    public boolean isSoPinLocked() { return flag(Pkcs11Constants.CKF_SO_PIN_LOCKED); }
    public boolean isSoPinToBeChanged() { return flag(Pkcs11Constants.CKF_SO_PIN_TO_BE_CHANGED); }
}

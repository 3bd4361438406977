/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.Mechanism (no
 * registry serves that API): a PKCS#11 mechanism code (values from ru.rutoken:pkcs11jna) with its
 * name and, for the logs, what kind of operation it serves, read from the PKCS#11 name.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.util.regex.Pattern;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class Mechanism {

    public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(Pkcs11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
    public static final Mechanism RSA_PKCS = new Mechanism(Pkcs11Constants.CKM_RSA_PKCS);
    public static final Mechanism SHA1_RSA_PKCS = new Mechanism(Pkcs11Constants.CKM_SHA1_RSA_PKCS);
    public static final Mechanism VENDOR_DEFINED = new Mechanism(Pkcs11Constants.CKM_VENDOR_DEFINED);

    // hash only
    private static final Pattern DIGEST =
            Pattern.compile("CKM_(MD2|MD5|SHA_1|SHA224|SHA256|SHA384|SHA512(_224|_256|_T)?|SHA3_\\d+|RIPEMD\\d+|GOSTR3411)");
    // sign or verify a given (hashed) value in one call
    private static final Pattern SINGLE_SIGN =
            Pattern.compile("CKM_(RSA_PKCS|RSA_X_509|RSA_9796|RSA_PKCS_PSS|RSA_X9_31|DSA|ECDSA|GOSTR3410)");
    // hash and sign, or MAC, over data given in parts
    private static final Pattern FULL_SIGN =
            Pattern.compile("CKM_.*(_RSA_PKCS|_RSA_PKCS_PSS|_RSA_X9_31|DSA_SHA\\d*|_HMAC(_GENERAL)?|_MAC(_GENERAL)?|_WITH_GOSTR3411)");
    // encrypt or decrypt one block in one call
    private static final Pattern SINGLE_CRYPT = Pattern.compile("CKM_(RSA_PKCS|RSA_X_509|RSA_PKCS_OAEP)");
    // encrypt or decrypt data given in parts
    private static final Pattern FULL_CRYPT = Pattern.compile("CKM_.*_(ECB|CBC|CBC_PAD|CTR|GCM|CCM|CTS|OFB\\d*|CFB\\d*)|CKM_RC4");

    private final long mechanismCode;

    public Mechanism(long mechanismCode) {
        this.mechanismCode = mechanismCode;
    }

    public long getMechanismCode() {
        return mechanismCode;
    }

    /** The PKCS#11 name of the mechanism, e.g. "CKM_RSA_PKCS". */
    public String getName() {
        return PKCS11Constants.nameOf("CKM_", mechanismCode);
    }

    public boolean isDigestMechanism() {
        return DIGEST.matcher(getName()).matches();
    }

    public boolean isSingleOperationSignVerifyMechanism() {
        return SINGLE_SIGN.matcher(getName()).matches();
    }

    public boolean isFullSignVerifyMechanism() {
        return FULL_SIGN.matcher(getName()).matches();
    }

    public boolean isSingleOperationEncryptDecryptMechanism() {
        return SINGLE_CRYPT.matcher(getName()).matches();
    }

    public boolean isFullEncryptDecryptMechanism() {
        return FULL_CRYPT.matcher(getName()).matches();
    }
}

/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.objects.PrivateKey
 * (no registry serves that API): a private key object with its usage attributes.
 */
package iaik.pkcs.pkcs11.objects;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class PrivateKey extends Object {

    public PrivateKey() {
        getObjectClass().setLongValue(Pkcs11Constants.CKO_PRIVATE_KEY);
        add(Pkcs11Constants.CKA_SENSITIVE, Boolean.class);
        add(Pkcs11Constants.CKA_DECRYPT, Boolean.class);
        add(Pkcs11Constants.CKA_SIGN, Boolean.class);
        add(Pkcs11Constants.CKA_SIGN_RECOVER, Boolean.class);
        add(Pkcs11Constants.CKA_UNWRAP, Boolean.class);
    }

    public Attribute getSensitive() { return attribute(Pkcs11Constants.CKA_SENSITIVE); }
    public Attribute getDecrypt() { return attribute(Pkcs11Constants.CKA_DECRYPT); }
    public Attribute getSign() { return attribute(Pkcs11Constants.CKA_SIGN); }
    public Attribute getSignRecover() { return attribute(Pkcs11Constants.CKA_SIGN_RECOVER); }
    public Attribute getUnwrap() { return attribute(Pkcs11Constants.CKA_UNWRAP); }
}

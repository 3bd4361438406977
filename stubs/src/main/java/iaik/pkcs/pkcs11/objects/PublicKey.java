/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.objects.PublicKey
 * (no registry serves that API): a public key object with its usage attributes.
 */
package iaik.pkcs.pkcs11.objects;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class PublicKey extends Object {

    public PublicKey() {
        getObjectClass().setLongValue(Pkcs11Constants.CKO_PUBLIC_KEY);
        add(Pkcs11Constants.CKA_ENCRYPT, Boolean.class);
        add(Pkcs11Constants.CKA_VERIFY, Boolean.class);
        add(Pkcs11Constants.CKA_VERIFY_RECOVER, Boolean.class);
        add(Pkcs11Constants.CKA_WRAP, Boolean.class);
    }

    public Attribute getEncrypt() { return attribute(Pkcs11Constants.CKA_ENCRYPT); }
    public Attribute getVerify() { return attribute(Pkcs11Constants.CKA_VERIFY); }
    public Attribute getVerifyRecover() { return attribute(Pkcs11Constants.CKA_VERIFY_RECOVER); }
    public Attribute getWrap() { return attribute(Pkcs11Constants.CKA_WRAP); }
}

/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class
 * iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate (no registry serves that API): an X.509
 * certificate object.
 */
package iaik.pkcs.pkcs11.objects;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class X509PublicKeyCertificate extends Object {

    public X509PublicKeyCertificate() {
        getObjectClass().setLongValue(Pkcs11Constants.CKO_CERTIFICATE);
        add(Pkcs11Constants.CKA_CERTIFICATE_TYPE, Long.class);
        attribute(Pkcs11Constants.CKA_CERTIFICATE_TYPE).setLongValue(Pkcs11Constants.CKC_X_509);
        add(Pkcs11Constants.CKA_ISSUER, byte[].class);
        add(Pkcs11Constants.CKA_SERIAL_NUMBER, byte[].class);
        add(Pkcs11Constants.CKA_VALUE, byte[].class);
    }

    public Attribute getIssuer() { return attribute(Pkcs11Constants.CKA_ISSUER); }
    public Attribute getSerialNumber() { return attribute(Pkcs11Constants.CKA_SERIAL_NUMBER); }
    public Attribute getValue() { return attribute(Pkcs11Constants.CKA_VALUE); }
}

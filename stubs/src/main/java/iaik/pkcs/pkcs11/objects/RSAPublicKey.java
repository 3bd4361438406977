/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class
 * iaik.pkcs.pkcs11.objects.RSAPublicKey (no registry serves that API): an RSA public key object.
 */
package iaik.pkcs.pkcs11.objects;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class RSAPublicKey extends PublicKey {

    public RSAPublicKey() {
        getKeyType().setLongValue(Pkcs11Constants.CKK_RSA);
        add(Pkcs11Constants.CKA_MODULUS, byte[].class);
        add(Pkcs11Constants.CKA_MODULUS_BITS, Long.class);
        add(Pkcs11Constants.CKA_PUBLIC_EXPONENT, byte[].class);
    }

    public Attribute getModulus() { return attribute(Pkcs11Constants.CKA_MODULUS); }
    public Attribute getModulusBits() { return attribute(Pkcs11Constants.CKA_MODULUS_BITS); }
    public Attribute getPublicExponent() { return attribute(Pkcs11Constants.CKA_PUBLIC_EXPONENT); }
}

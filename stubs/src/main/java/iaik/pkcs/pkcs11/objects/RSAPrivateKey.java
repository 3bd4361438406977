/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class
 * iaik.pkcs.pkcs11.objects.RSAPrivateKey (no registry serves that API): an RSA private key object.
 */
package iaik.pkcs.pkcs11.objects;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class RSAPrivateKey extends PrivateKey {

    public RSAPrivateKey() {
        getKeyType().setLongValue(Pkcs11Constants.CKK_RSA);
    }
}

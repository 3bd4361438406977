/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.objects.SecretKey
 * (no registry serves that API): a secret key object.
 */
package iaik.pkcs.pkcs11.objects;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class SecretKey extends Object {

    public SecretKey() {
        getObjectClass().setLongValue(Pkcs11Constants.CKO_SECRET_KEY);
    }
}

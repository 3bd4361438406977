/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.objects.Data
 * (no registry serves that API): a data object.
 */
package iaik.pkcs.pkcs11.objects;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class Data extends Object {

    public Data() {
        getObjectClass().setLongValue(Pkcs11Constants.CKO_DATA);
    }
}

/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.objects.DomainParameters
 * (no registry serves that API): a domain parameters object.
 */
package iaik.pkcs.pkcs11.objects;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class DomainParameters extends Object {

    public DomainParameters() {
        getObjectClass().setLongValue(Pkcs11Constants.CKO_DOMAIN_PARAMETERS);
    }
}

/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.objects.HardwareFeature
 * (no registry serves that API): a hardware feature object.
 */
package iaik.pkcs.pkcs11.objects;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class HardwareFeature extends Object {

    public HardwareFeature() {
        getObjectClass().setLongValue(Pkcs11Constants.CKO_HW_FEATURE);
    }
}

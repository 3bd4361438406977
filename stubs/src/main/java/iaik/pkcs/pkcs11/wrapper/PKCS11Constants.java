/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) interface
 * iaik.pkcs.pkcs11.wrapper.PKCS11Constants (no registry serves that API): the constant part 003
 * names, taken from ru.rutoken.pkcs11jna.Pkcs11Constants, and the names of all PKCS#11 constants
 * for messages and logs.
 */
package iaik.pkcs.pkcs11.wrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public interface PKCS11Constants {

    long CKR_USER_ALREADY_LOGGED_IN = Pkcs11Constants.CKR_USER_ALREADY_LOGGED_IN;

    /**
     * The name of the PKCS#11 constant with the given prefix (e.g. "CKR_") and value, or the
     * prefix and the value in hex when pkcs11jna knows none.
     */
    static String nameOf(String prefix, long value) {
        for (Field field : Pkcs11Constants.class.getFields()) {
            try {
                if (field.getName().startsWith(prefix) && field.getType() == long.class
                        && Modifier.isStatic(field.getModifiers()) && field.getLong(null) == value) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                // public constants are always readable
            }
        }
        return prefix + "0x" + Long.toHexString(value);
    }
}

/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.Info (no registry
 * serves that API): the C_GetInfo data of a module (ru.rutoken:pkcs11jna CK_INFO).
 */
package iaik.pkcs.pkcs11;

import java.nio.charset.StandardCharsets;

import ru.rutoken.pkcs11jna.CK_INFO;
import ru.rutoken.pkcs11jna.CK_VERSION;

public class Info {

    private final CK_INFO info;

    Info(CK_INFO info) {
        this.info = info;
    }

    public String getLibraryDescription() {
        return text(info.libraryDescription);
    }

    public String getLibraryVersion() {
        return version(info.libraryVersion);
    }

    public String getManufacturerID() {
        return text(info.manufacturerID);
    }

    public String getCryptokiVersion() {
        return version(info.cryptokiVersion);
    }

    /** A blank-padded PKCS#11 text field, padding kept. */
    static String text(byte[] field) {
        return new String(field, StandardCharsets.UTF_8);
    }

    static String version(CK_VERSION version) {
        return (version.major & 0xff) + "." + (version.minor & 0xff);
    }
}

/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.Module (no
 * registry serves that API): a loaded PKCS#11 library, called through ru.rutoken:pkcs11jna (JNA).
 */
package iaik.pkcs.pkcs11;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;

import ru.rutoken.pkcs11jna.CK_INFO;
import ru.rutoken.pkcs11jna.Pkcs11;

public class Module {

    final Pkcs11 pkcs11;

    private Module(Pkcs11 pkcs11) {
        this.pkcs11 = pkcs11;
    }

    /**
     * Loads the PKCS#11 library of the given name or path.
     * @throws IOException if the library cannot be loaded.
     */
    public static Module getInstance(String pkcs11ModulePath) throws IOException {
        try {
            return new Module(Native.load(pkcs11ModulePath, Pkcs11.class));
        } catch (UnsatisfiedLinkError e) {
            throw new IOException("cannot load PKCS#11 module " + pkcs11ModulePath + ": " + e.getMessage(), e);
        }
    }

    /** C_Initialize; only null (no arguments: the OS threading of the library) is passed. */
    public void initialize(Object initArgs) throws TokenException {
        PKCS11Exception.check(pkcs11.C_Initialize(null));
    }

    /** C_Finalize; the argument is the reserved pointer, null. */
    public void finalize(Object args) throws TokenException {
        PKCS11Exception.check(pkcs11.C_Finalize(null));
    }

    public Info getInfo() throws TokenException {
        CK_INFO info = new CK_INFO();
        PKCS11Exception.check(pkcs11.C_GetInfo(info));
        return new Info(info);
    }

    /** C_GetSlotList; with tokenPresent true only the slots holding a token. */
    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        byte present = tokenPresent ? (byte) 1 : (byte) 0;
        NativeLongByReference count = new NativeLongByReference();
        PKCS11Exception.check(pkcs11.C_GetSlotList(present, null, count));
        NativeLong[] ids = new NativeLong[count.getValue().intValue()];
        PKCS11Exception.check(pkcs11.C_GetSlotList(present, ids, count));
        Slot[] slots = new Slot[count.getValue().intValue()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot(this, ids[i].longValue());
        }
        return slots;
    }
}

/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.Token (no registry
 * serves that API): the token in a slot, through ru.rutoken:pkcs11jna.
 */
package iaik.pkcs.pkcs11;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ru.rutoken.pkcs11jna.CK_MECHANISM_INFO;
import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;
import ru.rutoken.pkcs11jna.Pkcs11Constants;

/**
 * Queries and drives the token in one slot through the module's pkcs11 binding. Each call passes
 * the slot ID as a NativeLong and gives the return value to PKCS11Exception.check, which throws on
 * anything but CKR_OK. getMechanismList asks twice: first with a null array for the count, then to
 * fill an array of that size.
 */
public class Token {

    private final Slot slot;

    Token(Slot slot) {
        this.slot = slot;
    }

    public Slot getSlot() {
        return slot;
    }

    private NativeLong slotID() {
        return new NativeLong(slot.getSlotID());
    }

    public TokenInfo getTokenInfo() throws TokenException {
        CK_TOKEN_INFO info = new CK_TOKEN_INFO();
        PKCS11Exception.check(slot.getModule().pkcs11.C_GetTokenInfo(slotID(), info));
        return new TokenInfo(info);
    }

    public Mechanism[] getMechanismList() throws TokenException {
        NativeLongByReference count = new NativeLongByReference();
        PKCS11Exception.check(slot.getModule().pkcs11.C_GetMechanismList(slotID(), null, count));
        NativeLong[] codes = new NativeLong[count.getValue().intValue()];
        PKCS11Exception.check(slot.getModule().pkcs11.C_GetMechanismList(slotID(), codes, count));
        Mechanism[] mechanisms = new Mechanism[count.getValue().intValue()];
        for (int i = 0; i < mechanisms.length; i++) {
            mechanisms[i] = new Mechanism(codes[i].longValue());
        }
        return mechanisms;
    }

    public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
        CK_MECHANISM_INFO info = new CK_MECHANISM_INFO();
        PKCS11Exception.check(slot.getModule().pkcs11.C_GetMechanismInfo(slotID(),
                new NativeLong(mechanism.getMechanismCode()), info));
        return new MechanismInfo(info);
    }

    /**
     * Opens a session (C_OpenSession); application and notify are not passed on (part 003 gives
     * null for both).
     */
    public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
            throws TokenException {
        long flags = (serialSession ? Pkcs11Constants.CKF_SERIAL_SESSION : 0)
                | (rwSession ? Pkcs11Constants.CKF_RW_SESSION : 0);
        NativeLongByReference handle = new NativeLongByReference();
        PKCS11Exception.check(slot.getModule().pkcs11.C_OpenSession(slotID(), new NativeLong(flags), null, null, handle));
        return new Session(this, handle.getValue());
    }

    public void closeAllSessions() throws TokenException {
        PKCS11Exception.check(slot.getModule().pkcs11.C_CloseAllSessions(slotID()));
    }

    /**
     * Initializes the token (C_InitToken): erases its objects, sets the SO PIN and the label
     * (blank-padded to the 32 bytes PKCS#11 gives it).
     */
    public void initToken(char[] pin, String label) throws TokenException {
        byte[] labelField = new byte[32];
        Arrays.fill(labelField, (byte) ' ');
        byte[] labelBytes = label.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(labelBytes, 0, labelField, 0, Math.min(labelBytes.length, labelField.length));
        byte[] pinBytes = Session.pinBytes(pin);
        PKCS11Exception.check(slot.getModule().pkcs11.C_InitToken(slotID(), pinBytes,
                new NativeLong(pinBytes.length), labelField));
    }
}

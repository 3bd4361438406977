/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.Slot (no registry
 * serves that API): a slot of a module.
 */
package iaik.pkcs.pkcs11;

public class Slot {

    private final Module module;
    private final long slotID;

    Slot(Module module, long slotID) {
        this.module = module;
        this.slotID = slotID;
    }

    public Module getModule() {
        return module;
    }

    public long getSlotID() {
        return slotID;
    }

    /** The token in this slot (the slot lists of part 003 hold only slots with a token). */
    public Token getToken() throws TokenException {
        return new Token(this);
    }
}

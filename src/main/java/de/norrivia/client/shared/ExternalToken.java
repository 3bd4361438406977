package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.NoSlotException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;

/**
 * An external hard token: a device with its own PKCS#11 library, used in the
 * first slot with a token present. Registering a member on it initializes the
 * token anew (HardToken.generateKeypair).
 */
public class ExternalToken extends HardToken {

    protected ExternalToken() {
        super(false);
    }

    /**
     * Initializes the device: loads the PKCS#11 library and takes the first
     * slot with a token present.
     *
     * @param tps The name of the PKCS#11 library.
     *
     * @exception SecurityDeviceException Thrown if any trouble with the device occured.
     * @exception IOException Thrown if communication with device fails.
     */
    @Override
    public int init(TokenParamSpec tps) throws SecurityDeviceException, IOException {
        String lib = tps.getData();

        log.info("init()");
        log.debug("Thread: " + Thread.currentThread());
        try {
            m_pkcs11Module = Module.getInstance(lib);
            try {
                m_pkcs11Module.initialize(null);      // a null means "use the default OS thread implementation"
            } catch (TokenException e) {
                // null for "already initialized": go on with the module
                SecurityDeviceException exception = TokenUtil.newException(e, "init failed");
                if (exception != null) {
                    throw exception;
                }
            }

            Slot[] slotList = m_pkcs11Module.getSlotList(true);  // true means only slots with tokens
            if (slotList.length == 0) {
                String message = "no slots with token present";
                log.error(message);
                throw new NoSlotException(message);
            }
            m_token = slotList[0].getToken();
            m_tokenInfo = m_token.getTokenInfo();
            log.info("Token in Slot 0    (" + slotList[0].getSlotID() + ")");
            log.info("Label              " + m_tokenInfo.getLabel());
        } catch (TokenException e) {
            log.error(e.getMessage());
            SecurityDeviceException exception = TokenUtil.newException(e, "init failed");
            throw exception != null ? exception : new InvalidDeviceException("init failed", e);
        }
        return this.needsPinDialog();
    }
}

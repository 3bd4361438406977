package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.NoSlotException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;

/**
 * The implementation of the NorriviaStick as HardToken.
 */
public class NorriviaStick extends HardToken {

    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/NorriviaStick.java#1 $";

    protected NorriviaStick(boolean create) {
        super(create);
    }

    /**
     * Initializes the device.
     *
     * @param tps The device specific extra parameters.
     *
     * @exception SecurityDeviceException Thrown if any trouble with the device occured.
     * @exception IOException Thrown if communication with device fails.
     */
    @Override
    public int init(TokenParamSpec tps) throws SecurityDeviceException, IOException {
        String lib = tps.getData();
        Slot[] slotList;

        SecurityDeviceException exception = null;
        String message = null;

        log.info("init()");
        log.debug("Thread: " + Thread.currentThread());
        try {
            m_pkcs11Module = Module.getInstance(lib);
            m_pkcs11Module.initialize(null);          // a null means "use the default OS thread implementation"

            // Get list of available slots
            slotList = m_pkcs11Module.getSlotList(true);  // true means only slots with tokens

            if (slotList.length != 0) {

                for (int i=0; i < slotList.length; i++) {
                    try {
                        Token token = slotList[i].getToken();
                        m_tokenInfo = token.getTokenInfo();
                        log.info("------ Token information: ------");
                        log.info("Token in Slot " + i + "    (" + token.getSlot().getSlotID() + ")");// this is a smart-card or similar -- a token present in a slot
                        log.info("ManufacturerID     " + m_tokenInfo.getManufacturerID());
                        log.info("Label              " + m_tokenInfo.getLabel());
                        log.info("Model              " + m_tokenInfo.getModel());
                        log.info("SerialNumber       " + m_tokenInfo.getSerialNumber());
                        log.info("SoPinToBeChanged   " + m_tokenInfo.isSoPinToBeChanged());
                        log.info("UserPinToBeChanged " + m_tokenInfo.isUserPinToBeChanged());
                        log.info("TokenInitialized   " + m_tokenInfo.isTokenInitialized());
                        log.info("UserPinInitialized " + m_tokenInfo.isUserPinInitialized());
                        log.info("UserPinCountLow    " + m_tokenInfo.isUserPinCountLow());
                        log.info("UserPinFinalTry    " + m_tokenInfo.isUserPinFinalTry());
                        log.info("UserPinLocked      " + m_tokenInfo.isUserPinLocked());

                        log.info("------ PKCS11 Module information: ------");
                        Module pkcs11Module = slotList[i].getModule();
                        log.info("LibraryDescription " + pkcs11Module.getInfo().getLibraryDescription());
                        log.info("LibraryVersion     " + pkcs11Module.getInfo().getLibraryVersion());
                        log.info("ManufacturerID     " + pkcs11Module.getInfo().getManufacturerID());
                        log.info("CryptokiVersion    " + pkcs11Module.getInfo().getCryptokiVersion());
                        
                        log.info("----- MECHANISM INFO: -----");

                        Mechanism[] mech = token.getMechanismList();
                        for (int j = 0; j < mech.length; j++) {
                           log.info(mech[j].getName() + "  Digest = " + mech[j].isDigestMechanism() +
                               "  FullEncryptDecrypt = " + mech[j].isFullEncryptDecryptMechanism() +
                               "  FullSignVerify = " + mech[j].isFullSignVerifyMechanism() +
                               "  SingleOperationEncryptDecrypt = " + mech[j].isSingleOperationEncryptDecryptMechanism() +
                               "  SingleOperationSignVerify = " + mech[j].isSingleOperationSignVerifyMechanism());
                        }

                        mPinStatus = this.getPinStatus();

                        // devices are to be created, take this token
                        if (mCreate) {
                            m_token = token;
                            break;
                        }

                        // the first Norrivia* or uninitialized token takes priority
                        if (m_tokenInfo.getLabel().trim().toUpperCase().indexOf(STR_NORRIVIA.toUpperCase()) != -1) {

                           if (m_tokenInfo.isLoginRequired() && !m_tokenInfo.isProtectedAuthenticationPath())
                           {
                               mNeedsPinDialog = 3;
                           }
                            
                            m_token = token;
                            break;
                        } else if (!m_tokenInfo.isTokenInitialized()) {
                            m_token = token;
                            mCreate = true;
                            break;
                        }

                        // if there is only one token available, thats it!
                        if (slotList.length == 1) {
                            m_token = token;
                            break;
                        }

                    } catch (TokenException ee) {
                        log.error(ee.getMessage());
                    }
                }

                if (m_token == null) {
                    message = "no appropriate token found";
                    exception = new InvalidDeviceException(message);
                }

            } else {
                // Since we want a slot with a token present we have none -- bad luck
                message = "no slots with token present";
                exception = new NoSlotException(message);
            }
        } catch (iaik.pkcs.pkcs11.TokenException e) {
            message = e.getMessage();
            exception = TokenUtil.newException(e, "init failed");
        }
        if (exception != null) {
            log.error(message);
            throw exception;
        }
        
        /*
         * check, if the SHA1 / RSA PKCS mechanism is supported
         * by this token for signing.
         */
        MechanismInfo mi = null;
        try {
           mi = m_token.getMechanismInfo(MECHANISM_RSA_PKCS_HASH);
        } catch (Exception me) {
           log.debug("Cannot get MechanismInfo for " + MECHANISM_RSA_PKCS_HASH.getName() + ": " + me.getMessage());
        }
        
        if (mi != null && mi.isSign()) {
           // token is able to sign with PKCS11 mechanism SHA1_RSA_PKCS
           log.debug("Setting mNoSha1RsaPkcs = false;");
           mNoSha1RsaPkcs = false;
        } else {
           // either mechanism is not supported or it is not able to sign with this mechanism.
           log.debug("... optional Mechanism " + MECHANISM_RSA_PKCS_HASH.getName() + " not supported.");
           log.debug("Setting mNoSha1RsaPkcs = true;");
           mNoSha1RsaPkcs = true;
        }

        // here we need the pinDialog
        return this.needsPinDialog();
    }
}

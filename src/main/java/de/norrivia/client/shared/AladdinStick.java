package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InitializationErrorException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.NoSlotException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.TokenNotAcceptedException;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.Data;
import iaik.pkcs.pkcs11.objects.DomainParameters;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.HardwareFeature;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.x509.extensions.KeyUsage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

/**
 *
 * This is the implementation of a security device for an Aladdin eToken
 *
 */
public class AladdinStick
        extends HardToken
{

    public static final String VERSION =
            "$Id: //ExampleDepot/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/AladdinStick.java#1 $";

    public static final String ALADDIN_MANUFACTURER = "Aladdin";
    public static final String ALADDIN_MODEL = "eToken";

    public static boolean m_allowInitToken = true;

    /********************************************************** CONSTRUCTORS */

    /** Constructor, the flag is passed on to the superclass */
    protected AladdinStick(boolean in_bCreate)
    {
        super(in_bCreate);
    }

    /****************************************************************** init */

    /**
     * Initialize method for the connection to the device.
     *
     * @param in_params parameters, their data is the name of the native PKCS#11 library
     *
     * @return int
     *
     * @exception SecurityDeviceException
     *
     */
    @Override
    public int init(TokenParamSpec in_params)
            throws SecurityDeviceException, IOException
    {
        // ====================================================================
        // Retrieve native-lib name from parameter
        // ====================================================================
        String nativeLibName = in_params.getData();

        // ====================================================================
        // Variables to control the error-handling
        // ====================================================================
        Token token        = null;
        SecurityDeviceException securityDeviceException = null;
        String message     = null;

        // ====================================================================
        // Log stick manufacturer and model
        // ====================================================================
        log.info("init()");
        log.debug("Thread: " + Thread.currentThread());

        try {
            // ================================================================
            // Get the Module instance (platform-specific) that can be used to
            // create a connection to the native PKCS#11 module
            // ================================================================
            m_pkcs11Module = Module.getInstance(nativeLibName);

            // ================================================================
            // Initialize the PKCS#11 module
            // ================================================================
            m_pkcs11Module.initialize(null);

            // ================================================================
            // Get the valid slots
            // ================================================================
            Slot[] slots = m_pkcs11Module.getSlotList(true);

            if (slots.length == 0)
            {
                message = "no slots with token present";
                NoSlotException noslot = new NoSlotException(message);
                log.error(message);
                throw noslot;
            }

            // =================================================================
            // Search the Aladdin stick in all available slots
            // =================================================================
            int ind = 0;
            for (ind = 0; ind < slots.length; ind++) {
                try {
                    token = slots[ind].getToken();
                    TokenInfo tokenInfo
                            = token.getTokenInfo();
                    log.info("Token in Slot " + ind + "    (" + token.getSlot().getSlotID() + ")");

                    // ========================================================
                    // Replace each NUL character with a space
                    // ========================================================
                    String strManuf
                            = tokenInfo.getManufacturerID().replace('\u0000', ' ');
                    String strModel
                            = tokenInfo.getModel().replace('\u0000', ' ');

                    // ========================================================
                    // If either manufacturer or model is recognized: accept it
                    // ========================================================
                    if (strManuf.toUpperCase().indexOf(ALADDIN_MANUFACTURER.toUpperCase())  != -1 ||
                        strModel.toUpperCase().indexOf(ALADDIN_MODEL.toUpperCase())  != -1 )
                    {
                        m_token          = token;
                        m_tokenInfo      = tokenInfo;

                        break;
                    }

                }
                catch (TokenException te2)
                {
                    message = te2.getMessage();
                    log.error("Error when searching for slot with AladdinToken: "+message);
                }

            }
            if (m_token == null)
            {
                message = "No appropriate token found.";
                InvalidDeviceException invdev
                        = new InvalidDeviceException(message);
                log.error(message);
                throw invdev;
            }

            // ================================================================
            // ADDITIONAL to Aladdin TOKEN INFORMATION:
            // ================================================================
            log.info("------ Token information: ------");
            log.info("Token in Slot " + ind + "    (" + m_token.getSlot().getSlotID() + ")");
            log.info("ManufacturerID     "   + m_tokenInfo.getManufacturerID());
            log.info("Label              "   + m_tokenInfo.getLabel());
            log.info("Model              "   + m_tokenInfo.getModel());
            log.info("SerialNumber       "   + m_tokenInfo.getSerialNumber());
            log.info("TokenInitialized   "   + m_tokenInfo.isTokenInitialized());
            log.info("UserPinInitialized "   + m_tokenInfo.isUserPinInitialized());
            log.info("UserPinToBeChanged "   + m_tokenInfo.isUserPinToBeChanged());
            log.info("UserPinCountLow    "   + m_tokenInfo.isUserPinCountLow());
            log.info("UserPinFinalTry    "   + m_tokenInfo.isUserPinFinalTry());
            log.info("UserPinLocked      "   + m_tokenInfo.isUserPinLocked());
            log.info("SoPinToBeChanged   "   + m_tokenInfo.isSoPinToBeChanged());
            log.info("SoPinCountLow      "   + m_tokenInfo.isSoPinCountLow());
            log.info("SoPinFinalTry      "   + m_tokenInfo.isSoPinFinalTry());
            log.info("SoPinLocked        "   + m_tokenInfo.isSoPinLocked());
            log.info("LoginRequired      "   + m_tokenInfo.isLoginRequired());
            log.info("MinPinLen          "   + m_tokenInfo.getMinPinLen());
            log.info("MaxPinLen          "   + m_tokenInfo.getMaxPinLen());

            log.info("------ Additional Token information: ------");
            log.info("FirmwareVersion    "   + m_tokenInfo.getFirmwareVersion());
            log.info("HardwareVersion    "   + m_tokenInfo.getHardwareVersion());
            log.info("MaxRwSessionCount  "   + m_tokenInfo.getMaxRwSessionCount());
            log.info("MaxSessionCount    "   + m_tokenInfo.getMaxSessionCount());
            log.info("RwSessionCount     "   + m_tokenInfo.getRwSessionCount());
            log.info("SessionCount       "   + m_tokenInfo.getSessionCount());
            log.info("Time               "   + m_tokenInfo.getTime());

            log.info("ClockOnToken       "   + m_tokenInfo.isClockOnToken());
            log.info("DualCryptoOps      "   + m_tokenInfo.isDualCryptoOperations());
            log.info("ProtectedAuthPath  "   + m_tokenInfo.isProtectedAuthenticationPath());
            log.info("RestoreKeyNotNeded "   + m_tokenInfo.isRestoreKeyNotNeeded());
            log.info("RNG                "   + m_tokenInfo.isRNG());
            log.info("SecondaryAuthent.  "   + m_tokenInfo.isSecondaryAuthentication());
            log.info("WriteProtected     "   + m_tokenInfo.isWriteProtected());

            log.info("------ TOKEN MEMORY INFORMATION: ------");
            log.info("FreePrivateMemory  "   + m_tokenInfo.getFreePrivateMemory());
            log.info("FreePublicMemory   "   + m_tokenInfo.getFreePublicMemory());
            log.info("TotalPrivateMemory "   + m_tokenInfo.getTotalPrivateMemory());
            log.info("TotalPublicMemory  "   + m_tokenInfo.getTotalPublicMemory());

            // ================================================================
            // PKCS#11 Module-dependent INFORMATION:
            // ================================================================
            Module pkcs11Module = m_token.getSlot().getModule();
            log.info("------ PKCS11 Module information: ------");
            log.info("LibraryDescription " + pkcs11Module.getInfo().getLibraryDescription());
            log.info("LibraryVersion     " + pkcs11Module.getInfo().getLibraryVersion());
            log.info("ManufacturerID     " + pkcs11Module.getInfo().getManufacturerID());
            log.info("CryptokiVersion    " + pkcs11Module.getInfo().getCryptokiVersion());

            // ================================================================
            // Get and print available mechanisms:
            // ================================================================
            log.info("----- MECHANISM INFO: -----");
            Mechanism[] mechanisms = token.getMechanismList();
            for (int i = 0; i < mechanisms.length; ++i) {
                log.info(mechanisms[i].getName()
                        + "  Digest = " + mechanisms[i].isDigestMechanism()
                        + "  FullEncryptDecrypt = " +
                        mechanisms[i].isFullEncryptDecryptMechanism()
                        + "  FullSignVerify = " +
                        mechanisms[i].isFullSignVerifyMechanism()
                        + "  SingleOperationEncryptDecrypt = " +
                        mechanisms[i].isSingleOperationEncryptDecryptMechanism()
                        + "  SingleOperationSignVerify = " +
                        mechanisms[i].isSingleOperationSignVerifyMechanism());
            }

            // =================================================================
            // Check the Aladdin stick if a TOKEN CAN BE ACCEPTED AND
            // IF STICK NEEDS TO BE INITIALIZED
            // =================================================================
            boolean bAladdinAccepted = true;
            // an initialised token without foreign or NORRIVIA objects may be initialised
            m_allowInitToken = true;

            // -----------------------------------------------------------------
            // Reject token if it contains foreign objects
            // -----------------------------------------------------------------
            boolean bContainsForeignObject = bContainsForeignObject(token);
            if (bContainsForeignObject) // contains foreign objects
            {
                m_allowInitToken = false;
                throw new TokenNotAcceptedException("Aladdin-Token enthält Daten "
                        + "von Drittanbietern. Registrierung in NORRIVIA daher "
                        + "nicht möglich.");

            }

            // -----------------------------------------------------------------
            // Check in which case it shall be evaluated in the pin-dialog,
            // that "neuer Stick" been pressed.
            // -----------------------------------------------------------------

            // Aladdin has NORRIVIA Objects (Keys, Certificates, etc.)
            boolean bContainsNorriviaObject = bContainsNorriviaObject(token);
            if (!bContainsForeignObject && bContainsNorriviaObject)
            {
                m_allowInitToken = true; // allow initializing token
                // Token may only be initialized if "Neuer Stick" was pressed
                if (!mCreate)
                {
                    m_allowInitToken = false;
                }
            }

            if(!m_tokenInfo.isTokenInitialized()){
                m_allowInitToken = true;
            }

        } catch (TokenException tex)
        {
            message = tex.getMessage();
            securityDeviceException = TokenUtil.newException(tex,
                    "init failed");
        }

        if (securityDeviceException != null)
        {
            log.error(message);
            throw securityDeviceException;
        }

        // ====================================================================
        // Get status of the security device
        // ====================================================================
        mPinStatus = getPinStatus();
        mNeedsPinDialog = 3;

        // ====================================================================
        // If RSA_PKCS_HASH is not supported for signing we must set our flag
        // ====================================================================
        MechanismInfo info = null;

        try {
            info = m_token.getMechanismInfo(MECHANISM_RSA_PKCS_HASH);
        } catch (Exception e1) {

            // Mechanism not supported

            log.debug("Cannot get MechanismInfo for " +
                    MECHANISM_RSA_PKCS_HASH.getName() + ": " +
                    e1.getMessage());
            
        }

        if (info != null && info.isSign()) {
            log.debug("Setting mNoSha1RsaPkcs = false;");
            mNoSha1RsaPkcs = false;
        } else {
            log.debug("... optional Mechanism " +
                    MECHANISM_RSA_PKCS_HASH.getName() +
                    " not supported.");
            log.debug("Setting mNoSha1RsaPkcs = true;");
            mNoSha1RsaPkcs = true;
        }

        return this.needsPinDialog();
    } // end init()

    /** *************************************************************bContainsForeignObject */
    /**
     *
     *
     * Checks if the Aladdin contains an object which is not from NORRIVIA.
     *
     * @param inToken the token to search
     *
     * @return true if a foreign object was found
     *
     * @exception InitializationErrorException
     *
     */
    private boolean bContainsForeignObject(Token inToken)
            throws InitializationErrorException
    {

        Session session      = null;
        boolean foreignObjectFound = false;

        // ====================================================================
        // Check if parameter is not set
        // ====================================================================
        if (inToken == null)
        {
            log.debug("Fehler in 'bContainsForeignObject()': Parameter " +
                    "'inToken = null'.");

            return false;
        }
        
        // ====================================================================
        // Open a session with read-only mode privileges
        // ====================================================================

        try {
            session  = inToken.openSession(true, false, null, null);

            //==========================================================
            // search for objects
            //==========================================================

            GenericTemplate search_template_obj
                    = new GenericTemplate();

            session.findObjectsInit(search_template_obj);

            int nbr_of_objects = 1;

            iaik.pkcs.pkcs11.objects.Object[] found_objects = session.findObjects(nbr_of_objects);

            int i = 0;
            while (found_objects.length > 0) {

                iaik.pkcs.pkcs11.objects.Object found_object = found_objects[0];
                i++;

                String objektdeskription = "";
                Long objectClass = found_object.getObjectClass().getLongValue();

                if (objectClass.longValue() == 4L) {
                    // object contains secret key

                    SecretKey sk = (SecretKey) found_object;

                    objektdeskription =
                            sk.getLabel().toString(true);

                } else if (objectClass.longValue() == 3L) {
                    // object is a private key

                    PrivateKey pk = (PrivateKey) found_object;

                    String s_label =
                            pk.getLabel().toString(true);
                    Name s_subject = new Name(pk.getSubject().getByteArrayValue());

                    objektdeskription = s_label + ", "
                            + s_subject.toString(true);

                } else if (objectClass.longValue() == 2L) {
                    // object is a public key

                    PublicKey pk = (PublicKey) found_object;

                    String s_label =
                            pk.getLabel().toString(true);
                    Name s_subject = new Name(pk.getSubject().getByteArrayValue());

                    objektdeskription = s_label + ", "
                            + s_subject.toString(true);

                } else if (objectClass.longValue() == 1L) {
                    // object is a certificate

                    if (found_object instanceof X509PublicKeyCertificate) {
                        X509PublicKeyCertificate x509cert
                                = (X509PublicKeyCertificate) found_object;

                        String s_label = x509cert.getLabel().toString(true);
                        String s_subject = new Name(x509cert.getSubject().getByteArrayValue()).toString(true);
                        String s_issuer = new Name(x509cert.getIssuer().getByteArrayValue()).toString(true);

                        objektdeskription = s_label + ", "
                                + s_subject + ", "
                                + s_issuer;

                    } // end if x509cert
                } else if (objectClass.longValue() == 0L) {
                    // object contains data
                    Data d = (Data) found_object;

                    String b_value =
                            d.getLabel().toString(true);
                    foreignObjectFound = true;
                    break;
                } else if (objectClass.longValue() == 5L) {
                    // object contains a hw feature
                    HardwareFeature hwf = (HardwareFeature) found_object;

                    String l_value =
                            hwf.toString();
                    foreignObjectFound = true;
                    break;
                } else if (objectClass.longValue() == 6L) {
                    // object contains a domain Parameter
                    DomainParameters dp = (DomainParameters) found_object;

                    String s_label =
                            dp.getLabel().toString(true);
                    foreignObjectFound = true;
                    break;
                } else if (objectClass.longValue() == 7L) {
                    // object contains a mechanism, it is not looked at
                    found_objects = session.findObjects(nbr_of_objects);
                    continue;
                } else if (objectClass.longValue() == 0x80000000L) {
                    // vendor-defined object, it is not looked at
                    found_objects = session.findObjects(nbr_of_objects);
                    continue;
                } else {
                    objektdeskription = "Unknown object found.";
                }

                if( objektdeskription.replace('\n', ' ').toUpperCase().indexOf(
                        STR_NORRIVIA.toUpperCase() )
                        == -1 )
                {
                    foreignObjectFound = true;
                    break;
                }

                found_objects = session.findObjects(nbr_of_objects);
            }

            session.findObjectsFinal();


        } catch (Exception ex)
        {
            log.error("Fehler in bContainsForeignObject(): " + ex.getMessage());

            String message = ex.getMessage();
            throw new InitializationErrorException(
                    "bContainsForeignObject(): searching foreign objects failed: " + message);
        } finally {
            if (session != null) {
                try {
                    session.closeSession();
                    session = null;
                } catch (Exception ex) {
                }
            }
        }
        // ============================================================
        // NORRIVIA-fremdes Objekt gefunden
        // ============================================================
        if ( foreignObjectFound )
        {
            log.info("NORRIVIA-fremdes Objekt gefunden.");
        }
        return foreignObjectFound;
    }

    /** *******************************************************bContainsNorriviaObject */
    /**
     *
     *
     * Checks if the Aladdin contains an NORRIVIA-object
     *
     * @param inToken the token to search
     *
     * @return true if an NORRIVIA object was found
     *
     * @exception InitializationErrorException
     *
     */
    private boolean bContainsNorriviaObject(Token inToken)
            throws InitializationErrorException
    {

        Session session      = null;
        boolean norriviaObjectFound = false;

        // ====================================================================
        // Check if parameter is not set
        // ====================================================================
        if (inToken == null)
        {
            log.debug("Fehler in 'bContainsNorriviaObject()': Parameter " +
                    "'inToken = null'.");

            return false;
        }

        // ====================================================================
        // Open a session with read-only mode privileges
        // ====================================================================

        try {
            session  = inToken.openSession(true, false, null, null);

            //==========================================================
            // search for objects
            //==========================================================

            GenericTemplate search_template_obj
                    = new GenericTemplate();

            session.findObjectsInit(search_template_obj);

            int nbr_of_objects = 1;

            iaik.pkcs.pkcs11.objects.Object[] found_objects
                    = session.findObjects(nbr_of_objects);

            int i = 0;
            while (found_objects.length > 0) {

                iaik.pkcs.pkcs11.objects.Object found_object = found_objects[0];
                i++;

                String objektdeskription = "";
                Long objectClass = found_object.getObjectClass().getLongValue();

                if (objectClass.longValue() == 4L) {
                    // object contains secret key

                    SecretKey sk = (SecretKey) found_object;

                    objektdeskription =
                            sk.getLabel().toString(true);

                } else if (objectClass.longValue() == 3L) {
                    // object is a private key

                    PrivateKey pk = (PrivateKey) found_object;

                    String s_label =
                            pk.getLabel().toString(true);
                    Name s_subject = new Name(pk.getSubject().getByteArrayValue());

                    objektdeskription = s_label + ", "
                            + s_subject.toString(true);

                } else if (objectClass.longValue() == 2L) {
                    // object is a public key

                    PublicKey pk = (PublicKey) found_object;

                    String s_label =
                            pk.getLabel().toString(true);
                    Name s_subject = new Name(pk.getSubject().getByteArrayValue());

                    objektdeskription = s_label + ", "
                            + s_subject.toString(true);

                } else if (objectClass.longValue() == 1L) {
                    // object is a certificate

                    if (found_object instanceof X509PublicKeyCertificate) {
                        X509PublicKeyCertificate x509cert
                                = (X509PublicKeyCertificate) found_object;

                        String s_label = x509cert.getLabel().toString(true);
                        String s_subject = new Name(x509cert.getSubject().getByteArrayValue()).toString(true);
                        String s_issuer = new Name(x509cert.getIssuer().getByteArrayValue()).toString(true);

                        objektdeskription = s_label + ", "
                                + s_subject + ", "
                                + s_issuer;

                    } // end if x509cert
                }

                if( objektdeskription.replace('\n', ' ').toUpperCase().indexOf(
                        STR_NORRIVIA.toUpperCase() )
                        != -1 )
                {
                    norriviaObjectFound = true;
                    break;
                }

                found_objects = session.findObjects(nbr_of_objects);
            }

            session.findObjectsFinal();

        } catch (Exception ex)
        {
            log.error("Fehler in bContainsNorriviaObject(): " + ex.getMessage());

            String message = ex.getMessage();
            throw new InitializationErrorException(
                    "bContainsNorriviaObject(): searching NORRIVIA objects failed: " + message);
        } finally {
            if (session != null) {
                try {
                    session.closeSession();
                    session = null;
                } catch (Exception ex) {
                }
            }
        }
        // ============================================================
        // NORRIVIA-Objekt gefunden
        // ============================================================
        if ( norriviaObjectFound )
        {
            log.info("NORRIVIA-Objekt gefunden.");
        }
        return norriviaObjectFound;
    }

    /** *******************************************************setCertificate */
    /**
     * Updates the sign or encryption certificate on the device and
     * removes existing certificates with the same ID from it.
     *
     * @param in_certs (new) encryption or sig. certificate
     * @param in_certKind kind of certificate (sign or encr)
     * @param in_pin pin
     *
     * @exception SecurityDeviceException
     *
     */
    @Override
    protected void setCertificate(X509Certificate[] in_certs,
            int in_certKind, String in_pin)
            throws SecurityDeviceException
    {

        // ====================================================================
        // Variables to control the error-handling
        // ====================================================================
        SecurityDeviceException securityDeviceException = null;
        String message     = null;

        char[] label;
        byte[] id;

        Session session    = null;

        log.info("+++setCertificate()");
        log.debug("Thread: " + Thread.currentThread());

        if (m_token == null)
        {
            throw new InitializationErrorException(
                    "update of certificate failed");
        }

        try {
            // ================================================================
            // Open a session with read/write mode privileges
            // ================================================================
            session = m_token.openSession(true, true, null, null);

            // ================================================================
            // Anmelden am Token
            // ================================================================
            session.login(true, in_pin.toCharArray());

        } catch (TokenException tex) {

            // ================================================================
            // Session-Handling bei anderen Errors
            // ================================================================
            if( ((PKCS11Exception)tex).getErrorCode() !=
                    PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN )
            {
                // ============================================================
                // Close session, because it's no more needed
                // ============================================================
                if (session != null) {
                    try {
                        session.closeSession();
                    } catch (TokenException ex) {
                    }
                    session = null;
                    message = "setCertificate : login failed: " + tex.getMessage();
                } else
                {
                    message = "setCertificate : open session failed: " + tex.getMessage();
                }

                securityDeviceException = TokenUtil.newException(tex,message);
            }
        }


        if (securityDeviceException == null)
        {
            try {

                // ============================================================
                // Main-LOOP to save certificates
                // ============================================================

                for (int i = 0; i < in_certs.length; i++) {
                    // ========================================================
                    // Which kind of certificate (sign, encr or other)
                    // ========================================================

                    switch (in_certKind + ((i == 0) ? 0 : 100)) {
                        case 0: // sign certificate
                            label = "NORRIVIA_SIGN".toCharArray();
                            id    = STR_NORRIVIA_KEY_ID_SIGN.getBytes();
                            break;
                        case 1: // encryption certificate
                            label = "NORRIVIA_ENCR".toCharArray();
                            id    = STR_NORRIVIA_KEY_ID_ENCR.getBytes();
                            break;
                        default:
                            // ID is the SHA-1 hash of the public key modulus
                            label = "".toCharArray();
                            byte[] modulus = ((RSAPublicKey)
                                    in_certs[i].getPublicKey()).getModulus().toByteArray();
                            id = MessageDigest.getInstance("SHA-1").digest(modulus);
                            break;
                    }


                    // ========================================================
                    // Encode serial number of the certificate
                    // ========================================================
                    INTEGER serialNumber = new INTEGER(in_certs[i].getSerialNumber());

                    ByteArrayOutputStream out
                            = new ByteArrayOutputStream();

                    DerCoder.encodeTo(serialNumber, out);

                    byte[] serialnumberCode = out.toByteArray();

                    // ========================================================
                    // Create X509PublicKeyCertificate-Objekt
                    // ========================================================
                    X509PublicKeyCertificate certificate
                            = new X509PublicKeyCertificate();

                    // Object of a certificate can be stored on the token
                    certificate.getToken().setBooleanValue(Boolean.TRUE);

                    // Object of a certificate is public (no private part inside)
                    certificate.getPrivate().setBooleanValue(Boolean.FALSE);

                    // For a proper readable Entry on the Smartcard "Certification"
                    // we have to store a Label to the certificate.
                    certificate.getLabel().setCharArrayValue(label);

                    // With the ID it's possible to identify the matching keys
                    certificate.getId().setByteArrayValue(id);

                    // Certificate Fields:
                    certificate.getSubject().setByteArrayValue(
                            ((Name) in_certs[i].
                            getSubjectDN()).getEncoded());
                    certificate.getIssuer().setByteArrayValue(
                            ((Name) in_certs[i].
                            getIssuerDN()).getEncoded());
                    certificate.getSerialNumber().setByteArrayValue(serialnumberCode);

                    // Inhalt des Zertifikats:
                    byte[] code = in_certs[i].getEncoded();

                    log.debug("certificate[" + i + "]:" +
                            new String(label) + " " + Util.toString(id) + " " + new String(id));

                    log.debug(Util.toString(code));

                    certificate.getValue().setByteArrayValue(code);

                    // ========================================================
                    //  Destroy existing certificates with the same ID
                    // ========================================================

                    // template for searching
                    X509PublicKeyCertificate del_template_x509_obj
                            = new X509PublicKeyCertificate();

                    // set id in this template
                    del_template_x509_obj.getId().setByteArrayValue(id);

                    // initialize searching for token-object
                    session.findObjectsInit(del_template_x509_obj);

                    // number of objects to search for
                    int nbr_of_objects = 1;

                    // search for object in token
                    iaik.pkcs.pkcs11.objects.Object[] del_objects
                            = session.findObjects(nbr_of_objects);

                    // loop for finding all objects
                    while (del_objects.length > 0) {

                        // ====================================================
                        // delete object
                        // ====================================================
                        session.destroyObject(del_objects[0]);

                        // search for next object
                        del_objects = session.findObjects(nbr_of_objects);
                    }

                    // finish search session
                    session.findObjectsFinal();

                    // ====================================================
                    // Save new certificate
                    // ====================================================
                    session.createObject(certificate);

                    // ========================================================
                    // Set the subject on the matching public and private key
                    // ========================================================
                    if (i == 0) {
                        // template for searching
                        iaik.pkcs.pkcs11.objects.RSAPublicKey search_template_pub
                                = new iaik.pkcs.pkcs11.objects.RSAPublicKey();

                        GenericTemplate template = new GenericTemplate();
                        ByteArrayAttribute subject = new ByteArrayAttribute(
                                Attribute.SUBJECT);
                        subject.setByteArrayValue(((Name) in_certs[i].getSubjectDN()).getEncoded());
                        template.addAttribute(subject);

                        // set id in this template
                        search_template_pub.getId().setByteArrayValue(id);

                        // initialize searching for token-object
                        session.findObjectsInit(search_template_pub);

                        // number of objects to search for
                        nbr_of_objects = 1;

                        // search for object in token
                        del_objects = session.findObjects(nbr_of_objects);

                        // loop for finding all objects
                        while (del_objects.length > 0) {

                            // ================================================
                            // set subject of the public key
                            // ================================================
                            session.setAttributeValues((iaik.pkcs.pkcs11.objects.RSAPublicKey) del_objects[0], template);

                            // search for next object
                            del_objects = session.findObjects(nbr_of_objects);
                        }

                        // finish search session
                        session.findObjectsFinal();

                        // template for searching
                        RSAPrivateKey search_template_pri = new RSAPrivateKey();

                        // set id in this template
                        search_template_pri.getId().setByteArrayValue(id);

                        // initialize searching for token-object
                        session.findObjectsInit(search_template_pri);

                        // number of objects to search for
                        nbr_of_objects = 1;

                        // search for object in token
                        del_objects = session.findObjects(nbr_of_objects);

                        // loop for finding all objects
                        while (del_objects.length > 0) {

                            // ================================================
                            // set subject of the private key
                            // ================================================
                            session.setAttributeValues((RSAPrivateKey) del_objects[0], template);

                            // search for next object
                            del_objects = session.findObjects(nbr_of_objects);
                        }

                        // finish search session
                        session.findObjectsFinal();
                    } // end if "i == 0"
                } // end outer for loop

            } catch (PKCS11Exception pkcs11Ex)
            {
                if( pkcs11Ex.getErrorCode() == 0x31 ){

                    // ================================================================
                    // Speicherfehler auf dem Token:
                    // Tokenobjekte löschen!!!
                    // ================================================================
                    deleteNorriviaObjects(in_pin);

                }
                message = "setCertificate: " + pkcs11Ex.getMessage();
                securityDeviceException = TokenUtil.newException(pkcs11Ex,message);
            }
            catch (TokenException tx) {
                message = tx.getMessage();
                securityDeviceException = TokenUtil.newException(tx,
                    "update of certificate failed");
            } catch (CertificateEncodingException cex)
            {
                message = cex.getMessage();
                securityDeviceException = new CryptoProviderException(
                        "certificate decoding failed: " + message);
            } catch (NoSuchAlgorithmException eex)
            {
                message = eex.getMessage();
                securityDeviceException = new CryptoProviderException(
                        "certificate ID generation failed: " + message);
            } catch (IOException ioex)
            {
                message = ioex.getMessage();
                securityDeviceException = new CryptoProviderException(
                        "certificate ID generation failed: " + message);
            } finally {
                if (session != null) {
                    try {
                        session.logout();
                        session.closeSession();
                        session = null;
                    } catch (TokenException tx) {
                    }
                }
            }
        }

        if (securityDeviceException != null)
        {
            log.error(message);
            throw securityDeviceException;
        }

        log.info("---setCertificate()");

    } // end setCertificate()

    /********************************************************* registerNorriviaMember2 */
    /**
     * Registers an NORRIVIA member. This means the following:
     * <UL>
     * <LI>if keys and certificates already exist: check the account ID
     * <LI>otherwise delete the NORRIVIA objects, create the keypairs and
     *     selfsigned certificates
     * <LI>create two certificate signing requests
     * <LI>sign these CSRs on the device
     * <LI>append a MAC over the requests
     * </UL>
     *
     * @param in_macKey property GENERATE_MAC
     * @param in_pin currently valid PIN
     * @param in_ou part of the common name of the requests
     * @param in_o part of the common name of the requests
     * @param in_accountId account ID
     *
     * @return byte[] all the needed TAN-Data in a byte-array
     *
     * @exception SecurityDeviceException
     *
     */
    @Override
    public byte[] registerNorriviaMember2(
            String in_macKey,
            String in_pin,
            String in_ou,
            String in_o,
            String in_accountId)
            throws SecurityDeviceException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // ====================================================================
        // Variables to control the error-handling
        // ====================================================================
        SecurityDeviceException securityDeviceException = null;
        String message     = null;

        // ====================================================================
        // generate Keys and selfsigned Certificate ?
        // ====================================================================
        boolean keysExist  = true;
        boolean certExists = true;

        if (!mCreate)
        {
            int i = 0;
            try {
                for (i = 0; i < 2; i++)
                {
                    java.security.PublicKey key = getPublicKey(i);
                    if (key == null)
                    {
                        break;
                    }
                }
            }
            catch (Exception tException) { } // stop searching on error
            if (i == 2)
            {
                keysExist = false;
            }

            try {
                for (i = 0; i < 2; i++)
                {
                    X509Certificate cert = getCertificate(i);
                    if (cert == null)
                    {
                        break;
                    }
                }
            }
            catch (Exception tException) { } // stop searching on error
            if (i == 2)
            {
                certExists = false;
            }
        } // END if (!mCreate) ...

        try {
            if (keysExist || certExists || mCreate )
            {
                // delete old content
                deleteNorriviaObjects(in_pin);

                // create keypair
                generateKeypair(in_pin);

                for (int i = 0; i < 2; i++)
                {
                    generateSelfsignedCertificate(in_accountId, in_pin, i);
                }
            } // END if (keysExist ...
            else
            {
                // check that user entered the correct account ID
                for (int i = 0; i < 2; i++)
                {
                    X509Certificate cert = getCertificate(i);
                    String issuer = cert.getIssuerDN().getName();
                    if (!issuer.equals("CN=" + in_accountId))
                    {
                        message = "Invalid account ID";
                        securityDeviceException = new InvalidDeviceException(message);
                    }
                }
            } // END else if (keysExist ...

            // create two requests
            for (int i = 0; i < 2; i++)
            {
                // create from:
                Name from = new Name();

                ASN1Object[] objs = new ASN1Object[1];
                // Public key to sign
                java.security.PublicKey pk = getPublicKey(i);

                // serialNumber von Name
                objs[0] = new BIT_STRING(in_accountId.getBytes());

                iaik.asn1.structures.Attribute serialnumber =
                        new iaik.asn1.structures.Attribute(ObjectID.uniqueIdentifier,
                        objs);

                String name;
                if (in_o == null || in_o.length() == 0)
                {
                    name = in_ou;
                }
                else
                {
                    if (in_ou == null || in_ou.length() == 0)
                    {
                        name = in_o;
                    }
                    else
                    {
                        name = in_o + "," + in_ou;
                    }
                }
                log.debug("name: " + '"' + name + '"');
                log.debug(Util.toString(name.getBytes("ISO8859_1")));
                from.addRDN(ObjectID.commonName, name);

                // KeyUsages for different certificate requests
                // digitalSignature         (0),
                // nonRepudiation           (1),
                // keyEncipherment          (2),
                // dataEncipherment         (3),
                // keyAgreement             (4),
                // keyCertSign              (5),
                int usages;
                if (i == 0)
                {
                    usages = 1; // digitalSignature
                }
                else
                {
                    if (i == 1)
                    {
                        usages = 4; // keyEncipherment
                    }
                    else
                    {
                        usages = 5; // digitalSignature and keyEncipherment
                    }
                }
                KeyUsage keyUsage = new KeyUsage(usages);

                ExtensionRequest extensions = new ExtensionRequest();
                extensions.addExtension(keyUsage);
                iaik.asn1.structures.Attribute extensionsAttribute =
                        new iaik.asn1.structures.Attribute(extensions);

                CertificateRequest req = new CertificateRequest(pk, from);
                req.addAttribute(serialnumber);
                req.addAttribute(extensionsAttribute);

                // DER encoded Certification  request information
                byte[] certReqInfoData = req.getCertificateRequestInfo();
                log.debug("tbs:");
                log.debug(Util.toString(certReqInfoData));

                // SHA1 hash of request
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                byte[] hs = sha1.digest(certReqInfoData);
                log.debug("hash:");
                log.debug(Util.toString(hs));

                byte[] data = sign(certReqInfoData, in_pin, i);
                log.debug("signature:");
                log.debug(Util.toString(data));
                req.setSignature(HardToken.SIG_ALGORITHM_ID, data);
                byte[] reqdata = req.toByteArray();
                bos.write(reqdata, 0, reqdata.length);

            } // END for (int i = 0; i < 2; i++)

            byte[] mac = GenericSecurityDevice.generateMac(bos.toByteArray(), in_macKey);
            bos.write(mac, 0, mac.length);

        } catch (GeneralSecurityException gsx)
        {
            message = "registerNorriviaMember2: " + gsx.getMessage();
            securityDeviceException = new CryptoProviderException(message, gsx);
        } catch (PKCSException pex)
        {
            message = "registerNorriviaMember2: " + pex.getMessage();
            securityDeviceException = new InvalidDeviceException(message, pex);
        } catch (CodingException cex)
        {
            message = "registerNorriviaMember2: " + cex.getMessage();
            securityDeviceException = new InvalidDeviceException(message, cex);
        } catch (UnsupportedEncodingException uex)
        {
            message = "registerNorriviaMember2: " + uex.getMessage();
            securityDeviceException = new InvalidDeviceException(message, uex);
        } catch (CryptoProviderException cex)
        {
            message = "registerNorriviaMember2: " + cex.getMessage();
            securityDeviceException = cex;
        } catch (SecurityDeviceException cex)
        {
            message = "registerNorriviaMember2: " + cex.getMessage();
            securityDeviceException = cex;
        }

        if (securityDeviceException != null)
        {
            log.error(message);
            throw securityDeviceException;
        }

        return bos.toByteArray();

    } // end registerNorriviaMember2()

    /** **********************************************************generateKeypair */
    /**
     * Generate a keypair for signing and encryption, log into the token and
     * store both keys there.
     *
     * @param pin the current pin
     *
     * @return resultCode always 0
     *
     * @exception SecurityDeviceException
     *
     */
    @Override
    protected long generateKeypair(String pin)
            throws SecurityDeviceException
    {
        long resultCode = 0;

        // ====================================================================
        // Variables to control the error-handling
        // ====================================================================
        SecurityDeviceException securityDeviceException = null;
        String message     = null;

        Session session    = null;

        log.info("generateKeypair()");
        log.debug("Thread: " + Thread.currentThread());

        if (m_token == null)
        {
            throw new InitializationErrorException(
                    "generateKeypair: token initialization failed");
        }

        try {

            // ================================================================
            // Determine the SO pin
            // ================================================================
            TokenInfo tokenInfo = m_token.getTokenInfo();
            String model = tokenInfo.getModel().trim();
            char[] soPin = null;
            if( debugFlag.endsWith("DBG") ) // only for debug releases
            {
                for (int i=0; i < CardWithSoPin.length; i++) {
                    if (model.compareTo(CardWithSoPin[i][0]) == 0) {
                        soPin = CardWithSoPin[i][1].toCharArray();
                        mNoSha1RsaPkcs = true;
                    }
                }
            }
            if( soPin == null )
            {
                byte[] randomBytes = new byte[(int) tokenInfo.getMaxPinLen()];
                SecureRandom rand = new SecureRandom();
                rand.nextBytes(randomBytes);
                // one printable ASCII character ('!' to '~') per random byte
                soPin = new char[randomBytes.length];
                for (int i = 0; i < randomBytes.length; i++) soPin[i] = (char)('!' + (randomBytes[i] & 0xff) % 94);
            }

            // ================================================================
            // For an Aladdin device with a new stick, we have to initialize
            // the token
            // ================================================================

            if( m_allowInitToken )
            {
                m_token.initToken(soPin, STR_NORRIVIA_LABEL);
               
                session  = m_token.openSession(true, true, null, null);
                session.login(false, soPin);
                session.initPIN(pin.toCharArray());

                session.closeSession();
                session = null;

            }

            // ================================================================
            // Check if supported mechanism RSA_PKCS available
            // ================================================================
            Mechanism[] mechanisms = m_token.getMechanismList();

            MechanismInfo mechInfoRsaPkcs = null;
            for (int i = 0; i < mechanisms.length; i++)
            {
                if (mechanisms[i].
                        getMechanismCode() >= Mechanism.VENDOR_DEFINED.getMechanismCode())
                {
                    log.debug("CKM_VENDOR_DEFINED");
                } else
                {
                    log.debug(mechanisms[i].getName());
                }

                if (mechanisms[i].getMechanismCode() ==
                        HardToken.MECHANISM_RSA_PKCS_NOHASH.getMechanismCode())
                {
                    // Der zu einem RSA_PKCS-Mechanismus zugehörige
                    // MechanismInfo wird geladen
                    mechInfoRsaPkcs = m_token.getMechanismInfo(mechanisms[i]);
                }

            } // END for (int i = 0; i < mechanisms.length; i++)

            if (mechInfoRsaPkcs == null)
            {
                message = "No mechanism RSA_PKCS";
                securityDeviceException = new CryptoProviderException(message);
            }
            else
            {
                // ============================================================
                // login to the token
                // ============================================================
                session = m_token.openSession(true, true, null, null);
                session.login(true, pin.toCharArray());

                // ============================================================
                // create sign and encryption keypair in for loop
                // ============================================================

                for (int i = 0; i < 2; i++)
                {
                    MechanismInfo mechInfo = null;

                    if (securityDeviceException == null)
                    {
                        switch (i) {
                            case 0:  // Sign
                                if (mechInfoRsaPkcs != null &&
                                        mechInfoRsaPkcs.isSign())
                                {
                                    mechInfo = mechInfoRsaPkcs;
                                } else
                                {
                                    message = "No signing mechanism RSA_PKCS";
                                    securityDeviceException = new CryptoProviderException(message);
                                }
                                break;
                            case 1:  // Encrypt
                                if (mechInfoRsaPkcs != null &&
                                        mechInfoRsaPkcs.isEncrypt())
                                {
                                    mechInfo = mechInfoRsaPkcs;

                                } else
                                {
                                    message = "No encryption mechanism RSA_PKCS";
                                    securityDeviceException = new CryptoProviderException(message);
                                }
                                break;
                            default:
                        }

                        if (securityDeviceException == null)
                        {
                            // Generate a templates for keys
                            iaik.pkcs.pkcs11.objects.RSAPublicKey publicKeyTemplate =
                                    new iaik.pkcs.pkcs11.objects.RSAPublicKey();
                            RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
                            setTemplate(i, mechInfo,
                                    privateKeyTemplate,
                                    publicKeyTemplate);

                            // Generate the keypair
                            session.generateKeyPair(
                                    Mechanism.RSA_PKCS_KEY_PAIR_GEN, publicKeyTemplate,
                                    privateKeyTemplate);
                        }
                    } // END if (securityDeviceException == null)
                } // for (int i = 0; i < 2; ++i)
            }

            // ================================================================
            // Catch errors (especially of propagated by sub-routine) and log
            // error-message to trace-File
            // ================================================================
        } catch (PKCS11Exception pkcs11Ex)
        {
            // wir mussen fuer den Fall eines Fehlers alle 
            // vorhandenen Objekte und Keys loeschen
 
            deleteNorriviaObjects( pin );
    
            message = "generateKeypair: " + pkcs11Ex.getMessage();
            securityDeviceException
                    = TokenUtil.newException(pkcs11Ex,message);
        } catch (TokenException tex)
        {
            // wir mussen fuer den Fall eines Fehlers alle 
            // vorhandenen Objekte und Keys loeschen
               deleteNorriviaObjects( pin );
    
            message = "generateKeypair: " + tex.getMessage();
            securityDeviceException
                    =  TokenUtil.newException(tex,message);
        } finally {
            if (session != null) {
                try {
                    try {
                        session.logout();
                    } catch (TokenException tex) {
                    }
                    session.closeSession();
                    session = null;
                } catch (TokenException tex) {
                }
            }
        }

        if (securityDeviceException != null)
        {
            log.error(message);
            throw securityDeviceException;
        }

        return resultCode;

    } // end generateKeypair
} // end AladdinStick

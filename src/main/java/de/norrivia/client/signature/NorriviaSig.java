/*
 * Signs or authenticates a Norrivia XML document with a security device opened through
 * SecurityDeviceFactory, either a soft certificate file or a hard token driven by a driver
 * library, and rebuilds the result document around the transfer header. The work runs in steps
 * that each read fields set by earlier ones: initHeaders or initTHeaderOnly parses the headers,
 * setHardTokenIniValues or setSoftTokenIniValues picks the device, and initToken opens it. Then
 * prepareXmlForSig or prepareXmlForAuth builds xmlToSign, sign fills signedXML, and
 * handleSignedXmlAfterSig or handleSignedXmlAfterAuth builds the final document that
 * getReadySignedAndBuiltXML returns. Failures become NorriviaException codes kept by the
 * per-instance COALASigExceptionHandler. That return code is later copied into the transfer header
 * or the config file's status entry, and releaseToken frees the device.
 */
package de.norrivia.client.signature;

import de.norrivia.basis.util.coding.CodingDef;
import de.norrivia.client.NorriviaCOALA;
import de.norrivia.client.shared.BuildInfo;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.SecurityDeviceFactory;
import de.norrivia.client.shared.TokenParamSpec;
import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.NoSlotException;
import de.norrivia.client.shared.exceptions.NoSuchSecurityDeviceException;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinInvalidException;
import de.norrivia.client.shared.exceptions.PinLenRangeException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.PinNotInitializedException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.data.FileAccess;
import de.norrivia.util.intern.COALASigExceptionHandler;
import de.norrivia.util.intern.Norrivia_XMLStruktur;
import de.norrivia.util.logging.CoalaLogManager;
import de.norrivia.util.logging.CoalaLogger;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_NHeader;
import de.norrivia.util.xml.Norrivia_ReturnCode;
import de.norrivia.util.xml.Norrivia_THeader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;

/**
 * Per-document and per-device state lives in instance fields that the next initHeaders call
 * overwrites, with one exception: originalPreNorriviaXml keeps its earlier value when the new
 * input has nothing before the Norrivia tag. Only the class logger and the cached Class objects
 * are static and shared by all instances.
 */
public class NorriviaSig {
    
    /**
     * START_DATENTEIL and END_DATENTEIL are wrapped by plain string concatenation around the
     * extracted Nutzdatenblock. DATENTEIL_TAG_NAME is the bare element name that
     * NorriviaXMLWorker.tag2tag uses to cut the DatenTeil out of a document.
     */
    private static final String END_DATENTEIL = "</DatenTeil>";
    
    private static final String START_DATENTEIL = "<DatenTeil>";
    
    private static final String DATENTEIL_TAG_NAME = "DatenTeil";
    
    public static final String ELSTERSOFTTOKEN = "ELSTERSOFTTOKEN";

    public static final String ELSTERHARDTOKEN = "ELSTERHARDTOKEN";

    public static final String EXTERNHARDTOKEN = "EXTERNHARDTOKEN";
    
    public static final String EXTERNMOBILTOKEN = "EXTERNMOBILTOKEN";
    
    public static final String FILESEP = System.getProperty("file.separator");

    /**
     * Error codes are built as this prefix, then a three-digit FCODE per method, then a
     * three-digit number. For example, setHardTokenIniValues uses "10" + "003" + "001", which
     * gives "10003001". Codes starting with "01", such as "01008001", are written out literally
     * and do not use the prefix.
     */
    public  static final String CLASS_EXCEPTION_PREFIX = "10";
    
    /** Pfad zur Konfigurations-Datei */
    public static String CONFIGDATEI_PATH = System.getProperty("user.home") + FILESEP + "coala.config";
    
    /**
     * Used as the element name for tag2tag in both post-processing methods, and in
     * handleSignedXmlAfterAuth also as a plain substring test on the signed text.
     */
    public static final String NUTZDATENBLOCK = "Nutzdatenblock";
    
    /**
     * Both DLL texts feed the NorriviaException built in initToken's LinkageError branch. The
     * stack text is also appended to the log line of the final Throwable branch.
     */
    private static final String FEHLENDE_DLL_STACKTXT = " fehlende pkcs11wrapper.dll: ";
    
    private static final String FEHLENDE_DLL_KLARTEXT = " Treiber dll für Signaturkarte nicht gefunden";
    
    /** Instanz der SecurityDevice-Klasse*/
    private SecurityDevice securityDevice = null;

    /** Welche der Unterklassen von SecurityDevice soll genutzt werden*/
    private int signDeviceId = -1;

    /** Pfad zur Zertifikatsdatei (Softzertifikat) */
    private String certPath = "";

    /** DLL-Name des Java/PKCS#11-Treibers */
    private String libraryname = "";

    /** Das XML, das signiert werden soll */
    private String xmlToSign = null;

    // Original-XML, wie es übergeben wurde
    private String xmlOriginal = null;

    /** Nutzdatenheader aus dem Original-XML */
    private Norrivia_NHeader nutzdatenHeader = null;

    /** Behandelt die Fehler innerhalb der Signatur-Routinen*/
    private COALASigExceptionHandler exHandler = null;

    /** Transferheader des XML, wird nach der Signatur nachbereitet*/
    private Norrivia_THeader tHeader = null;

    /** Wird in signDatenteil/signNutzdaten gesetzt und kann danach nur noch angefordert werden*/
    private String signedXML = null;

    /** Wird gesetzt wenn im SecurityDevice-Init erkannt wird, dass eine PIN erwartet wird*/
    private int needsPin;

    // wird aus NorriviaCOALA.m_DEBUG_ON übernommen
    private boolean DEBUG_ON = false;
    
    // fertig signiertes und aufgebautes Norrivia-XML
    private String readySignedAndBuiltXML = null;  
    
    /** Klassen-Logger, gesetzt von der initClassLogger-Methode */
    private static CoalaLogger classLogger = null;

    /**
     * Stays "" unless the input has text before "<Norrivia xmlns=". It is prepended to every rebuilt
     * result.
     */
    private String originalPreNorriviaXml = "";


    /** auth-Wert für die Signatur der Nutzdaten*/
    public static final boolean SIGN_NUTZDATEN = false;

    /** auth-Wert für die Authentifizierung des Datenteils */
    public static final boolean AUTH_DATENTEIL = true;

    /* Subtyp der SecurityDevice*/
    private int deviceSubType;
    
    
    // Zwischengespeicherte Class-Objekte
    static Class coalaLoggerClass;
    /**
     * These caches are filled lazily by initClassLogger and are package-visible statics. A second
     * call reuses the stored Class instead of calling Class.forName again.
     */
    static Class norriviaSigClass;
    static Class class2Cache;

    
    /**
     * Initialisiert den Klassen-Logger.
     */
    private static void initClassLogger() {
        // Creates classLogger only once. Every later call, and so every later construction, skips
        // the whole block while the static field is non-null.
        try {
            if (classLogger == null) {
                CoalaLogManager logManager = CoalaLogManager.getLogManager();
                Class loggerClass = coalaLoggerClass;
                if (loggerClass == null) {
                    try {
                        loggerClass = Class.forName("de.norrivia.util.logging.CoalaLogger");
                    } catch (ClassNotFoundException e) {
                        // The checked ClassNotFoundException is turned into NoClassDefFoundError,
                        // an Error. It therefore passes the RuntimeException catch below unlogged
                        // and escapes to the constructor's caller.
                        throw new NoClassDefFoundError(e.getMessage());
                    }    
                    coalaLoggerClass = loggerClass;
                }
                String name = loggerClass.getName();
                Class sigClass = norriviaSigClass;
                if (sigClass == null) {
                    try {
                        sigClass = Class.forName("de.norrivia.client.signature.NorriviaSig");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }    
                    norriviaSigClass = sigClass;
                }
                // The logger is requested with the CoalaLogger class name and this class's name.
                // The two Class objects are needed only for these names.
                classLogger = (CoalaLogger) logManager.getClassLogger(name, sigClass.getName());
            }
        } catch (RuntimeException e) {            
            // A RuntimeException here is printed and rethrown, so the constructor fails and no
            // instance exists with a null classLogger.
            System.out.println("Fatal Error: could not get CoalaLogger, NullPointerExceptions will follow. Check Logger.properties and coala.config");
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Package-private constructor. initClassLogger must run first because every method, including
     * this one, calls classLogger.clone(), which would throw NullPointerException on a null
     * logger.
     */
    NorriviaSig() {
        NorriviaSig.initClassLogger();
        // DEBUG_ON is copied once, at construction. Later changes to NorriviaCOALA.m_DEBUG_ON do not
        // affect it, whereas the reflection block in initToken reads the static flag directly.
        this.DEBUG_ON = NorriviaCOALA.m_DEBUG_ON;
        
        String SFUNC = "NorriviaSig( Konstruktor )";
        // Every method repeats this pattern: clone the static logger, then tag the clone with the
        // method name through setFunctionToBeLogged, so log lines name the calling function.
        CoalaLogger logger = (CoalaLogger)classLogger.clone();

        logger.setFunctionToBeLogged( SFUNC );

        if (DEBUG_ON) {
            logger.enteringFinest();
        }

        // One handler per instance. It keeps the last exception and the return code that
        // getReturnCode, setStatusEintrag and returnCodeToTHeaderAfterSigOrEx read later.
        this.exHandler  = new COALASigExceptionHandler();

        if (DEBUG_ON) {
            logger.exitingFinest();
        }
    }

    /**
     * Reads the device's encryption certificate with the PIN and returns it Base64-encoded.
     * securityDevice is set only by initToken; before that the call throws NullPointerException,
     * which the SecurityDeviceException catch does not handle. The log name is "initHeaders", so
     * entries from this method show under that name.
     */
    String getEncrCert( String pin) throws NorriviaException {

        String SFUNC = "initHeaders";
        CoalaLogger logger = (CoalaLogger)classLogger.clone();

        String keyCertBase64 = ""; 

        try {
            logger.setFunctionToBeLogged( SFUNC );

            if (DEBUG_ON) {
                logger.entering();
            }

            byte[] cert = this.securityDevice.getEncrCert( pin );
            // Base64 output contains only ASCII characters, so building the String with the
            // platform default charset gives the same text on any platform.
            keyCertBase64 = new String( CodingDef.encodeB64( cert ));

            if (DEBUG_ON) {
                logger.finest( "cert = " );
            }

            // The return code is cleared only after the certificate was read. A device failure
            // skips this line and surfaces as code 02012001.
            exHandler.resetNorriviaReturnCode();

            if (DEBUG_ON) {
                logger.exiting();
            }
        } catch (SecurityDeviceException e) {
            logger.severe( "initHeaders02012001: Fehler beim Zugriff auf Ihr Verschluesselungszertifikat" );
            logger.severe(e.getMessage());
            throw new NorriviaException( "initHeadersFehler beim Zugriff auf Ihr Verschluesselungszertifikat", "02012001", e.getMessage() );
        }

        return keyCertBase64;
    }

    /**
     * Passes the ciphertext and PIN to the device and returns its result; the empty initial array
     * is only replaced, never returned on failure. Unlike getEncrCert, this method does not reset
     * the return code on success.
     */
    byte[] decrypt( byte[] verschl, String pin) throws NorriviaException{

        String SFUNC = "decrypt";
        CoalaLogger logger = (CoalaLogger)classLogger.clone();

        logger.setFunctionToBeLogged( SFUNC );

        if (DEBUG_ON) {
            logger.entering();
        }          

        byte[] decrypted = new byte[0];

        try {
            decrypted = this.securityDevice.decrypt( verschl, pin);
        } catch (SecurityDeviceException e) {
            logger.severe( "decrypt01011004: Fehler beim Zugriff auf Ihr Verschluesselungszertifikat" );
            logger.severe(e.getMessage());
            throw new NorriviaException( "decryptFehler beim Zugriff auf Ihr Verschluesselungszertifikat", "01011004", e.getMessage() );
        }

        if (DEBUG_ON) {
            logger.exiting();
        }          

        return decrypted;
    }

    /**
     * Stores the raw input and parses both the transfer header and the Nutzdatenheader from the
     * whole string. Every later step, such as prepareXmlForSig or checkVorgangTag, reads these
     * fields, so this method must run before them.
     */
    void initHeaders( String xmlString ) throws NorriviaException {
        String SFUNC = "initHeaders";
        CoalaLogger logger = (CoalaLogger)classLogger.clone();

        try {
            logger.setFunctionToBeLogged( SFUNC );

            if (DEBUG_ON) {
                logger.entering();
            }

            this.xmlOriginal = xmlString;
            
            // merken, ob der Anwender vor der <Norrivia>-Tag Whitespace, Kommentar, Processing-Instruction, XML-Version... geschickt hat
            int preOriginalPreNorriviaXmlIndex = xmlString.indexOf("<Norrivia xmlns=");
            // The test is greater than zero, not >= 0. When the input starts with the tag or lacks
            // it (-1), originalPreNorriviaXml keeps its earlier value, which is "" on a fresh
            // instance. Only the exact text "<Norrivia xmlns=" is found.
            if (preOriginalPreNorriviaXmlIndex > 0) {
                originalPreNorriviaXml = xmlString.substring(0, preOriginalPreNorriviaXmlIndex);
            }

            if (DEBUG_ON) {
                logger.finest( "xml = " + xmlString );
            }

            this.tHeader = new Norrivia_THeader( xmlString );

            // Leeren ReturnCode setzen, wird für eine mögliche Rückgabe an den Client benötigt
            this.tHeader.setRc( new Norrivia_ReturnCode() );

            this.nutzdatenHeader = new Norrivia_NHeader( xmlString );

            // bei einem send-Sig muss das Sig-Tag im Nutzdatenheader vorhanden sein
            if (tHeader.getVorgang().startsWith( "send-Sig" )) {
                nutzdatenHeader.setSigUser( "<Sig/>" );
            }

            this.exHandler.resetNorriviaReturnCode();

            if (DEBUG_ON) {
                logger.exiting();
            }
        } catch (NorriviaException ex) {
            if (DEBUG_ON){
                ex.printStackTrace();
            }

            exHandler.setLastException( ex );

            this.exHandler.logError( logger, "Error" + ex.getFehlerNr(), ex );
            exHandler.handleAndRethrowException(
                    ex, 
                    COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), "initHeaders( String)" ), 
                    null, 
                    null, 
                    null);
        } catch (Exception ex) {
            if (DEBUG_ON){
                ex.printStackTrace();
            }

            exHandler.setLastException( ex );
            this.exHandler.logError( logger, "Unerwarteter Fehler", ex );
            exHandler.handleAndRethrowException(
                    ex, 
                    COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), "initHeaders( String)" ), 
                    "01008001", 
                    "Unerwarteter Fehler", 
                    "Unerwarteter Fehler" );
        }


    }

    /**
     * Parst nur den THeader, ohne Nutzdatenheader.
     * 
     * @param xmlString
     * @throws NorriviaException
     */
    void initTHeaderOnly(String xmlString) throws NorriviaException {
        // Same steps as initHeaders, but no Nutzdatenheader is parsed, and nutzdatenHeader keeps
        // whatever it held before. The Sig placeholder goes into the transfer header on a
        // "send-Auth…" Vorgang. This matches prepareXmlForAuth, which does not read
        // nutzdatenHeader.
        String SFUNC = "initHeaders";
        CoalaLogger logger = (CoalaLogger)classLogger.clone();

        try {
            logger.setFunctionToBeLogged( SFUNC );

            if (DEBUG_ON) {
                logger.entering();
            }

            this.xmlOriginal = xmlString;
            
            // merken, ob der Anwender vor der <Norrivia>-Tag Whitespace, Kommentar, Processing-Instruction, XML-Version... geschickt hat
            int preOriginalPreNorriviaXmlIndex = xmlString.indexOf("<Norrivia xmlns=");
            if (preOriginalPreNorriviaXmlIndex > 0) {
                originalPreNorriviaXml = xmlString.substring(0, preOriginalPreNorriviaXmlIndex);
            }

            if (DEBUG_ON) {
                logger.finest( "xml = " + xmlString );
            }

            this.tHeader = new Norrivia_THeader( xmlString );

            // Leeren ReturnCode setzen, wird für eine mögliche Rückgabe an den Client benötigt
            this.tHeader.setRc( new Norrivia_ReturnCode() );


            // bei einem send-Auth muss das Sig-Tag im THeader vorhanden sein
            if (tHeader.getVorgang().startsWith( "send-Auth" )) {
                tHeader.setSigUser( "<Sig/>" );
            }

            this.exHandler.resetNorriviaReturnCode();

            if (DEBUG_ON) {
                logger.exiting();
            }
        } catch (NorriviaException ex) {
            if (DEBUG_ON){
                ex.printStackTrace();
            }

            exHandler.setLastException( ex );

            this.exHandler.logError( logger, "Error" + ex.getFehlerNr(), ex );
            exHandler.handleAndRethrowException(
                    ex, 
                    COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), "initHeaders( String)" ), 
                    null, 
                    null, 
                    null);
        } catch (Exception ex) {
            if (DEBUG_ON){
                ex.printStackTrace();
            }

            exHandler.setLastException( ex );
            this.exHandler.logError( logger, "Unerwarteter Fehler", ex );
            exHandler.handleAndRethrowException(
                    ex, 
                    COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), "initHeaders( String)" ), 
                    "01008001", 
                    "Unerwarteter Fehler", 
                    "Unerwarteter Fehler" );
        }
    }

    /**
     * Stores the device id and subtype before validation, so a rejected id still leaves
     * signDeviceId set. In that case libraryname keeps its earlier value, and membersInitialized
     * can still be true if a library or path was set before. Validation is delegated to
     * TokenIdValidator, and the error code is 10003001.
     */
    void setHardTokenIniValues( int securityDeviceIdentifier, int deviceSubType, String library ) throws NorriviaException {

        String SFUNC = "setHardTokenIniValues( int securityDeviceIdentifier, String library )";

        String FCODE = "003";

        CoalaLogger logger = (CoalaLogger)classLogger.clone();
        logger.setFunctionToBeLogged( SFUNC );

        if (DEBUG_ON) {
            logger.enteringFinest();
        }
        this.signDeviceId = securityDeviceIdentifier;
        this.deviceSubType = deviceSubType;

        TokenIdValidator validator = new TokenIdValidator(securityDeviceIdentifier);

        if ( !validator.isHardOrExternTokenId() ) {
            String stackTxt = "Fehlerhafte ID für HardToken, muss 1, 2, oder 3 sein!";  
            NorriviaException ex =  new NorriviaException(stackTxt , CLASS_EXCEPTION_PREFIX + FCODE + "001", stackTxt);
            exHandler.logError( logger, "Error" + CLASS_EXCEPTION_PREFIX + FCODE + "001" + ": " + stackTxt, ex );
            exHandler.handleAndRethrowException(ex, 
                    COALASigExceptionHandler.constructClassInfos( this.getClass().getName(),  SFUNC ) , 
                    null, 
                    null, 
                    null);
        } 

        if (DEBUG_ON) {
            logger.exitingFinest();
        }
        // libraryname is assigned only after the id check and the exit logging have run. It is the
        // value initToken later puts into the TokenParamSpec for any non-soft device.
        this.libraryname = library;
    }

    /**
     * Fixes the device id to SecurityDeviceFactory.ELSTERSOFTTOKEN whatever the caller wants, then
     * checks that the path exists before storing it. If the check fails the code is 10008001, and
     * certPath keeps its earlier value.
     */
    void setSoftTokenIniValues(String path, int deviceSubType) throws NorriviaException {

        String SFUNC = "setSoftTokenIniValues( String path )";
        String FCODE = "008";
        CoalaLogger logger = (CoalaLogger)classLogger.clone();

        logger.setFunctionToBeLogged( SFUNC );    

        if (DEBUG_ON) {
            logger.enteringFinest();
        }

        this.signDeviceId = SecurityDeviceFactory.ELSTERSOFTTOKEN;       
        this.deviceSubType = deviceSubType;

        // File(String) throws NullPointerException for a null path, which is not caught here.
        // File.exists is true for a directory as well as for a file.
        File checkPath = new File( path );

        if ( !checkPath.exists() ) {
            String stackTxt = "Pfad zum Token: \"" + path + "\" exisiert nicht";
            String errTxt = "Pfad zum Token existiert nicht";
            
            NorriviaException ex =  new NorriviaException(stackTxt , CLASS_EXCEPTION_PREFIX + FCODE + "001", errTxt);
            exHandler.logError( logger, "Error" + CLASS_EXCEPTION_PREFIX + FCODE + "001" + ": " + stackTxt, ex );
            exHandler.handleAndRethrowException(ex, 
                    COALASigExceptionHandler.constructClassInfos( this.getClass().getName(),  SFUNC ) , 
                    null, 
                    null, 
                    null);
        } 

        if (DEBUG_ON) {
            logger.exitingFinest();
        }
        this.certPath = path;
    }

    /**
     * Checks membersInitialized first (code 10001003), then opens the device through the factory
     * by reflection. It then initializes the device with a TokenParamSpec and stores the returned
     * value in needsPin. Each failure class is mapped to its own 10001xxx code, and unexpected
     * ones to 01008001.
     */
    void initToken() throws NorriviaException {

        String SFUNC = "initToken";
        String FCODE = "001";
        CoalaLogger logger = (CoalaLogger)classLogger.clone();

        logger.setFunctionToBeLogged( SFUNC );

        if (DEBUG_ON) {
            logger.entering();
        }

        TokenParamSpec spec = null;

        if( this.membersInitialized() == false) {
            String stackTxt = "Fehlerhafte Initialisierung. Fehlender oder falscher Aufruf der Initialisierungs-Methode: \" initToken( int DeviceTyp, String Pfad zum Soft-Zertifikat oder dll )\"";
            String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "003";
            NorriviaException ex =  new NorriviaException(stackTxt, errorCode, "Fehlerhafte Initialisierung der Software. Wenden Sie sich an Ihren Softwarehersteller.");

            exHandler.logError( logger, "Error " + errorCode, ex );
            exHandler.handleAndRethrowException(ex, 
                    this.getClass().getName() + ", " + SFUNC, 
                    null, 
                    null, 
                    null);

        }

        try {
            if (DEBUG_ON) {
                logger.finest( "SecurityProviderWorkaround" );
            }

            if (DEBUG_ON) {
                logger.finest( "try to open SecurityDevice...");
            }
            // Je nach Version ist openSecurityDevice(int) oder openSecurityDevice(int, int) vorhanden,
            // daher werden die Methoden per Reflection aufgerufen
            SecurityDeviceFactory sdf = new SecurityDeviceFactory();
            Class sdfClass = sdf.getClass();
            // merker becomes true only when the one-argument openSecurityDevice was found and
            // returned without throwing. It decides whether the two-argument form is tried.
            boolean merker = false;
            
            try {
                // Class.getMethod finds public methods only, including inherited ones. A
                // non-public openSecurityDevice(int) counts as missing and leads to the second
                // attempt.
                Method m = sdfClass.getMethod("openSecurityDevice", new Class[] {Integer.TYPE } );
                if (NorriviaCOALA.m_DEBUG_ON) {
                    logger.finest("initToken: Methode openSecurityDevice(int) gefunden");
                }
                // An Integer[] is itself an Object[], so Method.invoke takes it as the argument
                // list and unboxes each element to the int parameter.
                Integer[] arg = new Integer[] { new Integer(signDeviceId) };
                this.securityDevice = (SecurityDevice)m.invoke( sdf, arg);
                if (NorriviaCOALA.m_DEBUG_ON) {
                    logger.finest("initToken: Methode openSecurityDevice(int) erfolgreich aufgerufen");
                }
                
                merker = true;
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
                if (NorriviaCOALA.m_DEBUG_ON) {
                    logger.severe("initToken: Methode openSecurityDevice(int) konnte nicht aufgerufen werden; " + e.getMessage() );
                    throw e;
                }
            } catch (IllegalAccessException e) {
                if (NorriviaCOALA.m_DEBUG_ON) {
                    logger.severe("initToken: Methode openSecurityDevice(int) konnte nicht aufgerufen werden; " + e.getMessage() );
                    throw e;
                }
            } catch (InvocationTargetException e) {
                if (NorriviaCOALA.m_DEBUG_ON) {
                    logger.severe("initToken: Methode openSecurityDevice(int) konnte nicht aufgerufen werden; " + e.getMessage() );
                    throw e;
                }
            }
                
            // Reached when openSecurityDevice(int) was missing or its call failed without being
            // rethrown. A failure of this attempt is rethrown, that of the device itself unwrapped.
            if (!merker) {
                try {
                    Method m = sdfClass.getMethod("openSecurityDevice", new Class[] {Integer.TYPE, Integer.TYPE } );
                    if (NorriviaCOALA.m_DEBUG_ON) {
                        logger.finest("initToken: Methode openSecurityDevice(int,int) gefunden");
                    }
                    Integer[] arg = new Integer[] { new Integer(signDeviceId), new Integer(deviceSubType) };
                    this.securityDevice = (SecurityDevice)m.invoke( sdf, arg);
                    if (NorriviaCOALA.m_DEBUG_ON) {
                        logger.finest("initToken: Methode openSecurityDevice(int,int) erfolgreich aufgerufen");
                    }
                } catch (SecurityException e) {
                    if (NorriviaCOALA.m_DEBUG_ON) {
                        logger.severe("initToken: Methode openSecurityDevice(int,int) konnte nicht gefunden werden; " + e.getMessage() );
                    }
                    throw e;
                } catch (NoSuchMethodException e) {
                    if (NorriviaCOALA.m_DEBUG_ON) {
                        logger.severe("initToken: Methode openSecurityDevice(int,int) konnte nicht gefunden werden; " + e.getMessage() );
                    }
                    throw e;
                } catch (IllegalArgumentException e) {
                    if (NorriviaCOALA.m_DEBUG_ON) {
                        logger.severe("initToken: Methode openSecurityDevice(int,int) konnte nicht aufgerufen werden; " + e.getMessage() );
                    }
                    throw e;
                } catch (IllegalAccessException e) {
                    if (NorriviaCOALA.m_DEBUG_ON) {
                        logger.severe("initToken: Methode openSecurityDevice(int,int) konnte nicht aufgerufen werden; " + e.getMessage() );
                    }
                    throw e;
                } catch (InvocationTargetException e) {
                    if (NorriviaCOALA.m_DEBUG_ON) {
                        logger.severe("initToken: Methode openSecurityDevice(int,int) konnte nicht aufgerufen werden; " + e.getMessage() );
                    }
                    // the device's own error, as the catches below expect it
                    throw e.getTargetException();
                }                
            }

            if (DEBUG_ON) {
                logger.info( "SecurityDevice opened..." );
            }

            // The soft token gets the certificate path from setSoftTokenIniValues. Every other id,
            // including the hard and external token ids, gets the driver library name.
            if (this.signDeviceId == SecurityDeviceFactory.ELSTERSOFTTOKEN) {
                spec = new TokenParamSpec( this.certPath );
            } else {
                spec = new TokenParamSpec( this.libraryname );
            }

            // The device decides this value; it is stored unchanged and exposed through
            // needsPin(). If initialization fails, the field keeps its previous value, 0 on a
            // fresh instance.
            needsPin = securityDevice.init( spec );

            if (DEBUG_ON) {
                logger.finest( "SecurityDevice needsPin = " + needsPin);
            }
        } catch (IOException e) {
            // Any IOException from opening or initializing becomes 10001001 with a driver-DLL
            // message. The message names libraryname, which is the empty string for a soft token
            // that was never given a library.
            String msg = "Falsche Treiber-dll \"" + this.libraryname + "\" angegeben";
            String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "001";
            NorriviaException ex =  new NorriviaException("Ex-Message: " + e.getMessage() + msg, 
                    errorCode, "Falsche Treiber-Dll angegeben");

            if (DEBUG_ON) {
                e.printStackTrace();
            }

            ex.initCause( e );

            exHandler.logError( logger, "Error: " + errorCode + ", " + msg, e );

            exHandler.handleAndRethrowException(ex, 
                    COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), "initToken)" ) , 
                    null, 
                    null, 
                    null);
        } catch (NoSuchSecurityDeviceException e) {
            // A factory report of an unsupported device becomes 10001004; the original exception
            // stays attached as the cause.
            String stackTxt = "Nicht unterstützte Signaturvorrichtung: " + e.getMessage();
            String message = "Signaturvorrichtung nicht unterstützt";
            String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "004";
            NorriviaException ex = new NorriviaException(stackTxt, errorCode, message);

            if (DEBUG_ON) {
                e.printStackTrace();
            }

            ex.initCause( e );
            exHandler.logError( logger, "Error: " + errorCode + ", " + stackTxt, e );
            exHandler.handleAndRethrowException(ex, 
                    COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), "initToken)" ) , 
                    null, 
                    null, 
                    null);
        } catch (NoSlotException e) {
            // A NoSlotException becomes 10001005 with the same text for the stack and user
            // messages.
            String message = "Karte kann nicht angesprochen werden: Überprüfen Sie, ob die Karte korrekt eingelegt "
                            + "ist. Ist dies der Fall, überprüfen Sie die Installation";

            String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "005";
            NorriviaException ex = new NorriviaException(message, errorCode, message);

            if (DEBUG_ON) {
                e.printStackTrace();
            }

            ex.initCause( e );
            exHandler.logError( logger, "Error: " + errorCode + ", " + message, e );
            exHandler.handleAndRethrowException(ex, 
                    COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), "initToken)" ) , 
                    null, 
                    null, 
                    null);
        } catch (SecurityDeviceException e) {

            String message = "";
            String errorCode = "";
            
            // The single | evaluates both instanceof tests, which have no side effects, so the
            // result equals ||. CryptoProviderException or InvalidDeviceException gives 10001006,
            // and any other SecurityDeviceException reaching this catch gives 10001007. The error
            // is logged twice, once with the plain message and once with the code.
            if ( (e instanceof CryptoProviderException) | (e instanceof InvalidDeviceException) ) {
                message = "Interner Kartenfehler. Überprüfen Sie die Installation";
                errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "006";
            } else {
                message = "Fehler beim Initialisieren Ihres Stickes; Auf Ihrem Stick konnte kein NORRIVIA-Zertifikat gefunden werden;";
                errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "007";
            }

            exHandler.logError( logger, message, e );
            NorriviaException ex = new NorriviaException(message, errorCode, message);

            if (DEBUG_ON) {
                e.printStackTrace();
            }

            ex.initCause( e );
            exHandler.logError( logger, "Error: " + errorCode + ", " + message, e );
            exHandler.handleAndRethrowException(ex, 
                    COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), "initToken)" ) , 
                    null, 
                    null, 
                    null);
        }catch (Exception e) {
            // This catch gets RuntimeExceptions, the reflection exceptions rethrown above, and
            // checked exceptions not matched earlier. The last two stack lines recorded by the
            // handler go into the stack text under code 01008001.
            exHandler.setLastException( e );
            String lastStackLines = exHandler.getLastStackLines( 2 );

            exHandler.logError( logger, "Error 01008001, Stack-Infos: " + lastStackLines, e);

            NorriviaException ex = new NorriviaException(lastStackLines + ", Meldung:\n" + e.getMessage(), "01008001", 
                    "Unerwarteter Fehler");

            if (DEBUG_ON) {
                e.printStackTrace();
            }

            ex.initCause( e );
            exHandler.handleAndRethrowException(ex, 
                    COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), "initToken)" ) , 
                    null, 
                    null, 
                    null);
        } catch (LinkageError e) {
            // LinkageError (z.B. UnsatisfiedLinkError) bei fehlender Treiber-DLL
            String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "002";
            // LinkageError covers UnsatisfiedLinkError from a missing native driver and
            // NoClassDefFoundError. Both become 10001002 with fixed texts, and the real error is
            // kept only as the cause.
            NorriviaException ex = new NorriviaException(FEHLENDE_DLL_STACKTXT, 
                                                     errorCode, 
                                                     FEHLENDE_DLL_KLARTEXT);

            if (DEBUG_ON) {
                e.printStackTrace();
            }

            ex.initCause(e);
            exHandler.logError( logger, "Error: " + errorCode + ", " + FEHLENDE_DLL_STACKTXT, e );
            exHandler.handleAndRethrowException(ex, 
                    COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), "initToken)" ) , 
                    null, 
                    null, 
                    null);

        } catch (Throwable e) {
            // Reached by Errors that are not LinkageErrors, such as a Throwable unwrapped from the
            // second reflection call. They are reported as 01008001 with the last two stack lines.
            exHandler.setLastException( e );
            String lastStackLines = exHandler.getLastStackLines( 2 );
            NorriviaException ex = new NorriviaException(lastStackLines, "01008001", "Unerwarteter Fehler");

            if (DEBUG_ON) {
                e.printStackTrace();
            }

            ex.initCause( e );
            exHandler.logError( logger, "Error: " + "01008001" + ", " + FEHLENDE_DLL_STACKTXT + "\nlastStackLines:" + lastStackLines, e );
            
            exHandler.handleAndRethrowException(ex, 
                    COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), "initToken)" ) , 
                    null, 
                    null, 
                    null);
        }

        if (DEBUG_ON) {
            logger.exiting();
        }
    }

	/**
	 * Rebuilds the document from tHeader plus a DatenTeil made from nutzdatenHeader and the
	 * original text, then requires exactly one Nutzdatenblock and prepends the encoding
	 * declaration. Run initHeaders first: all three inputs come from it or from setNHeader. The
	 * log name is "checkForNutzdatenAndPrepareXml".
	 */
	void prepareXmlForSig() throws NorriviaException {

	    String SFUNC = "checkForNutzdatenAndPrepareXml";

		String FCODE = "004";

	    CoalaLogger logger = (CoalaLogger)classLogger.clone();

		logger.setFunctionToBeLogged( SFUNC );

		// NorriviaXML neu aufbauen
		if (DEBUG_ON) {
		    logger.finest( "rebuilding NorriviaXML" );
		}
		
		this.xmlToSign = Norrivia_XMLStruktur.builtNorriviaXML( this.tHeader, 
		                                        Norrivia_XMLStruktur.builtNorriviaDatenTeil( nutzdatenHeader, xmlOriginal ));
		
		if (DEBUG_ON) {
		    logger.finest( "NorriviaXML built, checking Nutzdatenblock" );
		}

		// im neuen XML die Nutzdatenblock-Tags zählen
		int i = 0;
		int zaehl = 0;

		// Each search resumes one character past the previous hit. For example, blocks starting at
		// 120 and 480 give zaehl = 2 and error 10004002, and no hit gives 10004001. Only the exact
		// text "<Nutzdatenblock>" is counted, so a start tag carrying attributes or extra spaces
		// does not count.
		i = xmlToSign.indexOf( "<Nutzdatenblock>", i );

		while (i != -1) {
		    zaehl++;
		    
		    i = xmlToSign.indexOf( "<Nutzdatenblock>", i + 1);
		}

		// Genau ein Nutzdatenblock ist erlaubt
		if ( zaehl == 0 ) {
            String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "001";
            String msg = "Aufbau der XML-Struktur fehlerhaft - kein Nutzdatenblock vorhanden.";
            NorriviaException ex = new NorriviaException(msg, errorCode, "Bitte erstellen Sie die Datei erneut, tritt der Fehler weiterhin auf, dann wenden Sie sich bitte an Ihren Softwarehersteller/Ersteller der Datei.");
            exHandler.logError( logger, "Error: " + errorCode + ", " + msg, ex );
            exHandler.handleAndRethrowException(ex, 
                    this.getClass().getName() + ", " + SFUNC, 
                    null, 
                    null, 
                    null);
		} else if (zaehl > 1) {
            String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "002";
            String msg = "sigNorriviaXML(): Bei Signatur werden keine Sammel-Lieferungen (mehrere Nutzdatenbloecke) unterstützt.";

            NorriviaException ex = new NorriviaException(msg, errorCode, "Bitte erstellen sie Einzelfälle und versuchen Sie es nochmal, für die Signatur werden keine Sammel-Lieferungen unterstützt.");
            exHandler.logError( logger, "Error: " + errorCode + ", " + msg, ex );
            exHandler.handleAndRethrowException(ex, 
                    this.getClass().getName() + ", " + SFUNC, 
                    null, 
                    null, 
                    null);
		}
		if (DEBUG_ON) {
		    logger.finest( "Nutzdateblock checked, one found, ok" );
		}
		
		// A NorriviaCOALA is created only to read getXmlEncoding, whose string is placed in front
		// of the rebuilt document. That makes it the first thing in the bytes handed to the
		// device. originalPreNorriviaXml is not used here; it is added only when the final result
		// is built.
		NorriviaCOALA coala = new NorriviaCOALA();
		this.xmlToSign = coala.getXmlEncoding() + xmlToSign;
		if (DEBUG_ON) {
		    logger.exiting();
		}
        
	}
    
    /**
     * Unlike prepareXmlForSig, the DatenTeil element is cut from the original text unchanged,
     * nutzdatenHeader is not used, and no Nutzdatenblock count is done. Any failure, such as a
     * missing DatenTeil, a null xmlOriginal or tHeader, becomes 01008001.
     */
    void prepareXmlForAuth( ) throws NorriviaException {
        
        String SFUNC = "prepareXmlForAuth";

        CoalaLogger logger = (CoalaLogger)classLogger.clone();

        logger.setFunctionToBeLogged( SFUNC );

        // NorriviaXML neu aufbauen
        if (DEBUG_ON) {
            logger.finest( "rebuilding NorriviaXML" );
        }
        
        try {
            String datenteilPart = NorriviaXMLWorker.tag2tag( this.xmlOriginal, DATENTEIL_TAG_NAME );
            this.xmlToSign = Norrivia_XMLStruktur.builtNorriviaXML( this.tHeader, 
                                                                datenteilPart);
                
            if (DEBUG_ON) {
                logger.finest( "NorriviaXML built, checking Nutzdatenblock" );
            }
            NorriviaCOALA coala = new NorriviaCOALA();
            this.xmlToSign = coala.getXmlEncoding() + xmlToSign;    
        } catch (Exception ex) {
            if (DEBUG_ON){
                ex.printStackTrace();
            }

            exHandler.setLastException( ex );
            this.exHandler.logError( logger, "Unerwarteter Fehler", ex );
            exHandler.handleAndRethrowException(
                    ex, 
                    COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), "initHeaders( String)" ), 
                    "01008001", 
                    "Unerwarteter Fehler", 
                    "Unerwarteter Fehler" );
        }
        
        if (DEBUG_ON) {
            logger.exiting();
        }
        
    }
    
	/**
	 * Accepts a Vorgang that ends with wantedValue, or with wantedValue plus "-Offline" or
	 * "-Offline-Part". For a wantedValue of "-Sig", "send-Sig", "send-Sig-Offline" and
	 * "send-Sig-Offline-Part" pass, while "send-Sig-Part" fails with 10005001. Because only the
	 * end is compared, anything may come before the wanted value. tHeader must already be parsed.
	 */
	void checkVorgangTag(String wantedValue) throws NorriviaException {
		String SFUNC = "checkVorgangTag";

		String FCODE = "005";

	    String tagPostfix1 = "-Offline";
	    String wantedValueWithPostfix1 = wantedValue + tagPostfix1;
	    
        String tagPostfix2 = "-Offline-Part";
        String wantedValueWithPostfix2 = wantedValue + tagPostfix2;

	    
		CoalaLogger logger = (CoalaLogger)classLogger.clone();

		logger.setFunctionToBeLogged( SFUNC );

		if (DEBUG_ON) {
		    logger.entering();
		}

		if (DEBUG_ON) {
		    logger.finest( "check Vorgang-Tag..." );
		}

		String vorgang = tHeader.getVorgang();
		
		// Vorgang muss auf den gewünschten Wert enden, ggf. mit Offline-Postfix
		if ( 
                !(
                     (
                             vorgang.endsWith( wantedValue ) 
                         ||
                             vorgang.endsWith( wantedValueWithPostfix1 )
                         ||
                             vorgang.endsWith( wantedValueWithPostfix2 )                            
                     )
              )
        ) {
            String message =  COALASigExceptionHandler.constructClassInfos(getClass().getName(), SFUNC)
                              + " " + "Authentifizierung abgebrochen: Im Vorgang ist nicht angegeben, "
                              + "dass eine Authentifizierung ausgeführt werden soll. Erlaubte Werte:\r\n"
                              + "'send" + wantedValue + "' oder 'send" + wantedValueWithPostfix1 + "'" 
                              + "' oder 'send" + wantedValueWithPostfix2 + "'";
            
            String errorCode = CLASS_EXCEPTION_PREFIX + FCODE + "001";

            NorriviaException ex =  new NorriviaException(message, errorCode, 
                    "Dieser Fall wird aufgrund der Einstellungen im Vorgang nicht authentifiziert.");

            exHandler.logError( logger, 
                                "Error " + errorCode + ", Vorgang-Tag: " + vorgang + ", Fall wird nicht authentifiziert", 
                                ex);

            exHandler.handleAndRethrowException(ex, 
                    COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), SFUNC ) , 
                    null, 
                    null, 
                    null);
        } else if (DEBUG_ON) {
            logger.info( "Vorgang-Tag: Sig, Vorgang: mit Signatur " );
        }

		if (DEBUG_ON) {
		    logger.exiting();
	    }
	}

	/**
     * Name: signDatenteil
     * Beschreibung: Kapselt die signDatenteil-Operation. Hier nur zu Trennung von den verschiedenen 
     * Anforderungen.
     */
    private void signDatenteil(String pin) throws Throwable {
        
        String SFUNC = "signDatenteil(String)";
        CoalaLogger logger = (CoalaLogger)classLogger.clone();
        logger.setFunctionToBeLogged( SFUNC );
        
        if (DEBUG_ON) {
            logger.info( "try to perform Authentification..." );
        }
        
        // Array der Länge 1 für das Signaturzertifikat
        X509Certificate[] cert = new X509Certificate[1];

        String localxmlToSign = getXmlToSign();
        
        NorriviaCOALA norriviaCOALA = new NorriviaCOALA();
        // The same NorriviaCOALA encoding is used for getBytes here and for decoding the signed
        // bytes below, so characters survive the round trip.
        byte[] bytesToSign  = localxmlToSign.getBytes(norriviaCOALA.getEncoding());
        boolean auth = AUTH_DATENTEIL;
        
        byte[] signedBytes = callEsiclOfdXmlSign(bytesToSign, pin, auth, cert);
        
        this.signedXML = new String(signedBytes, norriviaCOALA.getEncoding());

        // Sig-Element aus dem signierten XML in den THeader übernehmen
        Norrivia_THeader newHeader = new Norrivia_THeader(signedXML);
        // handleSignedXmlAfterAuth rebuilds the document from tHeader, so copying the Sig here is
        // what carries the authentication signature into the result header.
        tHeader.setSigUser(newHeader.getSigUser());
        
        if (DEBUG_ON) {
            logger.info("Authentification performed successfully!");            
        }
    }
    
    /**
     * Signiert das XML abhängig von der esicl-Version mit passendem XPath-Ausdruck.
     */
    private byte[] callEsiclOfdXmlSign(byte[] bytesToSign, String pin, boolean auth, X509Certificate[] cert)
        throws Exception {

        String SFUNC = "callEsiclOfdXmlSign";

        CoalaLogger logger = (CoalaLogger)classLogger.clone();
        logger.setFunctionToBeLogged( SFUNC );

        // The initial value is replaced in all four branches, so the input bytes are never
        // returned unsigned from this method.
        byte[] signedBytes = bytesToSign;
        
        String esiclVersion = BuildInfo.getVersion();
        logger.info("esicl Version: " + esiclVersion);
                
        // The version string is parsed as a float, so "16.5" selects the XPath-axis targets and
        // "17.2" or "17" selects the plain element names. A string Float cannot parse, such as one
        // with two dots, throws NumberFormatException, which sign reports as 01008001.
        Float versionFloat = new Float(esiclVersion);
        if (versionFloat.floatValue() >= 17.0) {
            if(auth) {
                // ab Version 17 direkter Elementname als Ziel
                signedBytes = securityDevice.ofdXmlSign( bytesToSign,  
                                                   pin, 
                                                   "Sig", 
                                                   "DatenTeil", 
                                                   cert);    
            }
            else {
                signedBytes = securityDevice.ofdXmlSign( bytesToSign,  
                                                   pin, 
                                                   "Sig", 
                                                   "Nutzdaten", 
                                                   cert);
            }
        }
        else {
           if(auth) {
                // ältere Versionen mit XPath-Achse
                signedBytes = securityDevice.ofdXmlSign( bytesToSign,  
                                                   pin, 
                                                   "Sig", 
                                                   "ancestor-or-self::DatenTeil", 
                                                   cert);
            }
        	else { 
                signedBytes = securityDevice.ofdXmlSign( bytesToSign,  
                                                   pin, 
                                                   "Sig", 
                                                   "ancestor-or-self::Nutzdaten", 
                                                   cert);
            }
            
        }
        return signedBytes;
    }

    /**
     * Hebt den Zugriff auf ein TokenDevice auf. 
     */
    void releaseToken() {
        String SFUNC = "releaseToken";
        String FCODE = "007";

        CoalaLogger logger = (CoalaLogger)classLogger.clone();
        logger.setFunctionToBeLogged( SFUNC );

        if (DEBUG_ON) {
            logger.enteringFinest();
        }

        
        try {
            if (this.securityDevice != null){
                this.securityDevice.release();    
            }            
        } catch (Exception e) {
            String rcNr = CLASS_EXCEPTION_PREFIX + FCODE + "001";

            String classinfos = COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), SFUNC ); 
            String stackTxt = "XML konnte nicht signiert werden: Fehler beim Freigeben der SecurityDevice-Ressourcen: " + e.getMessage();
            String rueckgabeTxt = e.getClass().getName() + " beim Freigeben der Zertifikat-Ressourcen. "  
                                + "Sollte dieser Fehler wiederholt auftreten, wenden Sie sich bitte an Ihren Softwarehersteller.";

            this.exHandler.logError( logger, "Error: " + rcNr + ", " + stackTxt, e );

            exHandler.handleException( e, classinfos, rcNr, stackTxt, rueckgabeTxt );
            // When tHeader is null, this call also builds a fallback result document carrying the
            // release error code.
            this.returnCodeToTHeaderAfterSigOrEx();
            
            if (DEBUG_ON) {
                e.printStackTrace();
            }
        }

        if (DEBUG_ON) {
            logger.exitingFinest();
        }
    }


    /**
     * Name: signNutzdaten
     * Beschreibung: Kapselt die signNutzdaten-Operation, Gegenstück zu signDatenteil.
     */
    private void signNutzdaten(String pin) throws Throwable {

        String SFUNC = "signNutzdaten(String)";
        CoalaLogger logger = (CoalaLogger)classLogger.clone();
        logger.setFunctionToBeLogged( SFUNC );
        
        if (DEBUG_ON) {
            logger.info( "try to perform Authentification..." );
        }
        
        // Array der Länge 1 für das Signaturzertifikat
        X509Certificate[] cert = new X509Certificate[1];

        // xmlToSign comes from prepareXmlForSig or prepareXmlForAuth. A null value throws
        // NullPointerException at getBytes.
        String localxmlToSign = getXmlToSign();
        
        NorriviaCOALA norriviaCOALA = new NorriviaCOALA();
        byte[] bytesToSign  = localxmlToSign.getBytes(norriviaCOALA.getEncoding());
        boolean auth = SIGN_NUTZDATEN;
        
        byte[] signedBytes = callEsiclOfdXmlSign(bytesToSign, pin, auth, cert);

        this.signedXML = new String(signedBytes, norriviaCOALA.getEncoding());
        
        if (DEBUG_ON) {
            logger.info("Authentification performed successfully!");            
        }
    }        
    
    /**
     * Schreibt den aktuellen ReturnCode als Status in die Konfigurations-Datei.
     */
    void setStatusEintrag(){
        // Writes the current return code as key Status of section Info into CONFIGDATEI_PATH. "0"
        // and "" are replaced by "01008000", and any other code, for example "10006001", is
        // written as is.
        String SFUNC = "setStatusEintrag";

        CoalaLogger logger = (CoalaLogger)classLogger.clone();
        logger.setFunctionToBeLogged( SFUNC );

        if (DEBUG_ON) {
            logger.enteringFinest();
        }

        Norrivia_ReturnCode rcHeader = this.exHandler.getNorriviaReturnCode();       
        String rcNr = rcHeader.getRueckgabecode();

        try{
            // This test is inside the try, so a null return code number throws
            // NullPointerException into the catch and nothing is written. Write failures, such as
            // a missing file, are ignored, with a warning only in debug mode.
            if( !( rcNr.equalsIgnoreCase( "0" ) ) && !( rcNr.equalsIgnoreCase( "" ) ) )
            	FileAccess.setIniValue( "Info", "Status", rcNr, CONFIGDATEI_PATH );
            else
            	FileAccess.setIniValue( "Info", "Status", "01008000", CONFIGDATEI_PATH);
        }catch (Exception e){ //falls ini Datei nicht gefunden
            if (DEBUG_ON) {
                logger.warning("Error setting Status");
            }
        }

        if (DEBUG_ON) {
            logger.exitingFinest();
        }

    }

    /**
     * Setzt den ReturnCode aus dem COALASigExceptionHandler in den THeader. Ist kein THeader vorhanden,
     * wird ein neuer erzeugt.
     */
    void returnCodeToTHeaderAfterSigOrEx(){
        // With a tHeader present, it only sets the handler's return code on it. Without one, it
        // builds an empty header, sets the code, and calls handleSignedXmlAfterSig so a complete
        // result document exists. The exit trace is logged only in the second case.
        String SFUNC = "returnCodeToTHeaderAfterSigOrEx";

        CoalaLogger logger = null;

        logger = (CoalaLogger)classLogger.clone();
        logger.setFunctionToBeLogged(SFUNC);

        if (DEBUG_ON) {
            logger.entering();
            logger.finest( "setting ReturnCode..." );
        }

        Norrivia_ReturnCode rcHeader = this.exHandler.getNorriviaReturnCode();

        if ( this.tHeader != null ) {              
            
            this.tHeader.setRc(rcHeader);   
            
            if (DEBUG_ON) {
                logger.info("ReturnCode \"" + rcHeader.getRueckgabecode() + "\"set");
            }
        } else {
            try{
                if (DEBUG_ON) {
                    logger.fine("THeader not initialized, probably Exception before call \"makeNorriviaXmlSign\" " +
                                "try to construct new THeader...");
                }

                tHeader = new Norrivia_THeader();
                tHeader.setRc( this.getReturnCode() );
                // signedXML is normally still null here, so the result is the Norrivia frame with
                // an empty data part and the return code. Failures of this step are kept silent
                // apart from debug output.
                handleSignedXmlAfterSig();
                
                if (DEBUG_ON) {
                    logger.fine( "Ok, THeader cunstructed and RC: \"" + this.getReturnCode() + "\" set...");
                }
            }catch(NorriviaException e1){
                if (DEBUG_ON) {
                    logger.severe("Fehler beim Schreiben des Norrivia_ReturnCodes in das RückgabeXML");
                    Norrivia_ReturnCode rc = this.getExHandler().getNorriviaReturnCode();
                    logger.severe("Auslösender Fehler war: " + rc.getRueckgabetext());
                    logger.severe("Auslösender FehlerCode war: " + rc.getRueckgabecode());
                    logger.severe("Stacktext war: " + rc.getStacktext());
                    e1.printStackTrace();
                }
            }

            if (DEBUG_ON) {
                logger.exiting();
            }
        }
    }

    /**
     * Keeps only the Nutzdatenblock of the signed document and wraps it in fresh DatenTeil tags
     * around the current tHeader. Because of that, changes made to tHeader after signing, such as
     * the return code, appear in the result. Any failure becomes 01008001.
     */
    void handleSignedXmlAfterSig() throws NorriviaException {
		String SFUNC = "handleSignedXmlAfterSig";

        CoalaLogger logger = (CoalaLogger)classLogger.clone();

		logger.setFunctionToBeLogged( SFUNC );

		if (DEBUG_ON) {
		    logger.entering();
		}

		String xml = "";

		try {
			// With no signed XML, for example after a failed signature, the result is the Norrivia
			// frame around tHeader with an empty data part, carrying the return code.
			if( ( signedXML != null ) && !( signedXML.equals( "" ) ) ) {
				// Nachbereiten der Signatur im String-Format

				if (DEBUG_ON) {
				    logger.finest( "got signed XML, exctract Nutzdatenblock..." );
				}
				// The signed document's own header and DatenTeil are discarded here; only the
				// block that tag2tag returns for the Nutzdatenblock name is reused.
				xml = NorriviaXMLWorker.tag2tag(signedXML,
						NUTZDATENBLOCK );

				if (DEBUG_ON) {
				    logger.finest( "done, encapsulate with DatenTeil...");
				}
				StringBuffer datenteil = new StringBuffer( START_DATENTEIL );
				datenteil.append( xml );
				datenteil.append( END_DATENTEIL );

				if (DEBUG_ON) {
				    logger.finest( "done, encapsulate with DatenTeil...");
				}

				xml = datenteil.toString();
				
        		if (DEBUG_ON) {
        		    logger.info( "ready signed XML built, building NorriviaXml" );
        		}
			} else {
				xml = "";

                if (DEBUG_ON) {
                    logger.info("empty XML, Exception occured");
                }
			}

			// Stores the full result that getReadySignedAndBuiltXML returns from now on.
			readySignedAndBuiltXML = Norrivia_XMLStruktur.builtNorriviaXML( this.tHeader, xml );
			// Puts back whatever the caller sent before the Norrivia element, such as an XML
			// declaration or comments, in front of the rebuilt document.
			readySignedAndBuiltXML = originalPreNorriviaXml + readySignedAndBuiltXML;
			
    		if (DEBUG_ON) {
    		    logger.info( "Norrivia XML built" );
            }
    		
            if (DEBUG_ON) {
                logger.finest("readySignedAndBuiltXML =\n" + readySignedAndBuiltXML);
            }
			
		} catch(Exception e ) {
		    
			String rcNr = "01008001";

		    String classinfos = COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), SFUNC ); 
		    String stackTxt = e.getClass().getName() + ":XML konnte nicht signiert werden: Fehler beim Nachbereiten der signierten Daten: " 
		                     + e.getMessage();
		    String rueckgabeTxt = e.getClass().getName() + " beim beim Nachbereiten der signierten Daten. "
                                  + "Sollte dieser Fehler wiederholt auftreten, wenden Sie sich bitte an Ihren Softwarehersteller.";

            this.exHandler.logError( logger, "Error: " + rcNr, e );
		    this.exHandler.handleAndRethrowException( e, classinfos, rcNr, stackTxt, rueckgabeTxt );
		    if (DEBUG_ON) {
		            e.printStackTrace();
		    }
		}
		
		if (DEBUG_ON) {
		    logger.exiting();
	    }
	}

    /**
     * Like handleSignedXmlAfterSig, but for authentication. The signature added by signDatenteil
     * sits in tHeader, and the data part is rebuilt from signedXML. A result with no
     * Nutzdatenblock keeps its whole DatenTeil element.
     */
    void handleSignedXmlAfterAuth() throws NorriviaException {
        String SFUNC = "handleSignedXmlAfterAuth";

        CoalaLogger logger = (CoalaLogger)classLogger.clone();

        logger.setFunctionToBeLogged( SFUNC );

        if (DEBUG_ON) {
            logger.entering();
        }

        String xml = "";

        try {
            if( ( signedXML != null ) && !( signedXML.equals( "" ) ) ) {
                // Nachbereiten der Authentifizierung im String-Format

                if (DEBUG_ON) {
                    logger.finest( "got signed XML, exctract Nutzdatenblock..." );
                }
                
                // Enthält das XML einen Nutzdatenblock, wird dieser in einen DatenTeil gekapselt
                int iNutzdatenIndex = signedXML.indexOf( NUTZDATENBLOCK );
                if (iNutzdatenIndex >= 0) {
                    xml = NorriviaXMLWorker.tag2tag(signedXML,
                            NUTZDATENBLOCK );

                    if (DEBUG_ON) {
                        logger.finest( "done, encapsulate with DatenTeil...");
                    }
                    StringBuffer datenteil = new StringBuffer( START_DATENTEIL );
                    datenteil.append( xml );
                    datenteil.append( END_DATENTEIL );

                    if (DEBUG_ON) {
                        logger.finest( "done, encapsulate with DatenTeil...");
                    }

                    xml = datenteil.toString();
                    
                    if (DEBUG_ON) {
                        logger.info( "ready signed XML built, building NorriviaXml" );
                    }
                }
                // ansonsten einfach nur den DatenTeil als Element
                else {
                    // Without a Nutzdatenblock, the complete DatenTeil element is taken from the
                    // signed document, including whatever the device placed there.
                    xml = NorriviaXMLWorker.tag2tag(signedXML,
                            DATENTEIL_TAG_NAME );
                }
            } else {
                xml = "";

                if (DEBUG_ON) {
                    logger.info("empty XML, Exception occured");
                }
            }

            this.tHeader.getSigUser();

            readySignedAndBuiltXML = Norrivia_XMLStruktur.builtNorriviaXML( this.tHeader, xml );
            readySignedAndBuiltXML = originalPreNorriviaXml + readySignedAndBuiltXML;

            if (DEBUG_ON) {
                logger.info( "Norrivia XML built" );
            }

            if (DEBUG_ON) {
                logger.finest("readySignedAndBuiltXML =\n" + readySignedAndBuiltXML);
            }
            
        } catch(Exception e ) {

            String rcNr = "01008001";

            String classinfos = COALASigExceptionHandler.constructClassInfos( this.getClass().getName(), SFUNC ); 
            String stackTxt = e.getClass().getName() + ":XML konnte nicht authentifiziert werden: Fehler beim Nachbereiten der signierten Daten: " 
                              + e.getMessage();
            String rueckgabeTxt = e.getClass().getName() + " beim beim Nachbereiten der signierten Daten. "
                                  + "Sollte dieser Fehler wiederholt auftreten, wenden Sie sich bitte an Ihren Softwarehersteller.";

            this.exHandler.logError( logger, "Error: " + rcNr, e );
            this.exHandler.handleAndRethrowException( e, classinfos, rcNr, stackTxt, rueckgabeTxt );
            if (DEBUG_ON) {
                    e.printStackTrace();
            }
        }

        if (DEBUG_ON) {
            logger.exiting();
        }
    }
    
    
    /**
     * Null until signDatenteil or signNutzdaten has stored the decoded device output.
     */
    public String getSignedXML() {
        return this.signedXML;
    }

    public String getXmlToSign() {
        return this.xmlToSign;
    }

    /**
     * Returns the value stored by initToken from the device's init call, and 0 before initToken
     * has run.
     */
    public int needsPin() {
        return this.needsPin;
    }

    /**
     * Returns the built document when one exists. Otherwise it returns a header-only XML with the
     * current return code, for example when initToken failed and no signing ran. The info message
     * for that case is logged whether or not debug is on.
     */
    public String getReadySignedAndBuiltXML(){
        
        String SFUNC = "getReadySignedAndBuiltXML";
        CoalaLogger logger = (CoalaLogger)classLogger.clone();

        logger.setFunctionToBeLogged( SFUNC );

        if (DEBUG_ON) {
            logger.enteringFinest();
        }
        
        String ret =  ""; 

        // ("").equals(null) is false, so the null test after it still decides for null, and the
        // order causes no NullPointerException.
        if (!("").equals(readySignedAndBuiltXML) && readySignedAndBuiltXML != null ) {
            ret = readySignedAndBuiltXML;
        } else {
            logger.info("readySignedAndBuiltXML empty, probably Exception before calling makeNorriviaXmlSign");
            logger.finest("constructing returnXML from current ReturnCode...");            
            Norrivia_ReturnCode code = getReturnCode();
            ret = returnCodeToTHeaderXML(code);
            logger.finest("done, return it");
        }
        
        if (DEBUG_ON) {
            logger.exitingFinest();
        }        
        return ret;
    }
    
    
	/**
	 * Erzeugt ein THeader-Xml mit dem übergebenen ReturnCode
	 */
	public static String returnCodeToTHeaderXML(Norrivia_ReturnCode retCode){

      Norrivia_THeader aHeader = new Norrivia_THeader();
      aHeader.setRc(retCode);

      return aHeader.toXML();
	}

    /**
     * Reads the handler's current code, which the reset methods clear and the exception handling
     * paths fill.
     */
    public Norrivia_ReturnCode getReturnCode() {
        return this.exHandler.getNorriviaReturnCode();
    }

    /**
     * signDeviceId stays -1 until setHardTokenIniValues or setSoftTokenIniValues runs, and at least
     * one of libraryname or certPath must be non-empty. setSoftTokenIniValues sets signDeviceId to 0
     * before its path check, so a failed check with no library still leaves this false.
     */
    boolean membersInitialized() {
     	if( this.signDeviceId < 0 ) {
            return false;
     	}

     	if( (this.libraryname.length() == 0) && (this.certPath.length() == 0) ) {
            return false;
     	}
     	
     	return true;
     }
   

    /**
     * @param pin
     * @throws NorriviaException
     */
    void sign(String pin, boolean auth) throws NorriviaException {
        
        String SFUNC = "sign";
        CoalaLogger logger = (CoalaLogger)classLogger.clone();

        logger.setFunctionToBeLogged( SFUNC );
        String FCODE = "006";
        
        if (DEBUG_ON) {
            logger.entering();
        }
        try {
            // Entscheidet zwischen Signatur und Authentifizierung des Datenteils
            if (auth) {
                signDatenteil(pin);    
            } else {
                signNutzdaten(pin);
            }
        } catch (CryptoProviderException ex ) {
            
            this.exHandler.setLastException( ex );
            String rCode = CLASS_EXCEPTION_PREFIX + FCODE + "005";
            String errorMess = "Struktur des zu signierenden XML fehlerhaft";

            if (DEBUG_ON) {
                ex.printStackTrace();
            }

            String stackTxt = "CryptoProviderException: " + ex.getMessage(); 

            this.exHandler.logError( logger, stackTxt  + "Error: " + rCode, ex );                
            this.exHandler.handleAndRethrowException( ex,
                    this.getClass().getName() + ", " + SFUNC, 
                    rCode, 
                    stackTxt, 
                    errorMess);

        } catch( InvalidDeviceException ex ) {
            String rCode = "";
            String rcNrPWOrKorr = CLASS_EXCEPTION_PREFIX + FCODE + "004";
            String rcNrHardwareFehler = CLASS_EXCEPTION_PREFIX + FCODE + "007";
            String stackTxt2 = "Hardwarefehler";
            String errorMess = "";
            String stackTxt = "";

            // Only the soft token id gives the corrupt-certificate text. Every hard or external
            // device gets the hardware error text with the device message in the stack text.
            if( this.signDeviceId == SecurityDeviceFactory.ELSTERSOFTTOKEN ) {
                errorMess = "Korruptes Zertifikat";
                stackTxt = "sign: " + errorMess;
                rCode = rcNrPWOrKorr;
            } else {
                stackTxt = "sign: " + stackTxt2 + " Exception-Message: " + ex.getMessage();
                errorMess = stackTxt2;
                rCode = rcNrHardwareFehler;
            }            

            if (DEBUG_ON) {
                ex.printStackTrace();
            }

            this.exHandler.logError( logger, "Error: " + rCode + ", " + stackTxt, ex );

            this.exHandler.handleAndRethrowException( ex,
                    this.getClass().getName() + ", " + SFUNC, 
                    rCode, 
                    stackTxt, 
                    errorMess);

        } catch ( PinErrorException ex ) {

            logger.warning( "PinErrorException" );
            
            String rCode = CLASS_EXCEPTION_PREFIX + FCODE + "001";
            String stackTxt = "Ungültige PIN";
            String errorMess = "";
            String stackTxt3 = "PIN gesperrt";
            String rcNrPINLockedWarning = CLASS_EXCEPTION_PREFIX + FCODE + "002";
            String rcNrLock = CLASS_EXCEPTION_PREFIX + FCODE + "003";
            // The device is asked for its PIN status after the failed attempt. If that query
            // throws, the error is only logged and the initial value is compared below, leaving
            // code 10006001 when it matches neither status constant.
            int pinStatus = -5;
            
            errorMess = stackTxt;
            
            String exMessage = ex.getMessage();
            // The stack text gets the exception class, its message and the detail from
            // getDetailedPinErrorMessage. The user text stays "Ungültige PIN" unless a status
            // branch changes it.
            String detailMessage = getDetailedPinErrorMessage(ex);  
            stackTxt += ", Typ: " + ex.getClass().getName() + ", Exception-Message: " 
                        + exMessage + ", Detail-Infos: " + detailMessage;
            
            
            try {
                pinStatus = this.securityDevice.getPinStatus();
            } catch (SecurityDeviceException e ) {    
                if (DEBUG_ON) {
                    e.printStackTrace();
                }
                this.exHandler.logError( logger, "unexpected Error handling PIN-Error: " + rCode + ", " + stackTxt, e);    
            }                

            // pinStatus 3: letzter Versuch, pinStatus 1: PIN gesperrt
            if( pinStatus == SecurityDevice.iStatusLockedIfPinError ) {
                // Achtung: Bei der naechsten 'falschen' Eingabe wird die PIN gesperrt 
                if( pinStatus == SecurityDevice.iStatusLockedIfPinError ) {

                    // The warning is appended to the user text, giving "Ungültige PIN. Achtung!
                    // …", while the detailed stack text is kept.
                    errorMess += ". Achtung! Bei der nächsten falschen Eingabe wird die Pin gesperrt";
                    rCode = rcNrPINLockedWarning;
                }
            } else
            if ( pinStatus == SecurityDevice.iStatusLocked ) {
                // For a locked PIN, the stack text is replaced, so the class and detail
                // information built above is dropped from it.
                stackTxt = "sign: " + stackTxt3 
                + ", Exception-Message:" + exMessage;
                errorMess = stackTxt3;
                rCode = rcNrLock;
            } 

            exHandler.logError( logger, "Error: " + rCode + ", " + stackTxt, ex );

            exHandler.handleAndRethrowException( ex, 
                    this.getClass().getName() + ", " + SFUNC, 
                    rCode, 
                    stackTxt, 
                    errorMess);

        }catch( Exception ex) {

            String rcNr = "01008001";
            String stackTxt = "XML konnte nicht signiert werden: " + ex.getClass().getName() + ": " + ex.getMessage();
            String rueckgabeTxt =     " Unerwarteter Fehler bei der Signatur. "  
                + "Sollte dieser Fehler wiederholt auftreten, wenden Sie sich bitte an Ihren Softwarehersteller.";


            if (DEBUG_ON) {
                ex.printStackTrace();
            }

            this.exHandler.setLastException( ex );   

            this.exHandler.logError( logger, "Error: " + rcNr + ", " + stackTxt, ex );

            this.exHandler.handleAndRethrowException( ex, 
                    this.getClass().getName() + ", " + SFUNC, 
                    rcNr, 
                    stackTxt, 
                    rueckgabeTxt);
        }
        catch (NoClassDefFoundError t) {
            // This default text is kept only when the error message mentions
            // org/apache/xml/utils/PrefixResolver. Any other message, or none, switches to the
            // installation-error text.
            String mess = "Unerwarteter Fehler, wahrscheinliche Ursache: Fehlerhafte Reihenfolge der jar-Dateien im classpath: Soll: \r\n" +
            		" esicl VOR IXSIL-1-2.0. Wenden Sie sich unter Angabe" +
                        "\r\ndieser Meldung und der Fehlernummer an Ihren Softwarehersteller.";
        
            String unExMess = "Schwerer Fehler: Fehlerhafte Installation Überprüfen Sie, ob alle jars vorhanden sind und "
                    + "die richtige Kombination von Klassen und JVM laut Doku vorliegt. Neustart empfohlen";
        
            String message = t.getMessage();
            // The code is "10" + "006", then a suffix: "10006008" when the message names
            // PrefixResolver, and "10006006" for any other message or a null one.
            String rcNr = CLASS_EXCEPTION_PREFIX + "006";
        
            if ( message != null) {
                if (message.indexOf("org/apache/xml/utils/PrefixResolver") < 0) 
                {
                    mess = unExMess;
                    rcNr = rcNr + "006";
                } else {
                    rcNr = rcNr + "008";
                }
            } else {
                rcNr = rcNr + "006";
            }
                    
            String exInfos = t.getClass().getName() + ": " + message;
            String stackTxt = mess + ", " + exInfos;

            NorriviaException ex = new NorriviaException(stackTxt, rcNr, mess);
            ex.initCause(t);

            if (DEBUG_ON) {
                System.out.println("signNutzdaten(): " + message );
                t.printStackTrace();
            }

            this.exHandler.setLastException( ex ); 

            this.exHandler.logError( logger, exInfos + ", ErrorCode: " + rcNr, ex );

            this.exHandler.handleAndRethrowException( ex,
                                                      this.getClass().getName() + ", " + SFUNC, 
                                                      null, 
                                                      null, 
                                                      null );

        }catch (Throwable t) {          

            // Catches remaining Errors, including LinkageErrors that are not NoClassDefFoundError,
            // as 10006006. The cause is attached to a new NorriviaException, which is passed on
            // with null overrides so its own code and texts are kept.
            String mess = "Schwerer Fehler: Fehlerhafte Installation Überprüfen Sie, ob alle jars vorhanden sind und "
                    + "die richtige Kombination von Klassen und JVM laut Doku vorliegt. Neustart empfohlen";
            
            String exInfos = t.getClass().getName() + ": " + t.getMessage();
            String stackTxt = mess + ", " + exInfos;
            String rcNr = CLASS_EXCEPTION_PREFIX + FCODE + "006";                        

            NorriviaException ex = new NorriviaException(stackTxt, rcNr, mess);
            ex.initCause(t);

            if (DEBUG_ON) {
                System.out.println("signNutzdaten(): " + t.getMessage() );
                t.printStackTrace();
            }

            this.exHandler.setLastException( ex ); 

            this.exHandler.logError( logger, exInfos + ", ErrorCode: " + rcNr, ex );

            this.exHandler.handleAndRethrowException( ex,
                                                      this.getClass().getName() + ", " + SFUNC, 
                                                      null, 
                                                      null, 
                                                      null );
        }

        if (DEBUG_ON) {
            logger.exiting();
        }
    }

	/**
     * @return Returns the exHandler.
     */
    public COALASigExceptionHandler getExHandler() {
        // Gives callers the same handler instance, so its last exception and return code can be
        // read or changed outside this class.
        return exHandler;
    }
    /**
     * Name: resetReturnCode
     * Beschreibung: Bietet der NorriviaCOALA-Klasse die Möglichkeit, den 
     * Returncode der Signatur zurückzusetzen.
     * 
     */
    public void resetReturnCode() {
        // Clears the handler's return code. A later getReadySignedAndBuiltXML fallback or
        // setStatusEintrag then sees the cleared value.
        this.exHandler.resetNorriviaReturnCode();
    }
    
    /**
     * Name: setNHeader
     * Beschreibung: Setzt den Nutzdatenheader, der für die Signatur benutzt werden soll.
     * 
     * @param nHeader Der Nutzdatenheader, der für die Signatur benutzt werden soll
     * 
     */
    void setNHeader( Norrivia_NHeader nHeader ) {
        // initHeaders overwrites this field, so a header set here takes effect only when set after
        // initHeaders and before prepareXmlForSig, the method that reads it.
        this.nutzdatenHeader = nHeader;
    }
    
    /**
     * The checks run one after another and are not exclusive. If an exception is an instance of
     * several listed types, the last matching check wins, and one of none of them keeps the
     * default text.
     */
    private String getDetailedPinErrorMessage(PinErrorException ex) {
        // default
        String message = "keine Detail-Message vorhanden";
        
        if (ex instanceof PinInvalidException) {
            message = "Leerstring oder ungültiges Eingabezeichen";
        }
        if (ex instanceof PinLenRangeException) {
            message = "PIN zu lang oder zu kurz";
        }
        if (ex instanceof PinNotInitializedException) {
            message = "PIN nicht initialisiert";
        }
        if( ex instanceof PinLockedException) {
            message = "PIN gesperrt";
        }
        if (ex instanceof PinIncorrectException) {
            message = "falsche PIN";
        }
        
        return message;
    }
}

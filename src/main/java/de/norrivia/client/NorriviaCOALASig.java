package de.norrivia.client;

import de.norrivia.basis.util.coding.CodingDef;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.SecurityDeviceFactory;
import de.norrivia.client.shared.TokenParamSpec;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.intern.CoalaExceptionHandler;
import de.norrivia.util.intern.Norrivia_XMLStruktur;
import de.norrivia.util.logging.CoalaLogManager;
import de.norrivia.util.logging.CoalaLogger;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_NHeader;
import de.norrivia.util.xml.Norrivia_ReturnCode;
import de.norrivia.util.xml.Norrivia_THeader;

import iaik.utils.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.GZIPInputStream;

/**
 * Class encapsulating the COALA core functions for signing and decrypting operations.
 * To build the seperate functions the initialized instance {@link NorriviaCOALA} is needed.
 */

public class NorriviaCOALASig
{   
  
    
    /** COALASig API version - the actual version is: COALASig Version 4.1.0 - 30.07.2010
     */
    private static final String COALASigVERSION = "COALASig Version 4.1.0 - 30.07.2010" ;
    
  
    /**
    * Flag for development analytic -
        * if <code>true</code> , then additional debug output of this class is written.
        * <p>
        * Default value is <code>false</code>
    */
    public static boolean DEBUG_ON = false ;
    
    
    /**
     * Used by makeNorriviaXmlAuth for makeCoding and by the decode methods for getEncoding and
     * getXmlEncoding. makeNorriviaXmlSign does not use it.
     */
    private NorriviaCOALA norriviaCOALA = null ;
    
    /**
     * Dialog setting: no dialog needed
     **/
    public static final int NO_DLG_NEEDED = 0 ;
    /**
     * Dialog setting: dialog for signature
     **/
     public static final int DLG_4SIGNATURE = 1 ;
        /**
     * Dialog setting: dialog for decryption
     **/
    public static final int DLG_4DECRYPTION = 2;
    /**
     * Dialog setting: dialog for signature and decryption
     **/
    public static final int DLG_4ALL = 3;
    
    /**
     * Token ids are passed to openSecurityDevice. The ST_ subtype ids below are passed only to its
     * two-argument form.
     */
    public static final int ELSTERSOFTTOKEN_ID = 0 ;
    public static final int ELSTERHARDTOKEN_ID = 1;
    public static final int EXTERNHARDTOKEN_ID = 2;
    public static final int EXTERNMOBILTOKEN_ID = 3;
    public static final int ST_NOSUBTYPE_ID = 0 ;
    public static final int ST_ELSTERSTICK_ID = 1;
    public static final int ST_ALADDINSTICK_ID = 2;

    /**
     * One logger is shared by all instances. It is created on first construction and cloned in
     * every method.
     */
    private static CoalaLogger classLogger = null ; 
    
    static Class loggerClass ;
    static Class ownerClass ;
    static Class classRef2 ;
    
    private static void initClassLogger() {
	
            try
            {
                if (classLogger == null)
                {                   
                    CoalaLogManager logManager = CoalaLogManager.getLogManager();
                    // Class objects resolved once are cached in static fields and reused on later
                    // calls; only their names are used.
                    Class c = loggerClass ;
                    if (c == null) {
                            try {
                                    c = Class.forName("de.norrivia.util.logging.CoalaLogger");
                            } catch (ClassNotFoundException e) {
                                    // A missing class is turned into an Error, which the
                                    // RuntimeException handler below does not catch.
                                    throw new NoClassDefFoundError(e.getMessage());
                            }
                            loggerClass = c ;
                    }

                    String name = c.getName() ;
                    Class c1 = ownerClass ; 
                    
                    if (c1 == null) {
                            try {
                                    c1 = Class.forName("de.norrivia.client.NorriviaCOALASig");
                            } catch (ClassNotFoundException e) {
                                    throw new NoClassDefFoundError(e.getMessage());
                            }
                            ownerClass = c1 ;
                    }
                    classLogger = (CoalaLogger) logManager.getClassLogger(name, c1.getName());                                
                }
            }
            catch (RuntimeException e)
            {
                // No logger exists at this point, so the message goes to standard output. The
                // exception is rethrown, so the constructor fails as well.
                System.out.println("Fatal Error: could not get CoalaLogger, NullPointerExceptions will follow. Check Logger.properties and coala.config");
                e.printStackTrace();
                throw e;
            }
    
    }
        
        
        
      public NorriviaCOALASig( NorriviaCOALA refNorriviaCOALA) {

	    // Every instance method clones classLogger, so it relies on this initialisation having run
	    // in a constructor first.
	    if (classLogger == null) initClassLogger();

            // Cloning keeps setFunctionToBeLogged from changing the shared class logger used by
            // other calls.
            CoalaLogger logger = (CoalaLogger) classLogger.clone() ;
            final String SFUNC = "#NorriviaCOALASig(Constructor)" ;
            logger.setFunctionToBeLogged(SFUNC);

            if (NorriviaCOALA.m_DEBUG_ON) {    
                    logger.entering();
                    logger.info(getM_COALASigVersion()) ;    

                    logger.exiting();
            }   
            norriviaCOALA = refNorriviaCOALA ;
    }

    /**
     * Function to get the version ID of this java-class.
     * @return java-class-version
     */
    public static String getM_COALASigVersion()
    {
        return COALASigVERSION ;
    } 
    
    
    /**
    * Method to switch on or switch off the debug output of this class.
    * @param debugOn <code>true</code>: debug output of component COALASig is switched on. 
        * <p>
        *  <code>false</code>: debug is switched off.
    */
    public static void setDebug(boolean debugOn) {
        // Affects only the checks on DEBUG_ON. Several log calls in this class are governed by
        // NorriviaCOALA.m_DEBUG_ON instead.
        DEBUG_ON = debugOn ;
    }
    
   
    
    
    /**
    * function to prepare the signature device for the following sign operations.
    * <p>                               
    * @param signDevice (<code>PreparedSigDevice</code>) - object of the signature device to be prepared
        * @return the prepared signature device
    */
    public PreparedSigDevice prepareNorriviaXMLSig( PreparedSigDevice signDevice ) throws NorriviaException
    {  
        final String SFUNC = "prepareNorriviaXMLSig" ;
        
        CoalaLogger logger = (CoalaLogger) classLogger.clone() ;
        logger.setFunctionToBeLogged(SFUNC);
           
        if (NorriviaCOALA.m_DEBUG_ON) {        
            logger.entering();
            logger.info(getM_COALASigVersion()) ;
        }
        
        // The same object that was passed in is returned, now prepared for the sign calls.
        signDevice.prepareSignDevice();
               
        if (NorriviaCOALA.m_DEBUG_ON) logger.exiting();
        
        return signDevice ;
    }

   
    /**
    * Function to build a signature on the <em>Nutzdaten</em> of the <em>COALA XML-document</em> <code>NorriviaXml</code>.
    * This function call is independent to the {@link #makeNorriviaXmlAuth} function.
    * <p>
    * The signature device has to be prepared by the call of {@link #prepareNorriviaXMLSig}
    * <p>                               
    * @param NorriviaXml (<code>String</code>) - valid COALA XML-document
    * @param Pin (<code>String</code>) - PIN from user to access the signature card
        * @param preparedSignDevice (<code>PreparedSigDevice</code>) - prepared object of the signature device
        * @return signed Norrivia XML (<code>String</code>)
    */
    public String makeNorriviaXmlSign(  String NorriviaXml , String Pin , PreparedSigDevice preparedSignDevice ) throws NorriviaException  {

        final String SFUNC = "makeNorriviaXmlSign";
        CoalaLogger logger = (CoalaLogger) classLogger.clone();
        logger.setFunctionToBeLogged(SFUNC);

        if (NorriviaCOALA.m_DEBUG_ON) {    
            logger.entering();
            logger.info("Starting with Authentification...");

            logger.finest("Given xml:\n" + NorriviaXml);

            // Only the PIN length is logged, never the PIN itself.
            logger.finest("Pin-Laenge:" + Pin.length());
        }

        String rcNr = "0";
        String rueckgabeTxt = "";
        String stackTxt = "";

        try {
            // The result of the signature is read back afterwards with getReadySignedXml, so these
            // two device calls belong together.
            preparedSignDevice.makeNutzdatenSignatur(NorriviaXml, Pin);

            if (NorriviaCOALA.m_DEBUG_ON) {
                logger.info("Authentification done");
            }
        }
        catch (NorriviaException ex) {
            if (DEBUG_ON) ex.printStackTrace();
            if (rcNr.equalsIgnoreCase("0")) {
                rcNr = ex.getFehlerNr();
                this.handleException(ex, logger, rcNr);
                rueckgabeTxt = ex.getInfo();
                stackTxt = ex.getMessage();
            }
        }

        // readySignedXml stays empty when signing threw, which sends the method into the error
        // branch below.
        String readySignedXml = "";
        if (rcNr.equalsIgnoreCase("0")) {

            readySignedXml = preparedSignDevice.getReadySignedXml();
            if (NorriviaCOALA.m_DEBUG_ON) {
                logger.info("Returning authentificated xml.");
                logger.finest("Authentificated xml:\n" + readySignedXml);
                logger.exiting();
            }

            if (rcNr.equalsIgnoreCase("0")) {
                rcNr = NorriviaXMLWorker.tag2tagBetween(readySignedXml, "Code");
                rueckgabeTxt = NorriviaXMLWorker.tag2tagBetween(readySignedXml, "Text");
                // Searching from the first "Stack" picks the Text element that follows it, not the
                // first Text element, which the line above already reads as the return text.
                stackTxt = NorriviaXMLWorker.tag2tagBetween(readySignedXml.substring(readySignedXml.indexOf("Stack")), "Text");
                if (NorriviaCOALA.m_DEBUG_ON) {
                    logger.info("Authentification NOT successful");
                }
            }
        }

        // A result that begins directly with "<TransferHeader", or is empty, counts as not signed.
        // It is replaced by an error document built from the input's transfer header with an empty
        // DatenTeil, so none of the caller's data is returned.
        if (readySignedXml.startsWith("<TransferHeader") || readySignedXml.equalsIgnoreCase("")) {
            if (NorriviaCOALA.m_DEBUG_ON) {
                logger.info("Authentification NOT successful");
            }

            Norrivia_THeader theader = new Norrivia_THeader(NorriviaXml);

            Norrivia_ReturnCode rcHeader = new Norrivia_ReturnCode();
            rcHeader.setRueckgabecode(rcNr);
            rcHeader.setStackcode(rcNr);
            // The stack text stands in when no readable return text was set.
            if (rueckgabeTxt.equals("")) {
                rueckgabeTxt = stackTxt ;
            }
            rcHeader.setRueckgabetext(rueckgabeTxt);
            rcHeader.setStacktext(stackTxt);

            theader.setRc(rcHeader);

            readySignedXml = Norrivia_XMLStruktur.builtNorriviaXML(theader, "<DatenTeil></DatenTeil>");
        }

        return (readySignedXml);
    }

    
    /**
    * function to build a signature over the <em>DatenTeil</em> of the <em>NorriviaXml</em> document<br/>
    * This function call is independent to the {@link #makeNorriviaXmlSign} function.
    * The SigUser of the signed document is coded with {@link NorriviaCOALA#makeCoding}.
    * <p>                               
    * @param NorriviaXml (<code>String</code>) - valid COALA XML-document
    * @param Pin (<code>String</code>) - PIN from user to acces the signature card
        * @param preparedSignDevice (<code>PreparedSigDevice</code>) - prepared object of the signature device
        * @return signed Norrivia XML (<code>String</code>)
    */
    public String makeNorriviaXmlAuth(  String NorriviaXml , String Pin , PreparedSigDevice preparedSignDevice )  throws NorriviaException  {
        
        final String SFUNC = "makeNorriviaXmlAuth";
        CoalaLogger logger = (CoalaLogger) classLogger.clone() ;
        logger.setFunctionToBeLogged(SFUNC);

        
        if (NorriviaCOALA.m_DEBUG_ON) {
            logger.entering();
            logger.info("Starting with Authentification..."); 
            logger.finest("Given xml:\n" + NorriviaXml) ;
            // Only the PIN length is logged, never the PIN itself.
            logger.finest("Pin-Laenge:" + Pin.length()) ;
        }

        // Precondition: the instance must have been built with a non-null NorriviaCOALA, because
        // makeCoding is needed below. Otherwise the call fails at once with 02002001, before the
        // device is used.
        if (norriviaCOALA == null) {
            throw new NorriviaException(
                        "Es trat ein allgemeiner Fehler auf; M\u00f6gliche Ursache: "
                    + "es wurde nicht der Konstrukter NorriviaCOALASig(NorriviaCOALA) verwendet.",
                    "02002001") ;
        }
        
        String rcNr = "0";
        String rueckgabeTxt = "" ;
        String stackTxt = "" ;

        try { 
            preparedSignDevice.makeDatenteilSignatur(NorriviaXml, Pin);

            if (NorriviaCOALA.m_DEBUG_ON) {
                logger.info("Authentification done");
            }                
        }
        catch (NorriviaException ex)
        {
            if (DEBUG_ON) ex.printStackTrace();
            if (rcNr.equalsIgnoreCase("0")) {
                rcNr = ex.getFehlerNr();
                this.handleException(ex, logger, rcNr);
                rueckgabeTxt = ex.getInfo();
                stackTxt = ex.getMessage();
            }
        }
        
        String readySignedXml = "";
        if (rcNr.equalsIgnoreCase("0")) {
            
            readySignedXml = preparedSignDevice.getReadySignedXml() ;
            
            // rcNr now holds the Code of the signed document. Any value other than "0" sends the
            // method to the error document at the end.
            rcNr = NorriviaXMLWorker.tag2tagBetween(readySignedXml, "Code");
            rueckgabeTxt = NorriviaXMLWorker.tag2tagBetween(readySignedXml, "Text");
            // Searching from the first "Stack" picks the Text element that follows it, not the
            // first Text element read just above.
            stackTxt = NorriviaXMLWorker.tag2tagBetween(readySignedXml.substring(readySignedXml.indexOf("Stack")), "Text");
            

            try
            {
                if (!readySignedXml.equalsIgnoreCase("")) {
                        // The DatenTeil of the signed document is passed to builtNorriviaXML in the
                        // same place where the error paths pass a complete <DatenTeil> element.
                        String datenteilCry = NorriviaXMLWorker.tag2tag(readySignedXml, "DatenTeil");
                        String sigUserUncry = NorriviaXMLWorker.tag2tagBetween(readySignedXml, "SigUser");
                        // The plain SigUser value is replaced by its makeCoding form. The header
                        // is rebuilt from the signed document, not from the input.
                        String sigUserCry = norriviaCOALA.makeCoding(sigUserUncry);

                        Norrivia_THeader theader = new Norrivia_THeader(readySignedXml);
                        theader.setSigUser(sigUserCry);

                        readySignedXml = Norrivia_XMLStruktur.builtNorriviaXML(theader, datenteilCry);
                }
                
            }
            catch(NorriviaException ex)
            {
                if (DEBUG_ON) ex.printStackTrace();
                // The first recorded error wins. If the signed document already carried a non-"0"
                // Code, a later exception is logged by nothing here and does not change the
                // reported code.
                if (rcNr.equalsIgnoreCase("0")) {
                    rcNr = ex.getFehlerNr() ;
                    this.handleException(ex, logger, rcNr);
                    rueckgabeTxt = ex.getInfo() ;
                    stackTxt = ex.getMessage() ;
                }
            }
            catch(Exception e)
            {
                if (DEBUG_ON) e.printStackTrace();
                if (rcNr.equalsIgnoreCase("0")) {
                    // Any failure other than an NorriviaException while recoding SigUser is reported
                    // as 02002003.
                    this.handleException(e, logger, "02002003");
                    rcNr = "02002003" ;
                    rueckgabeTxt = "Beim Verschl\u00fcsseln des Tag SigUser trat ein Fehler auf.";
                    stackTxt = "makeNorriviaXmlAuth: Beim Verschl\u00fcsseln des Tag SigUser trat ein Fehler auf."
                                    + e.getMessage();
                }
            }	

            if (NorriviaCOALA.m_DEBUG_ON) {
                logger.info("Coding (SigUser) done");
            }
                
            if (NorriviaCOALA.m_DEBUG_ON) {
                logger.info("Returning authentificated xml.");
                logger.finest("Authentificated xml:\n" + readySignedXml) ;
                logger.exiting();
            }
        }
        
        // A non-"0" code, an empty result, or a result that begins directly with "<TransferHeader"
        // all yield an error document. That document is built from the caller's own transfer
        // header and has an empty DatenTeil.
        if (!rcNr.equalsIgnoreCase("0") || readySignedXml.startsWith("<TransferHeader") || readySignedXml.equalsIgnoreCase(""))
        {
            Norrivia_THeader theader = new Norrivia_THeader(NorriviaXml);

            Norrivia_ReturnCode rcHeader = new Norrivia_ReturnCode();
            rcHeader.setRueckgabecode(rcNr);
            rcHeader.setStackcode(rcNr);
            // The stack text stands in when no readable return text was set, so the return code
            // carries at least one of the two texts.
            if (rueckgabeTxt.equals("")) {
                rueckgabeTxt = stackTxt ;
            }
            rcHeader.setRueckgabetext(rueckgabeTxt);
            rcHeader.setStacktext(stackTxt);

            theader.setRc(rcHeader);

            readySignedXml = Norrivia_XMLStruktur.builtNorriviaXML(theader, "<DatenTeil></DatenTeil>");
	}
        
        return readySignedXml;
    }
    
    /**
    * function to build a signature over the <em>DatenTeil</em> of the <em>NorriviaXml</em> document<br/>
    * Same as {@link #makeNorriviaXmlAuth(String, String, PreparedSigDevice)}; <code>name</code> and
    * <code>vorname</code> are ignored.
    * @param NorriviaXml (<code>String</code>) - valid COALA XML-document
    * @param Pin (<code>String</code>) - PIN from user to access the signature card
    * @param preparedSignDevice (<code>PreparedSigDevice</code>) - prepared object of the signature device
   * @param name (<code>String</code>) - not used
   * @param vorname (<code>String</code>)  - not used
    * @return signed Norrivia XML (<code>String</code>)
    */
    public String makeNorriviaXmlAuth(  String NorriviaXml , String Pin , 
                            PreparedSigDevice preparedSignDevice,
                            String name, String vorname ) 
                                        throws NorriviaException {

        // name and vorname are accepted for compatibility of the signature but not passed on.
        return this.makeNorriviaXmlAuth(NorriviaXml, Pin, preparedSignDevice );
    }
    
    
    /**
    * function to get the BASE64-encoded public encryption certificate of the token<br/>
    *
    * <p>                               
    * @param token_id (<code>int</code>) - number of token-id. Use one of 
       *      {@link #ELSTERSOFTTOKEN_ID},  {@link #ELSTERHARDTOKEN_ID}, 
       *      {@link #EXTERNHARDTOKEN_ID}, {@link #EXTERNMOBILTOKEN_ID}
   * @param token_param (<code>String</code>)  - path or name with extra informations
   *   to the token, given by parameter token_id
   * @param pin (<code>String</code>)  - PIN of actual customer to use token
    * @return encrCert (BASE-64 encoded public encryption certificate as <code>String</code>)
    */
    public String getTransportKeyFromCert( int token_id, String token_param, String pin )
                                    throws NorriviaException, Exception {
        int token_subId = -1;
        // Only ELSTERHARDTOKEN_ID is paired with ST_ELSTERSTICK_ID, and every other token id gets
        // ST_NOSUBTYPE_ID. ST_ALADDINSTICK_ID is reachable only through the overload that takes
        // token_subId.
        if (token_id == ELSTERHARDTOKEN_ID) {
            //diese Werte sind fuer die Lib-Funktion "openSecurityDevice(tokenId, tokenSubId)" gesetzt
            token_subId = ST_ELSTERSTICK_ID ;
        } else {
            token_subId = ST_NOSUBTYPE_ID ;
        }

        return this.getTransportKeyFromCert( token_id, token_subId, token_param, pin );
    }


    /**
    * function to get the BASE64-encoded public encryption certificate of the token<br/>
    *
    * <p>
    * @param token_id (<CODE>int</CODE>) - number of token-id. Use one of
       *           {@link #ELSTERSOFTTOKEN_ID},  {@link #ELSTERHARDTOKEN_ID},
       *           {@link #EXTERNHARDTOKEN_ID}, {@link #EXTERNMOBILTOKEN_ID}
   * @param token_subId (<CODE>int</CODE>) - sub-id to specify the token more in detail<br>
   *                                         use one of
   *    {@link #ST_NOSUBTYPE_ID}, {@link #ST_ELSTERSTICK_ID} or {@link #ST_ALADDINSTICK_ID}
   * @param token_param (<CODE>String</CODE>)  - path or name with extra informations
   *   to the token, given by parameter token_id
   * @param pin (<code>String</code>)  - PIN of actual customer to use token
    * @return encrCert (BASE-64 encoded public encryption certificate as <CODE>String</CODE>)
    */
    public String getTransportKeyFromCert( int token_id, int token_subId,
                                    String token_param, String pin )
                            throws NorriviaException, Exception {
        
        final String SFUNC = "getTransportKeyFromCert: " ;
        CoalaLogger logger = (CoalaLogger) classLogger.clone() ;
        logger.setFunctionToBeLogged(SFUNC);

        String keyCertBase64 = "";
        try {
            TokenParamSpec tokenParamSpec = null;
            SecurityDevice securityDevice = null;
                        
            // openSecurityDevice(int) is tried first, openSecurityDevice(int,int) otherwise
            SecurityDeviceFactory sdf = new SecurityDeviceFactory() ;
            Class c = sdf.getClass() ;
            boolean merker = false ;
            try {
                Method m = c.getMethod("openSecurityDevice", new Class[] {int.class}) ;
                if (NorriviaCOALA.m_DEBUG_ON) logger.finest("getTransportKeyFromCert: Methode openSecurityDevice(int) gefunden");
                // Method.invoke takes the arguments as objects and unboxes each Integer to the
                // declared int parameter.
                Integer arg[] = {new Integer(token_id)};                
                securityDevice = (SecurityDevice)m.invoke(sdf, (Object[])arg);
                if (NorriviaCOALA.m_DEBUG_ON) logger.finest("getTransportKeyFromCert: Methode openSecurityDevice(int) erfolgreich aufgerufen");
                merker = true ;
            }
            catch (SecurityException e) {
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalArgumentException e) {
                if (NorriviaCOALA.m_DEBUG_ON) {
                    logger.severe("getTransportKeyFromCert: Methode openSecurityDevice(int) konnte nicht aufgerufen werden; "+e.getMessage());
                    throw e ;
                }
            }
            catch (IllegalAccessException e) {
                if (NorriviaCOALA.m_DEBUG_ON) {
                    logger.severe("getTransportKeyFromCert: Methode openSecurityDevice(int) konnte nicht aufgerufen werden; "+e.getMessage());
                    throw e ;
                }
            }
            catch (InvocationTargetException e) {
                if (NorriviaCOALA.m_DEBUG_ON) {
                    logger.severe("getTransportKeyFromCert: Methode openSecurityDevice(int) konnte nicht aufgerufen werden; "+e.getMessage());
                    throw e ;
                }
            }
                          
            // merker is set only after the one-argument call has returned a device. Any other
            // outcome of the first attempt leads here to the two-argument form.
            if (merker == false) {
               try {
                Method m = c.getMethod("openSecurityDevice", new Class[] {int.class, int.class}) ;
                if (NorriviaCOALA.m_DEBUG_ON) logger.finest("getTransportKeyFromCert: Methode openSecurityDevice(int,int) gefunden");
                Integer arg[] = {new Integer(token_id), new Integer(token_subId)};                
                securityDevice = (SecurityDevice)m.invoke(sdf, (Object[])arg);
                if (NorriviaCOALA.m_DEBUG_ON) logger.finest("getTransportKeyFromCert: Methode openSecurityDevice(int,int) erfolgreich aufgerufen");
              }
              catch (SecurityException e) {
                if (NorriviaCOALA.m_DEBUG_ON) {
                    logger.severe("getTransportKeyFromCert: Methode openSecurityDevice(int,int) konnte nicht gefunden werden; "+e.getMessage());
                }
                throw e ;
              }
              catch (NoSuchMethodException e) {
                if (NorriviaCOALA.m_DEBUG_ON) {
                    logger.severe("getTransportKeyFromCert: Methode openSecurityDevice(int,int) konnte nicht gefunden werden; "+e.getMessage());
                }
                throw e ;
              }
              catch (IllegalArgumentException e) {
                if (NorriviaCOALA.m_DEBUG_ON) {
                    logger.severe("getTransportKeyFromCert: Methode openSecurityDevice(int,int) konnte nicht aufgerufen werden; "+e.getMessage());
                }
                throw e ;
              }
              catch (IllegalAccessException e) {
                if (NorriviaCOALA.m_DEBUG_ON) {
                    logger.severe("getTransportKeyFromCert: Methode openSecurityDevice(int,int) konnte nicht aufgerufen werden; "+e.getMessage());
                }
                throw e ;
              }
              catch (InvocationTargetException e) {
                if (NorriviaCOALA.m_DEBUG_ON) {
                    logger.severe("getTransportKeyFromCert: Methode openSecurityDevice(int,int) konnte nicht aufgerufen werden; "+e.getMessage());
                }
                // the device's own error, as the catches below expect it
                throw e.getTargetException() instanceof Exception ? (Exception) e.getTargetException() : e;
              }
            }
            
            // The device has to be initialised with the token parameters before getEncrCert or
            // decrypt is called on it.
            tokenParamSpec = new TokenParamSpec( token_param );
            byte[] cert;
            try {
                securityDevice.init( tokenParamSpec );
                cert = securityDevice.getEncrCert( pin );
            } finally {
                // the device is released once the certificate is read, also when that fails
                securityDevice.release();
            }
            // The Base64 bytes are ASCII, so converting them with the default charset keeps the
            // text unchanged for ASCII-compatible charsets.
            keyCertBase64 = new String( CodingDef.encodeB64(cert) );
        }
        catch (SecurityDeviceException ex) {
            // Device errors map to 02012001 and I/O errors to 02012002. Any other exception leaves
            // the method unchanged, as the throws clause allows.
            throw new  NorriviaException(
                        SFUNC 
                        + "Fehler beim Zugriff auf Ihr Verschluesselungszertifikat"
                        , "02012001", ex.getMessage());
        }
        catch (IOException ex) {
        	throw new  NorriviaException(
                    SFUNC
                    + "Beim Zugriff auf Ihr Zertifikat trat ein Initialisierungsfehler auf."
                    , "02012002", ex.getMessage()) ;
        }
        return keyCertBase64 ;
    }
    
    
    /**
    * function to get the BASE64-encoded public encryption certificate of the prepared signature device<br/>
    *
    * <p>                               
       * @param pin (<code>String</code>)  - PIN of actual customer to use token
        * @param preparedSignDevice (<code>PreparedSigDevice</code>) - prepared object of the signature device
        * @return encrCert (BASE64-encoded public encryption certificate as String)  
    */  
    public String getTransportKeyFromCert( String pin, PreparedSigDevice preparedSignDevice )  throws NorriviaException  {

        final String SFUNC = "getTransportKeyFromCert(PreparedSigDevice preparedSignDevice): " ;

        CoalaLogger logger = (CoalaLogger) classLogger.clone() ;
        logger.setFunctionToBeLogged(SFUNC);

        
        if (NorriviaCOALA.m_DEBUG_ON) {    
            logger.entering();
        }
        
        // The PIN is passed straight to the prepared device, and nothing here checks or logs it.
        String keyCertBase64 = preparedSignDevice.getEncrCert(pin) ;
          
        if (NorriviaCOALA.m_DEBUG_ON) logger.exiting();
            
        return (keyCertBase64);
    }
    
    
    
    
    /**
    * decrypts the Nutzdaten of a response and returns them within a rebuilt NorriviaXML
   * <p>                               
   * 
   *
 * @param NorriviaXML_cryptedND - the (still) encrypted response
    * @param token_id (<CODE>int</CODE>) - number of token-id
    * @param token_param (<CODE>String</CODE>)  - path or name with extra informations to the token
    * @param pin (<code>String</code>)  - PIN of actual customer to use token
   *
   * @return NorriviaXML with decrypted Nutzdaten
   */	
        public String decodeWithCertificate( String NorriviaXML_cryptedND,
                int token_id, String token_param, String pin )
        throws NorriviaException { 

        int token_subId = -1;
        // Only ELSTERHARDTOKEN_ID is paired with ST_ELSTERSTICK_ID, and every other token id gets
        // ST_NOSUBTYPE_ID. ST_ALADDINSTICK_ID is reachable only through the overload that takes
        // token_subId.
        if (token_id == ELSTERHARDTOKEN_ID) {
                //diese Werte sind fuer die Lib-Funktion "openSecurityDevice(tokenId, tokenSubId)" gesetzt
                token_subId = ST_ELSTERSTICK_ID ;
        } else {
                token_subId = ST_NOSUBTYPE_ID ;
        }

        return this.decodeWithCertificate( NorriviaXML_cryptedND,
                token_id, token_subId,
                token_param, pin ) ;
    }

    /**
    * decrypts the Nutzdaten of a response and returns them within a rebuilt NorriviaXML
    * <p>
    *
    * @param NorriviaXML_cryptedND - the (still) encrypted response
    * @param token_id (<CODE>int</CODE>) - number of token-id. Use one of
       *           {@link #ELSTERSOFTTOKEN_ID},  {@link #ELSTERHARDTOKEN_ID},
       *           {@link #EXTERNHARDTOKEN_ID}, {@link #EXTERNMOBILTOKEN_ID}
   * @param token_subId (<CODE>int</CODE>) - sub-id to specify the token more in detail<br>
   *                                         use one of
   *    {@link #ST_NOSUBTYPE_ID}, {@link #ST_ELSTERSTICK_ID} or {@link #ST_ALADDINSTICK_ID}
   * @param token_param (<CODE>String</CODE>)  - path or name with extra informations
   *   to the token, given by parameter token_id
    * @param pin (<code>String</code>)  - PIN of actual customer to use token
   * @return NorriviaXML with decrypted Nutzdaten
   */	
        public String decodeWithCertificate( String NorriviaXML_cryptedND,
                int token_id, int token_subId,
                String token_param, String pin )
        throws NorriviaException {   


        final String SFUNC =
            "#decodeWithCertificateNorriviaXML_ND( String, String, String )";

        CoalaLogger logger = (CoalaLogger) classLogger.clone() ;
        logger.setFunctionToBeLogged(SFUNC);

        if (DEBUG_ON) {        
            logger.entering();
        }

        //Initialisieren der Variablen
        String rcNr                 = "0";
        String rueckgabeTxt         = "";
        String stackTxt             = "";

        Norrivia_ReturnCode rcHeader = new Norrivia_ReturnCode();

        if (DEBUG_ON) logger.finest("building THeader");

        Norrivia_THeader th = new Norrivia_THeader();
        String uebergXML = NorriviaXML_cryptedND;

        String datenTeil = "";


        try {

            // The return code is preset to success with empty texts. A run without errors
            // therefore returns code "0", and the header is overwritten only in the error branch
            // below.
            rcHeader.setRueckgabecode("0");
            rcHeader.setRueckgabetext("");
            rcHeader.setStackcode("");
            rcHeader.setStacktext("");

            th.setRc(rcHeader);
            // The transfer header is taken from the whole incoming document. Only its return code
            // is replaced afterwards.
            th.setTHeader(uebergXML);

            if (DEBUG_ON) logger.finest("done, building NHeader");

            Norrivia_NHeader nh = new Norrivia_NHeader(NorriviaXML_cryptedND);

            if (DEBUG_ON) logger.finest("done, checking NHeader");

            // Counts exact occurrences of the opening tag "<Nutzdatenblock>". Each search starts
            // one character after the last hit. A tag written with attributes or extra whitespace
            // is not counted. Example: a document with two blocks gives zaehl 2 and error
            // 01011003, and one with none gives 01011002.
            int i=0, zaehl=0;
            for (i=uebergXML.indexOf( "<Nutzdatenblock>", i ) ;
                i!=-1 ;
                i=uebergXML.indexOf( "<Nutzdatenblock>", i+1 ))
            {
                zaehl++;
            }
            if (zaehl==0) { //kein Nutzdatenblock vorhanden
                throw new NorriviaException( "decodeWithCertificate(): Aufbau der XML-Struktur fehlerhaft - "
                        +"kein Nutzdatenblock vorhanden."
                        ,"01011002" );
            }
            if (zaehl>1) { //mehr als ein Nutzdatenblock vorhanden
                throw new NorriviaException( "decodeWithCertificate(): Diese Methode "
                        +"unterst\u00fctzt keine Sammellieferungen."
                        ,"01011003" );
            }

            if (DEBUG_ON) logger.finest("done, decrypt Nutzdaten");         

            // Empty Nutzdaten skip Base64 decoding, device access and decompression. The rebuilt
            // DatenTeil then holds an empty <Nutzdaten></Nutzdaten>.
            String ndString_cry = NorriviaXMLWorker.tag2tagBetween(uebergXML, "Nutzdaten");
            String ndString_uncry = "";

            if (!ndString_cry.equalsIgnoreCase("")) {
                // The Base64 text is turned into bytes with the configured encoding before
                // decoding. Base64 characters are plain ASCII, so any ASCII-compatible encoding
                // gives the same bytes.
                byte[] verSchl = ndString_cry.getBytes(norriviaCOALA.getEncoding());
                byte[] ndByte_uncry; 
                ByteArrayOutputStream baos;

                InputStream is =  new ByteArrayInputStream(verSchl);                     
                is = new Base64InputStream(is); 
                // Umwandeln base64 -> byte
                baos = new ByteArrayOutputStream();

                // Reads at most 1024 bytes per call until read returns -1. Example: 2500 decoded
                // bytes arrive as 1024, 1024 and 452.
                byte[] buffer = new byte[1024];
                int bytes = is.read(buffer);
                while (bytes > 0) {
                    baos.write(buffer, 0, bytes);
                    bytes = is.read(buffer);
                }
                is.close();
                baos.flush();
                baos.close();

                verSchl = baos.toByteArray();

                TokenParamSpec tokenParamSpec = null;
                SecurityDevice securityDevice = null;

                SecurityDeviceFactory sdf = new SecurityDeviceFactory() ;
                Class c = sdf.getClass() ;
                boolean merker = false ;
                try {
                    Method m = c.getMethod("openSecurityDevice", new Class[] {int.class}) ;
                    if (NorriviaCOALA.m_DEBUG_ON) logger.finest("decodeWithCertificate: Methode openSecurityDevice(int) gefunden");
                    Integer arg[] = {new Integer(token_id)};                
                    securityDevice = (SecurityDevice)m.invoke(sdf, (Object[])arg);
                    if (NorriviaCOALA.m_DEBUG_ON) logger.finest("decodeWithCertificate: Methode openSecurityDevice(int) erfolgreich aufgerufen");
                    merker = true ;
                }
                catch (SecurityException e) {
                }
                catch (NoSuchMethodException e) {
                }
                catch (IllegalArgumentException e) {
                    if (NorriviaCOALA.m_DEBUG_ON) {
                        logger.severe("decodeWithCertificate: Methode openSecurityDevice(int) konnte nicht aufgerufen werden; "+e.getMessage());
                        throw e ;
                    }
                }
                catch (IllegalAccessException e) {
                    if (NorriviaCOALA.m_DEBUG_ON) {
                        logger.severe("decodeWithCertificate: Methode openSecurityDevice(int) konnte nicht aufgerufen werden; "+e.getMessage());
                        throw e ;
                    }
                }
                catch (InvocationTargetException e) {
                    if (NorriviaCOALA.m_DEBUG_ON) {
                        logger.severe("decodeWithCertificate: Methode openSecurityDevice(int) konnte nicht aufgerufen werden; "+e.getMessage());
                        throw e ;
                    }
                }

                if (merker == false) {
                    try {
                        Method m = c.getMethod("openSecurityDevice", new Class[] {int.class, int.class}) ;
                        if (NorriviaCOALA.m_DEBUG_ON) logger.finest("decodeWithCertificate: Methode openSecurityDevice(int,int) gefunden");
                        Integer arg[] = {new Integer(token_id), new Integer(token_subId)};                
                        securityDevice = (SecurityDevice)m.invoke(sdf, (Object[])arg);
                        if (NorriviaCOALA.m_DEBUG_ON) logger.finest("decodeWithCertificate: Methode openSecurityDevice(int,int) erfolgreich aufgerufen");
                    }
                    catch (SecurityException e) {
                        if (NorriviaCOALA.m_DEBUG_ON) {
                            logger.severe("decodeWithCertificate: Methode openSecurityDevice(int,int) konnte nicht gefunden werden; "+e.getMessage());
                        }
                        throw e ;
                    }
                    catch (NoSuchMethodException e) {
                        if (NorriviaCOALA.m_DEBUG_ON) {
                            logger.severe("decodeWithCertificate: Methode openSecurityDevice(int,int) konnte nicht gefunden werden; "+e.getMessage());
                        }
                        throw e ;
                    }
                    catch (IllegalArgumentException e) {
                        if (NorriviaCOALA.m_DEBUG_ON) {
                            logger.severe("decodeWithCertificate: Methode openSecurityDevice(int,int) konnte nicht aufgerufen werden; "+e.getMessage());
                        }
                        throw e ;
                    }
                    catch (IllegalAccessException e) {
                        if (NorriviaCOALA.m_DEBUG_ON) {
                            logger.severe("decodeWithCertificate: Methode openSecurityDevice(int,int) konnte nicht aufgerufen werden; "+e.getMessage());
                        }
                        throw e ;
                    }
                    catch (InvocationTargetException e) {
                        if (NorriviaCOALA.m_DEBUG_ON) {
                            logger.severe("decodeWithCertificate: Methode openSecurityDevice(int,int) konnte nicht aufgerufen werden; "+e.getMessage());
                        }
                        // the device's own error, as the catches below expect it
                        throw e.getTargetException() instanceof Exception ? (Exception) e.getTargetException() : e;
                    }
                }
 
                tokenParamSpec = new TokenParamSpec( token_param );
                try {
                    securityDevice.init( tokenParamSpec );
                    ndByte_uncry = securityDevice.decrypt( verSchl, pin );
                } finally {
                    // the device is released once the data are decrypted, also when that fails
                    securityDevice.release();
                }
                baos = new ByteArrayOutputStream();
                // Steps run in the reverse order of how the Nutzdaten were packed: Base64
                // decoding, then decryption, then GZIP decompression. Swapping any two of them
                // makes the next step fail on its input.
                InputStream is2 =  new GZIPInputStream( new ByteArrayInputStream(ndByte_uncry) ); 
                bytes = is2.read(buffer);
                while (bytes > 0) {
                    baos.write(buffer, 0, bytes);
                    bytes = is2.read(buffer);
                }
                is2.close();
                baos.flush();
                baos.close();
                ndByte_uncry = baos.toByteArray();
                // The decompressed bytes are turned into text with the library's encoding.
                ndString_uncry = new String(ndByte_uncry, norriviaCOALA.getEncoding());

                if (DEBUG_ON) {
                    logger.finest( "### Entschluesselter ND-Teil: " + ndString_uncry );
                    logger.finest( "### L\u00e4nge: " + ndString_uncry.length() );
                }
            }
            else ndString_uncry = "" ;

            if (DEBUG_ON) logger.finest("done, building DatenTeil...");

            // The DatenTeil is rebuilt from the Nutzdatenheader of the input and the decrypted
            // Nutzdaten wrapped in their element.
            datenTeil = Norrivia_XMLStruktur.builtNorriviaDatenTeil
                                        (nh,
                                                "<Nutzdaten>" + ndString_uncry + "</Nutzdaten>");

        }
        catch ( NorriviaException e ) {
            // An NorriviaException keeps its own error number, such as 01011002 or 01011003 from the
            // block check. Every other exception is reported as 01011001.
            rcNr = e.getFehlerNr();
            this.handleException(e, logger, rcNr) ;
            rueckgabeTxt = "Fehler beim Entschl\u00fcsseln der Nutzdaten aufgetreten.";
            stackTxt = "decodeNorriviaXML_ND(): " + e.getMessage();
        }
        catch ( Exception ex ) {
            this.handleException(ex, logger, "01011001") ;
            rcNr = "01011001" ;
            rueckgabeTxt = "Fehler beim Entschl\u00fcsseln der Nutzdaten aufgetreten.";
            stackTxt = "decodeNorriviaXML_ND(): Allgemeiner Fehler bei der Entschl\u00fcsselung oder Entkomprimierung:" + ex.getMessage();
        }

        if (DEBUG_ON) logger.finest("done, setting Status...");

        if (DEBUG_ON) logger.finest("done, setting Rc...");

        // Only a non-"0" code replaces the preset success return code. If no readable text was
        // set, the stack text is used for both text fields.
        if (!rcNr.equalsIgnoreCase("0")) {
            rcHeader.setRueckgabecode(rcNr);
            rcHeader.setStackcode(rcNr); 
            if (rueckgabeTxt.equals("")) {
                rueckgabeTxt = stackTxt ;
            }
            rcHeader.setRueckgabetext(rueckgabeTxt);
            rcHeader.setStacktext(stackTxt);
            th.setRc(rcHeader);
        }

        if (DEBUG_ON) logger.finest("done, rebuilding NorriviaXML...");

        // On failure no DatenTeil was built. An empty DatenTeil element keeps the rebuilt document
        // complete without returning any of the encrypted data.
        if (datenTeil.equals("")) datenTeil = "<DatenTeil></DatenTeil>";

        String rc = Norrivia_XMLStruktur.builtNorriviaXML(th, datenTeil);

        // The string from getXmlEncoding is put in front of the rebuilt document. Only the decode
        // methods do this; the sign methods return the document without it.
        rc = this.norriviaCOALA.getXmlEncoding() + rc ;

        if (NorriviaCOALA.m_DEBUG_ON) {
            logger.finest( "all done Rc-XML:\r\n" + rc );
            logger.exiting();
        }

        return rc;
    } 
        
        
    /**
     * decrypts the Nutzdaten of a response with the prepared signature device and returns them
     * within a rebuilt NorriviaXML
     * <p>                               
        * @param NorriviaXML_cryptedND - the (still) encrypted response
        * @param pin (<code>String</code>) - PIN from user to acces the signature card
        * @param preparedSignDevice (<code>PreparedSigDevice</code>) - prepared object of the signature device
        * @return NorriviaXML with decrypted Nutzdaten (<code>String</code>)
    * @exception <b>NorriviaException</b> - General errors are returned within the xml
     */    
    public String decodeWithCertificate (String NorriviaXML_cryptedND, String pin, 
                                                PreparedSigDevice preparedSignDevice ) 
                                                        throws NorriviaException { 

        final String SFUNC = "#decodeWithCertificateNorriviaXML_ND( String, String, String )";

        CoalaLogger logger = (CoalaLogger) classLogger.clone();
        logger.setFunctionToBeLogged(SFUNC);

        if (DEBUG_ON) {
            logger.entering();
            logger.finest("xml:" + NorriviaXML_cryptedND) ;
        }

        //Initialisieren der Variablen
        String rcNr = "0";
        String rueckgabeTxt = "";
        String stackTxt = "";

        Norrivia_ReturnCode rcHeader = new Norrivia_ReturnCode();

        if (DEBUG_ON)
            logger.finest("building THeader");

        Norrivia_THeader th = new Norrivia_THeader();
        String uebergXML = NorriviaXML_cryptedND;

        String datenTeil = "";

        try
        {
            rcHeader.setRueckgabecode("0");
            rcHeader.setRueckgabetext("");
            rcHeader.setStackcode("");
            rcHeader.setStacktext("");

            th.setRc(rcHeader);
            th.setTHeader(uebergXML);

            if (DEBUG_ON)
                logger.finest("done, building NHeader");

            Norrivia_NHeader nh = new Norrivia_NHeader(NorriviaXML_cryptedND);

            if (DEBUG_ON)
                logger.finest("done, checking NHeader");

            int i = 0, zaehl = 0;
            for (i = uebergXML.indexOf("<Nutzdatenblock>", i); i != -1; i = uebergXML
                    .indexOf("<Nutzdatenblock>", i + 1)) {
                zaehl++;
            }
            if (zaehl == 0) { // kein Nutzdatenblock vorhanden
                throw new NorriviaException(
                        "decodeWithCertificate(): Aufbau der XML-Struktur fehlerhaft - "
                                + "kein Nutzdatenblock vorhanden.", "01011002");
            }
            if (zaehl > 1) { // mehr als ein Nutzdatenblock vorhanden
                throw new NorriviaException(
                        "decodeWithCertificate(): Diese Methode "
                                + "unterst\u00fctzt keine Sammellieferungen.",
                        "01011003");
            }

            if (DEBUG_ON)
                logger.finest("done, decrypt Nutzdaten");

            String ndString_cry = NorriviaXMLWorker.tag2tagBetween(uebergXML, "Nutzdaten");
            String ndString_uncry = "";

            if (!ndString_cry.equalsIgnoreCase("")) {
                byte[] verSchl = ndString_cry.getBytes(norriviaCOALA.getEncoding());
                byte[] ndByte_uncry; 
                ByteArrayOutputStream baos;

                InputStream is =  new ByteArrayInputStream(verSchl);                     
                is = new Base64InputStream(is); 
                // Umwandeln base64 -> byte
                baos = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int bytes = is.read(buffer);
                while (bytes > 0) {
                    baos.write(buffer, 0, bytes);
                    bytes = is.read(buffer);
                }
                is.close();
                baos.flush();
                baos.close();

                verSchl = baos.toByteArray();

                // The prepared device is used as given; no factory lookup or init takes place in
                // this variant.
                ndByte_uncry = preparedSignDevice.decrypt( verSchl, pin );
                baos = new ByteArrayOutputStream();
                //  Entkomprimieren der entschluesselten Nutzdaten
                InputStream is2 =  new GZIPInputStream( new ByteArrayInputStream(ndByte_uncry) ); 
                bytes = is2.read(buffer);
                while (bytes > 0) {
                    baos.write(buffer, 0, bytes);
                    bytes = is2.read(buffer);
                }
                is2.close();          
                baos.flush();
                baos.close();
                ndByte_uncry = baos.toByteArray();
                // The decompressed bytes are turned into text with the configured encoding, the
                // same one used for the Base64 text.
                ndString_uncry = new String(ndByte_uncry, norriviaCOALA.getEncoding());

                if (DEBUG_ON) {
                    logger.finest( "### Entschluesselter ND-Teil: " + ndString_uncry );
                    logger.finest( "### L\u00e4nge: " + ndString_uncry.length() );
                }
            }
            else ndString_uncry = "" ;

            if (DEBUG_ON) logger.finest("done, building DatenTeil...");

            // The DatenTeil is rebuilt from the Nutzdatenheader of the input and the decrypted
            // Nutzdaten wrapped in their element.
            datenTeil = Norrivia_XMLStruktur.builtNorriviaDatenTeil
            (nh, "<Nutzdaten>" + ndString_uncry + "</Nutzdaten>");
        }			
        catch ( NorriviaException e )
        {
            rcNr = e.getFehlerNr();
            this.handleException(e, logger, rcNr) ;
            rueckgabeTxt = "Fehler beim Entschl\u00fcsseln der Nutzdaten aufgetreten."; 
            stackTxt = "decodeNorriviaXML_ND(): " + e.getMessage();
        }
        catch ( Exception ex )
        {
            this.handleException(ex, logger, "01011001") ;
            rcNr = "01011001" ;
            rueckgabeTxt = "Fehler beim Entschl\u00fcsseln der Nutzdaten aufgetreten."; 
            stackTxt = "decodeNorriviaXML_ND(): Allgemeiner Fehler bei der Entschl\u00fcsselung oder Entkomprimierung:"
                            + ex.getMessage();
        }

        if (DEBUG_ON) logger.finest("done, setting Status...");

        if (DEBUG_ON) logger.finest("done, setting Rc...");

        if (!rcNr.equalsIgnoreCase("0")) 
        {
                rcHeader.setRueckgabecode(rcNr);
            rcHeader.setStackcode(rcNr); 
                if (rueckgabeTxt.equals("")) {
                    rueckgabeTxt = stackTxt ;
            }
            rcHeader.setRueckgabetext(rueckgabeTxt);
            rcHeader.setStacktext(stackTxt);
            th.setRc(rcHeader);
        }

        if (DEBUG_ON)
            logger.finest("done, rebuilding NorriviaXML...");

        if (datenTeil.equals("")) datenTeil = "<DatenTeil></DatenTeil>";

        String rc = Norrivia_XMLStruktur.builtNorriviaXML(th, datenTeil);

        rc = this.norriviaCOALA.getXmlEncoding() + rc ;

        if (NorriviaCOALA.m_DEBUG_ON) {
            logger.finest( "all done Rc-XML:\r\n" + rc );
            logger.exiting();
        }

        return rc;
    }
    
    
    /**
     * Method to log the exception with the given error code
     * @param e thrown exception 
     * @param logger CoalaLogger for logging the exception
     * @param errorCode errorcode of the NorriviaException
     */
    private void handleException(Throwable e, CoalaLogger logger, String errorCode) {
       
        // A null or empty code is logged without a prefix. Example: "01011001" becomes "Error:
        // 01011001, " in front of the logged exception.
        if (errorCode == null || "".equals(errorCode)){
            errorCode = "";
        }else{
            errorCode = "Error: " + errorCode + ", ";
        }

        CoalaExceptionHandler handler = new CoalaExceptionHandler();
        handler.logError(logger, errorCode, e);
    }
    
}

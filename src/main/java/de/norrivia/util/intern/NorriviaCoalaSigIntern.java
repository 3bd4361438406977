package de.norrivia.util.intern;

import de.norrivia.client.NorriviaCOALA;
import de.norrivia.client.NorriviaCOALASig;
import de.norrivia.client.PreparedSigDevice;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.logging.CoalaLogManager;
import de.norrivia.util.logging.CoalaLogger;
import de.norrivia.util.xml.Norrivia_ReturnCode;
import de.norrivia.util.xml.Norrivia_THeader;

/**
 * Device-based calls take the int locator returned by prepareNorriviaXMLSig and look the device up
 * in PreparedSigDeviceManager. An unknown or freed locator makes that lookup throw
 * InvalidCallException.
 */
public class NorriviaCoalaSigIntern{

	/** Version of this Client */
	private final static String COALASigVERSION = "COALASig Version 4.1.0 - 30.07.2010";
	/** Switch Debug on/off */
	public static boolean DEBUG_ON = false;
	/** Path name of the config file */
	public static String CONFIGDATEI ;
	static {
		// The path is user home, then the file separator, then "coala.config". If user.home is
		// unset, String.valueOf yields "null" as the directory part.
		CONFIGDATEI = new StringBuffer(String.valueOf(System.getProperty("user.home")))
			.append(System.getProperty("file.separator"))
			.append("coala.config").toString();
	}

	/** Instance of the Logger */
	private static CoalaLogger classLogger = null;

	/**
	 * One logger is created on first use and shared by all instances. A failure is printed and
	 * rethrown, so the constructor fails with it.
	 */
	private static void initClassLogger() {
		try {
		if (classLogger == null)
		     classLogger = (CoalaLogger) CoalaLogManager.getLogManager().getClassLogger(
						CoalaLogger.class.getName(),
						NorriviaCoalaSigIntern.class.getName()
						);
		} catch (RuntimeException e) {
			System.out
					.println("Fatal Error: could not get CoalaLogger, NullPointerExceptions will follow. Check Logger.properties and coala.config");
			e.printStackTrace();
			throw e;
		}
	}

	/** Instance of the ExceptionHandler */
	private COALASigExceptionHandler exceptionHandler;
	/** Instance of the NorriviaCOALA */
	private NorriviaCOALA norriviaCOALA = null;
	/** Instance of the NorriviaCOALASig */
	private NorriviaCOALASig norriviaCOALASig = null;


	/**
	 * The logger is set up first because later methods clone classLogger and would fail if it were
	 * still null.
	 */
	public NorriviaCoalaSigIntern(NorriviaCOALA refNorriviaCOALA) 
	{
		//set logging file name and instantiate loggers
		initClassLogger();
		norriviaCOALA = refNorriviaCOALA;
		exceptionHandler = new COALASigExceptionHandler();
		norriviaCOALASig = new NorriviaCOALASig(norriviaCOALA);
	}

	/**
	 * Returns the version of COALASig
	 * 
	 * @return String
	 */
	public static String getM_COALASigVersion()		{ return COALASigVERSION; }

	/**
	 * Setzt Debug Info on/off
	 * 
	 * @param isDEBUG_ON boolean
	 */
	public static void setDebug(boolean isDEBUG_ON)	{ DEBUG_ON = isDEBUG_ON; }

	/**
	 * receives a preparedSigDevice locator
	 * Prepares PreparedSigDevice for the various sign and crypting jobs of this instance.
	 * PreparedSigDevice has to be freed explicitely using freeTokenResources().
	 * 
	 * @param devicetype int
	 * @param tokenOrDllName String
	 * @return preparedSigDevice locator
	 */
	public int prepareNorriviaXMLSig(int devicetype, String tokenOrDllName)
	{
		// The manager registers the device under its hashCode as soon as it is created, before
		// initToken and prepareSignDevice run.
		PreparedSigDevice preparedSigDevice = PreparedSigDeviceManager.createPreparedSignDeviceForNative();
		preparedSigDevice.initToken(devicetype, tokenOrDllName);
		preparedSigDevice.prepareSignDevice();
		// This hashCode is the key the manager stores the device under. Callers pass it to the
		// other methods and must finally pass it to freeTokenResources.
		return preparedSigDevice.hashCode();
	}	  
	
	/**
	 * receives a preparedSigDevice locator
	 * Prepares PreparedSigDevice for the various sign and crypting jobs of this instance.
	 * PreparedSigDevice has to be freed explicitely using freeTokenResources().
	 * 
	 * @param devicetype int
	 * @param deviceSubType int device sub type
	 * @param tokenOrDllName String Name of Token or DLL 
	 * @return preparedSigDevice locator
	 */
	public int prepareNorriviaXMLSig(int devicetype, int deviceSubType, String tokenOrDllName)
	{
		// Same as the two-argument overload, plus a device sub type passed to initToken.
		PreparedSigDevice preparedSigDevice = PreparedSigDeviceManager.createPreparedSignDeviceForNative();
		preparedSigDevice.initToken(devicetype, deviceSubType, tokenOrDllName);
		preparedSigDevice.prepareSignDevice();
		return preparedSigDevice.hashCode();
	}	    
 
	/**
	 * Sign and Authentication of an NorriviaXML document
	 * 
	 * @param NorriviaXML XML (XML as String)
	 * @param pin final String PIN
	 * @param tokenLocator int
	 * @return NorriviaXML Signature (XML as String)
	 * @throws NorriviaException
	 */
	public String makeNorriviaXmlSign(final String NorriviaXML, final String pin, int tokenLocator)
	throws NorriviaException
	{
		PreparedSigDevice preparedSigDevice = PreparedSigDeviceManager.getDevice(tokenLocator);
		
		return norriviaCOALASig.makeNorriviaXmlSign(NorriviaXML, pin, preparedSigDevice);
	}


	/**
	 * Sign and Authentication of an NorriviaXML document.
	 * 
	 * @param NorriviaXML XML (XML as String)
	 * @param pin final String PIN
	 * @param tokenLocator int
     *
     * @param name String
     * @param vorname String
	 *
	 * @return NorriviaXML Signature (XML as String)
	 * @throws NorriviaException Fehler als Exception
	 */
	public String makeNorriviaXmlAuth(final String NorriviaXML, final String pin, int tokenLocator, String name, String vorname)
	throws NorriviaException
	{
		PreparedSigDevice preparedSigDevice = PreparedSigDeviceManager.getDevice(tokenLocator);
		
		return norriviaCOALASig.makeNorriviaXmlAuth(NorriviaXML, pin, preparedSigDevice, name, vorname);
	}	  
	  
	  
	  
	/**
	 * Authentication of an NorriviaXML document (without defining the name and type of a person)
	 * @param NorriviaXML String
	 * @param pin String
	 * @return String NorriviaXML
	 * @throws NorriviaException
	 */
	public String makeNorriviaXmlAuth(final String NorriviaXML, final String pin, int tokenLocator)
	throws NorriviaException{

		// This overload passes no name and first name to the device signing call.
		PreparedSigDevice preparedSigDevice = PreparedSigDeviceManager.getDevice(tokenLocator);

		return norriviaCOALASig.makeNorriviaXmlAuth(NorriviaXML, pin, preparedSigDevice);
	}

	/**
	 * After you are done with your sign and crypting jobs, use me to free resources accessing this element.
	 * 
	 * @param tokenLocator int
	 * @throws InvalidCallException if no device is registered for the locator
	 */
	public void freeTokenResources(int tokenLocator) throws InvalidCallException
	{
		final String SFUNC = "makeNorriviaXmlSign";
		
		CoalaLogger logger = (CoalaLogger) this.classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (NorriviaCOALA.m_DEBUG_ON) logger.enteringFinest();
	
		// The token resources are released before the registry entry is removed. After that, every
		// call with this locator throws InvalidCallException.
		PreparedSigDevice preparedSigDevice = PreparedSigDeviceManager.getDevice(tokenLocator);
		preparedSigDevice.freeTokenResources();
		PreparedSigDeviceManager.free(tokenLocator);

	    if (NorriviaCOALA.m_DEBUG_ON) logger.exitingFinest();
	}
	
	
	public Norrivia_ReturnCode getReturnCode(int tokenLocator) throws InvalidCallException
	{
		PreparedSigDevice preparedSigDevice = PreparedSigDeviceManager.getDevice(tokenLocator);
		
		return preparedSigDevice.getReturnCode();
	}

	
	
	   /**
	    * Fehlerkodierte Daten werden in eine Norrivia_Fehlerstruktur geschrieben
	    * und zu einem XML String verarbeitet
	    *
	    * @return String; im Fehlerfall:Fehlertext als XML-String, Nicht im Fehlerfall: funktionsspezifische Rückgabe als XML-String
	    */
	   public String getReturnCodeAsXML(int tokenLocator) throws InvalidCallException {
	      // The empty function name is what the cloned logger records for this method.
	      final String SFUNC= "";
	      CoalaLogger logger = (CoalaLogger) this.classLogger.clone();
	      logger.setFunctionToBeLogged(SFUNC);
	      if(DEBUG_ON)logger.entering();

	      PreparedSigDevice myDevice = PreparedSigDeviceManager.getDevice(tokenLocator);
	      // Stays null if building the XML fails. Without DEBUG_ON the exception is dropped and
	      // null is returned with no other sign.
	      String returnCodeXml = null;
	      try{
	    	Norrivia_THeader aHeader = new Norrivia_THeader();
	    	aHeader.setRc(myDevice.getReturnCode());
	        // Only the header carries the return code, so the data part is left empty.
	        returnCodeXml = Norrivia_XMLStruktur.builtNorriviaXML(aHeader, "<DatenTeil></DatenTeil>");
	      }catch(Exception e){
	         // Output is printed and logged only with DEBUG_ON. The return value is null either
	         // way.
	         if(DEBUG_ON){
	            e.printStackTrace();
	          	COALASigExceptionHandler handler = new COALASigExceptionHandler();
	            System.out.println("Fehler beim Schreiben des Norrivia_ReturnCodes in das R\u00FCckgabeXML");
	            Norrivia_ReturnCode rc = myDevice.getReturnCode();
	            handler.logError(logger, "unexpecting Error accessing/writing ReturnCode: Cause was" + rc , e);
	            System.out.println("Ausl\u00F6sender Fehler war: "    + rc.getRueckgabetext());
	            System.out.println("Ausl\u00F6sender FehlerCode war: "+ rc.getRueckgabecode());
	            System.out.println("Stacktext war: "+ rc.getStacktext());
	         }//end if
	      }// end catch

	    if(NorriviaCOALA.m_DEBUG_ON)logger.exitingFinest();
	      return returnCodeXml;
	   }//end method

	
	
	public void resetReturnCode(int tokenLocator) throws InvalidCallException
	{
		PreparedSigDevice preparedSigDevice = PreparedSigDeviceManager.getDevice(tokenLocator);
		
		preparedSigDevice.resetReturnCode();
	}

	
	
	
	public int needsPin(int tokenLocator) throws InvalidCallException
	{
		PreparedSigDevice preparedSigDevice = PreparedSigDeviceManager.getDevice(tokenLocator);
		
		return preparedSigDevice.needsPin();
	}

	
	
	/**
	 * Transportschlüssel mit dem Zertifikat des angegebenen Geräts ermitteln
	 * 
	 * @param devicetype int
	 * @param tokenOrDllName String
	 * @param pin String
	 * @return Transportschlüssel
	 * @throws NorriviaException in case of nasty failure
	 * @throws java.lang.Exception in case of nasty failure
	 */
	public String getTransportKeyFromCert(int devicetype, String tokenOrDllName, String pin)
	throws NorriviaException, Exception
	{
	    // This overload takes no locator and does not use PreparedSigDeviceManager, so nothing
	    // needs freeing here afterwards.
	    return norriviaCOALASig.getTransportKeyFromCert( devicetype, tokenOrDllName, pin);
	}
	
	
	
	/**
	 * Transportschlüssel mit dem Zertifikat des angegebenen Geräts ermitteln
	 * 
	 * @param devicetype int
	 * @param deviceSubType int
	 * @param tokenOrDllName String
	 * @param pin String
	 * @return Transportschlüssel
	 * @throws NorriviaException in case of nasty failure
	 * @throws java.lang.Exception in case of nasty failure
	 */
	public String getTransportKeyFromCert(int devicetype, int deviceSubType, String tokenOrDllName, String pin)
	throws NorriviaException, Exception
	{
		return norriviaCOALASig.getTransportKeyFromCert(devicetype, deviceSubType, tokenOrDllName, pin);
	}
	
	
	/**
	 * Transportschlüssel mit dem Zertifikat ermitteln
	 * 
	 * @param PIN String
	 * @return Transportschlüssel
	 * @throws NorriviaException in case of nasty failure
	 */
	public String getTransportKeyFromCert(String PIN, int tokenLocator)
	throws NorriviaException
	{
		// Unlike the device-type overloads, this one uses a device already prepared through
		// prepareNorriviaXMLSig.
		PreparedSigDevice preparedSigDevice = PreparedSigDeviceManager.getDevice(tokenLocator);
		
		return norriviaCOALASig.getTransportKeyFromCert(PIN, preparedSigDevice);
	}

	
	
	/**
	 * Verschlüsselte Daten, die mit eigenem privaten Schlüssel erzeugt wurden, entschlüsseln
	 * 
	 * @param NorriviaXML_cryptedND String Verschlüsselte Nutzdaten - XML
	 * @param devicetype int
	 * @param tokenOrDllName String Pfad des Token oder Bibliothek
	 * @param PIN String
	 * @return String Norrivia XML (Nutzdaten)
	 * @throws NorriviaException in case of nasty failure
	 */
	public String decodeWithCertificate(String NorriviaXML_cryptedND, int devicetype, String tokenOrDllName, String PIN)
	throws NorriviaException {
		// This overload takes no locator and does not touch PreparedSigDeviceManager.
		return norriviaCOALASig.decodeWithCertificate(NorriviaXML_cryptedND, devicetype, tokenOrDllName, PIN);
	}

	
	
	/**
	 * Verschlüsselte Daten, die mit eigenem privaten Schlüssel erzeugt wurden, entschlüsseln
	 * 
	 * @param NorriviaXML_cryptedND String Verschlüsselte Nutzdaten - XML
	 * @param devicetype int
	 * @param deviceSubType int
	 * @param tokenOrDllName String Pfad des Token oder Bibliothek
	 * @param PIN String
	 * @return String Norrivia XML (Nutzdaten)
	 * @throws NorriviaException in case of nasty failure
	 */
	public String decodeWithCertificate(String NorriviaXML_cryptedND, int devicetype, int deviceSubType, String tokenOrDllName, String PIN)
	throws NorriviaException {
		return norriviaCOALASig.decodeWithCertificate(NorriviaXML_cryptedND, devicetype, deviceSubType, tokenOrDllName, PIN);
	}
	
	
	/**
	 * Verschlüsselte Daten, die mit eigenem privaten Schlüssel erzeugt wurden, entschlüsseln
	 * 
	 * @param NorriviaXML_cryptedND String Verschlüsselte Nutzdaten - XML
	 * @return String Norrivia XML (Nutzdaten)
	 * @throws NorriviaException in case of nasty failure
	 */
	public String decodeWithCertificate(String NorriviaXML_cryptedND, String PIN, int tokenLocator)
	throws NorriviaException {

		// The device must still be registered, so this must not be called after freeTokenResources
		// for the same locator.
		PreparedSigDevice preparedSigDevice = PreparedSigDeviceManager.getDevice(tokenLocator);
		
		return norriviaCOALASig.decodeWithCertificate(NorriviaXML_cryptedND, PIN, preparedSigDevice);
	}


	/**
	 * Fehlerbehandlung
	 * 
	 * @param e Throwable
	 * @param logger CoalaLogger
	 * @param errorCode String error code
	 */
	private void handleException(Throwable e, CoalaLogger logger, String errorCode) {
		// A null or empty code gives no prefix. Otherwise "10006001" becomes "Error: 10006001, "
		// ahead of the logged exception.
		if(errorCode==null || "".equals(errorCode)){
			errorCode = "";
		} else {
			errorCode = "Error: " + errorCode + ", ";
		}
		CoalaExceptionHandler handler = new CoalaExceptionHandler();
		handler.logError(logger, errorCode, e);
	}

}

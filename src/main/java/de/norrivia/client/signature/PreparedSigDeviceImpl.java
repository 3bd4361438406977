package de.norrivia.client.signature;

import de.norrivia.client.NorriviaCOALA;
import de.norrivia.client.PreparedSigDevice;
import de.norrivia.client.shared.SecurityDeviceFactory;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.logging.CoalaLogManager;
import de.norrivia.util.logging.CoalaLogger;
import de.norrivia.util.xml.Norrivia_ReturnCode;

/**
 * Diese Klasse ist die Implementierung der öffentlichen Schnittstelle zum Zugriff auf das Signierwerkzeug NorriviaSig
 */
public class PreparedSigDeviceImpl implements PreparedSigDevice {
	
	/**
	 * Each instance owns its own NorriviaSig, and every interface call delegates to it.
	 */
	private NorriviaSig internSignDevice = null;	
	private static final boolean STATUSEINTRAG = true;
	/**
	 * Copied once when the class loads, so later changes to NorriviaCOALA.m_DEBUG_ON have no effect
	 * here.
	 */
	private static boolean DEBUG_ON = NorriviaCOALA.m_DEBUG_ON;
	private static CoalaLogger classLogger = null;

	/**
	 * sorgt fuer logging
	 */
	private static void initClassLogger() { 
		try {
			// The logger is shared by all instances and fetched only once.
			if (classLogger != null)
				return;
				
			CoalaLogManager manager = CoalaLogManager.getLogManager();
			classLogger = (CoalaLogger) manager.getClassLogger(CoalaLogger.class.getName(), PreparedSigDeviceImpl.class.getName());
		} catch (RuntimeException e) {
			System.out.println("Fatal Error: could not get CoalaLogger, NullPointerExceptions will follow. Check Logger.properties and coala.config");
			e.printStackTrace();
			// Rethrown so that construction fails here rather than with a NullPointerException at
			// the first classLogger.clone().
			throw e;
		}
	}

	/**
	 * Der Konstruktor versorgt die privaten Attribute
	 */
	PreparedSigDeviceImpl() {
		// Must run before any method below, since each one clones classLogger.
		initClassLogger();
		
		this.internSignDevice = new NorriviaSig();
	}

	/**
	 * @interface PreparedSigDevice wird vom Interface verlangt
	 */
	public String getEncrCert(String pin) throws NorriviaException {
		return internSignDevice.getEncrCert(pin);
	}

	public byte[] decrypt(byte[] verschl, String pin) throws NorriviaException {
		return internSignDevice.decrypt(verschl, pin);
	}

	/**
	 * @interface PreparedSigDevice wird vom Interface verlangt
	 */
	public void prepareSignDevice() { 
		String SFUNC = "prepareSignDevice";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON)
			logger.enteringFinest();
			
		// Any failure is logged but not thrown, so the caller sees it only through
		// getReturnCode().
		try { 
			// Variablen initialisieren
			internSignDevice.initToken();
		} 
		catch (Exception e) {
			// ReturnCode an Header anhaengen
			internSignDevice.returnCodeToTHeaderAfterSigOrEx();
			if (DEBUG_ON)
				e.printStackTrace();
				
			// NorriviaExceptionHandler holen und fehler loggen
			internSignDevice.getExHandler().logError(logger, "", e);
		}
		if (DEBUG_ON)
			logger.exitingFinest();
	}

	/**
	 * @interface PreparedSigDevice wird vom Interface verlangt
	 * Authentifiziert den Header des Verschickungvorganges und diesen initialisieren
	 * @param norriviaXML, pin des COALAClient
	 */
	public void makeDatenteilSignatur(String norriviaXML, String pin) throws NorriviaException { 
		String SFUNC = "makeDatenteilSignatur";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON)
			logger.entering();
			
		try { 
			if (DEBUG_ON)
				logger.info("starting with Authentification: initHeaders...");
				
			// Unlike makeNutzdatenSignatur, only the transfer header is initialised here, and the
			// steps use the Auth variants and sign(pin, true).
			internSignDevice.initTHeaderOnly(norriviaXML);
			if (DEBUG_ON)
				logger.info("done, check Nutzdaten and prepare XML...");
				
			internSignDevice.prepareXmlForAuth();
			if (DEBUG_ON)
				logger.info("done, check Vorgang-Tag...");
				
			internSignDevice.checkVorgangTag("-Auth");
			if (DEBUG_ON)
				logger.info("done, authentificate...");
				
			internSignDevice.sign(pin, true);
			if (DEBUG_ON)
				logger.info("done, set Status...");
				
			internSignDevice.setStatusEintrag();
			if (DEBUG_ON)
				logger.info("done, set Return-Code...");
				
			// Writes the return code into the header after signing and before the signed XML is
			// handled.
			internSignDevice.returnCodeToTHeaderAfterSigOrEx();
			if (DEBUG_ON)
				logger.info("done, handle authentificated XML...");
				
			internSignDevice.handleSignedXmlAfterAuth();

			if (DEBUG_ON)
				logger.info("Authentification successful.");
				
		} 
		catch (NorriviaException e) {
			// ReturnCode an Header anhaengen
			internSignDevice.returnCodeToTHeaderAfterSigOrEx();
			if (DEBUG_ON)
				e.printStackTrace();
			// NorriviaExceptionHandler holen und fehler loggen (und weiterwerfen)
			internSignDevice.getExHandler().logError(logger, "", e);
			// Only NorriviaException is caught. Before it is rethrown, its return code is added to
			// the header and it is logged.
			throw e;
		}
		
	}

	/**
	 * @interface PreparedSigDevice wird vom Interface verlangt 
	 * Authentifiziert und signiert die Nutzdaten des Verschickungvorganges und diesen initialisieren
	 * @param norriviaXML, pin des COALAClient
	 */
	public void makeNutzdatenSignatur(String norriviaXML, String pin) throws NorriviaException { 
		String SFUNC = "makeNutzdatenSignatur";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON)
			logger.entering();
			
		try { 
			if (DEBUG_ON)
				logger.info("starting with Authentification: initHeaders...");
				
			// Same sequence as makeDatenteilSignatur, but with all headers, the Sig variants and
			// sign(pin, false).
			internSignDevice.initHeaders(norriviaXML);
			if (DEBUG_ON)
				logger.info("done, check Nutzdaten and prepare XML...");
				
			internSignDevice.prepareXmlForSig();
			if (DEBUG_ON)
				logger.info("done, check Vorgang-Tag...");
				
			internSignDevice.checkVorgangTag("-Sig");
			if (DEBUG_ON)
				logger.info("done, authentificate...");
				
			internSignDevice.sign(pin, false);
			if (DEBUG_ON)
				logger.info("done, set Status...");
				
			internSignDevice.setStatusEintrag();
			if (DEBUG_ON)
				logger.info("done, set Return-Code...");
				
			internSignDevice.returnCodeToTHeaderAfterSigOrEx();
			if (DEBUG_ON)
				logger.info("done, handle authentificated XML...");
				
			internSignDevice.handleSignedXmlAfterSig();
			if (DEBUG_ON)
				logger.info("Authentification successful.");
				
		} 
		catch (NorriviaException e) {
			// ReturnCode an Header anhaengen
			internSignDevice.returnCodeToTHeaderAfterSigOrEx();
			if (DEBUG_ON)
				e.printStackTrace();
				
			// NorriviaExceptionHandler holen und fehler loggen (und weiterwerfen)
			internSignDevice.getExHandler().logError(logger, "", e);
			throw e;
		}
	}

	/**
	 * @returns die Art der benoetigten PIN-Eingabe, wie von NorriviaSig geliefert
	 */
	public int needsPin() {
		String SFUNC = "needsPin";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON) {
			logger.entering();
			logger.exiting();
		}
		// The value comes from NorriviaSig unchanged.
		return internSignDevice.needsPin();
	}

	/**
	 * @interface PreparedSigDevice wird vom Interface verlangt
	 */
	public void freeTokenResources() {
		String SFUNC = "freeToken";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON) {
			logger.entering();
			logger.exiting();
		}
		// Per the interface, call this after every authentication run, including one that failed.
		internSignDevice.releaseToken();
	}

	/**
	 * @interface PreparedSigDevice wird vom Interface verlangt
	 * @returns das XML, COMPLETE
	 */
 	public String getReadySignedXml() { 
		return internSignDevice.getReadySignedAndBuiltXML();
	}

	/**
	 * @interface PreparedSigDevice wird vom Interface verlangt
	 */
	public Norrivia_ReturnCode getReturnCode() { 
		return internSignDevice.getReturnCode();
	}

	/**
	 * @interface PreparedSigDevice wird vom Interface verlangt
	 * Geraeteklasse 1 wird mit Untertyp 1 initialisiert, alle anderen mit Untertyp 0
	 */
	public void initToken(int deviceType, String pathOrLibrary) { 
		// Example: initToken(1, lib) becomes initToken(1, 1, lib), and initToken(2, lib) becomes
		// initToken(2, 0, lib).
		if(deviceType == SecurityDeviceFactory.ELSTERHARDTOKEN)
			this.initToken(deviceType, SecurityDeviceFactory.ST_ELSTERSTICK, pathOrLibrary);
		else
			this.initToken(deviceType, SecurityDeviceFactory.ST_NOSUBTYPE, pathOrLibrary);
	}

	/**
	 * uebergibt die Werte an NorriviaSig, Geraeteklasse 0 als Soft-Token, sonst als Hard-Token
	 * @param deviceType
	 * @param deviceSubType
	 * @param pathOrLibrary
	 */
	public void initToken(int deviceType, int deviceSubType, String pathOrLibrary) {
		String SFUNC = "initToken";
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (DEBUG_ON) {
			logger.enteringFinest();
			logger.finest(new StringBuffer("deviceType:").append(deviceType).toString());
			logger.finest(new StringBuffer("deviceSubType:").append(deviceSubType).toString());
			logger.finest(new StringBuffer("pathOrLibrary:").append(pathOrLibrary).toString());
		}
		
		try { 
			// For the soft token the device type is not passed on, only pathOrLibrary and the
			// subtype. An NorriviaException is logged and not thrown, so a failure shows only in
			// getReturnCode().
			if (deviceType == SecurityDeviceFactory.ELSTERSOFTTOKEN) 
				internSignDevice.setSoftTokenIniValues(pathOrLibrary, deviceSubType); 
			else
				internSignDevice.setHardTokenIniValues(deviceType, deviceSubType, pathOrLibrary);
		} catch (NorriviaException e) {
			// ReturnCode an Header anhaengen
			internSignDevice.returnCodeToTHeaderAfterSigOrEx();
			if (DEBUG_ON)
				e.printStackTrace();
				
			// NorriviaExceptionHandler holen und fehler loggen
			internSignDevice.getExHandler().logError(logger, "", e);
		}
		if (DEBUG_ON) {
			logger.exitingFinest();
		}
	}

	/**
	 * @return membersInitialized from NorriviaSign
	 */
	public boolean membersInitialized() {
		return internSignDevice.membersInitialized();
	}

	/**
	 * @see NorriviaSig
	 * resettet ReturnCode
	 */
	public void resetReturnCode() {
		internSignDevice.resetReturnCode();
	}
	
	/**
	 * Behandelt NorriviaExceptions
	 * @param classInfos
	 */
	public void handleNorriviaException(Exception e, String classInfos) {
		// The exception is handled first, then the resulting return code is added to the header.
		internSignDevice.getExHandler().handleException(e, classInfos, null, null, null); 

		// ReturnCode an Header anhaengen
		internSignDevice.returnCodeToTHeaderAfterSigOrEx();
	}
}

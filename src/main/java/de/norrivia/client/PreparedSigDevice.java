package de.norrivia.client;

import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.xml.Norrivia_ReturnCode;

/**
 * Diese Schnittstelle dient zur direkten Steuerung der Authentifizierungs-Reihenfolge. 
 * Es sollte mit dieser Schnittstelle Schritt für Schritt vorgegangen werden (s. Reihenfolge der Hinweise). 
 * Insbesondere wird empfohlen freeTokenResources() IN JEDEM FALL nach dem Auth-Vorgang aufzurufen.
 */
public interface PreparedSigDevice {
	
	/**
	 * Lesen des Entschlüsselungszertifikats
	 * @param pin Pin-Nr. als String
	 * @return Das Zertifikat
	 * @throws NorriviaException
	 */
	public String getEncrCert(String pin) throws NorriviaException;
	
	/**
	 * Decodieren des mitgegebenen byte[] mittels Zertifikat und Pin
	 * @param verschl Die verschlüsselten Daten als byte[]
	 * @param pin Pin-Nr. als String
	 * @return Den decodierten byte[]
	 * @throws NorriviaException
	 */
	public byte[] decrypt(byte[] verschl, String pin) throws NorriviaException;
	
	/**
	 * Vorbereitung des Signatur-Devices
	 */
	public void prepareSignDevice();
	
	/**
	 * Signatur des Nutzdatenteils
	 * @param nutzdatenXmlNode Kompletter Nutzdatenbrocken inkl. Nutzdaten-Header
	 * @param pin Pin-Nr. als String
	 * @throws NorriviaException
	 */
	public void makeNutzdatenSignatur(String nutzdatenXmlNode, String pin) throws NorriviaException; 
	
	/**
	 * Signatur des Datenteils
	 * @param datenteilXmlNode Kompletter Datenteilbrocken 
	 * @param pin Pin-Nr. als String
	 * @throws NorriviaException
	 */
	public void makeDatenteilSignatur(String datenteilXmlNode, String pin) throws NorriviaException;
	
	/**
	 * Gibt zurück ob und wie ein Signaturvorgang eine PIN-Eingabe benötigt.
	 */
	public int needsPin();
	
	/**
	 * Gibt ggfs. benutzte Ressourcen des Signatur-Devices frei
	 */
	public void freeTokenResources();
	
	/**
	 * Gibt das signierte und COMPLETE gebaute XML zurück, das zum Senden bereit ist
	 */
 	public String getReadySignedXml();
	
	/**
	 * Gibt den ReturnCode vom COALA zurück
	 */
	public Norrivia_ReturnCode getReturnCode();
	
	/**
	 * Initialisiert das Signatur-Device
	 * @param deviceType Art des Signatur-Devices
	 * @param pathOrLibrary Pfad oder Bibliothek
	 */
	public void initToken(int deviceType, String pathOrLibrary);
	
	/**
	 * Initialisiert das Signatur-Device mit Untertyp
	 */
	public void initToken(int deviceType, int deviceSubType, String pathOrLibrary);
	
	/**
	 * @return membersInitialized from NorriviaSign
	 */
	public boolean membersInitialized();
	
	/**
	 * @see NorriviaSig
	 * resettet ReturnCode
	 */
	public void resetReturnCode();
}

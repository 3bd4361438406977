package de.norrivia.client;

/**
 * 
 * This Class contains version information 
 *
 */
public class NorriviaCOALAAlg {

	/**
	 * Fixed text handed out unchanged by getM_COALAVERSION; nothing here changes it.
	 */
	private static final String m_COALAVERSION = "COALA Version 4.1.0 - 30.07.2010";

	/* GET COALA version */ 
	public static String getM_COALAVERSION() {
		return m_COALAVERSION;
	}
	

}

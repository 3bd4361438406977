/*
 * Gives the signature code an exception handler whose return code starts out in an OK state, and
 * can be reset to it: code "0" and text "Signatur OK" in both the return and stack fields.
 */
package de.norrivia.util.intern;

import de.norrivia.util.xml.Norrivia_ReturnCode;

public class COALASigExceptionHandler extends CoalaExceptionHandler{

	public static final String FALSCHE_PIN             = "10006001";
	public static final String FALSCHE_PIN_SPERR_WARNUNG  = "10006002";
	public static final String CERT_CORRUPT            = "10006004";
	
	public COALASigExceptionHandler()
	{
		norriviaReturnCode.setRueckgabecode("0");
		norriviaReturnCode.setRueckgabetext("Signatur OK");
		norriviaReturnCode.setStacktext("Signatur OK");
		norriviaReturnCode.setStackcode("0");
	}
	/**
	 * Sets the ReturnCode attribute of the Norrivia ReturnCode to OK, with Stackcode = "0" and 
	 * Stackcodetext = "Signatur OK"
	 */
	public void resetNorriviaReturnCode(){
		// Replaces the inherited return code with a new instance instead of changing it in place,
		// so a reference obtained earlier keeps its old values.
		norriviaReturnCode = new Norrivia_ReturnCode();
		norriviaReturnCode.setRueckgabecode("0");
		norriviaReturnCode.setRueckgabetext("Signatur OK");
		norriviaReturnCode.setStacktext("Signatur OK");
		norriviaReturnCode.setStackcode("0");
	}

};

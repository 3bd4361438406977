package de.norrivia.util.intern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Liefert die DocumentBuilderFactory, mit der die Norrivia-Klassen XML parsen.
 */
public class DocumentBuilderFactoryIntern
{
	/**
	 * @return neue Factory ohne Namensraum-Auswertung, so dass auch Ausschnitte eines Dokuments
	 *         mit Praefixen ohne Deklaration geparst werden koennen
	 */
	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		return DocumentBuilderFactory.newInstance();
	}
}

package de.norrivia.client;

import de.norrivia.basis.util.coding.CodingDef;
import de.norrivia.util.data.FileAccess;
import de.norrivia.util.intern.Norrivia_XMLStruktur;
import de.norrivia.util.xml.Norrivia_NHeader;
import de.norrivia.util.xml.Norrivia_THeader;

import java.io.UnsupportedEncodingException;

/**
 * Zentrale Klasse des Clients: Debug-Schalter, Kodierung, Aufbau des Norrivia-Dokuments und die
 * Zeitgrenzen der Verbindung aus coala.config (siehe {@link Env}).
 */
public class NorriviaCOALA
{
	/**
	 * Schaltet die Debug-Ausgaben aller Klassen ein; Standard ist false.
	 */
	public static boolean m_DEBUG_ON = false;

	/** Kodierung der Norrivia-Dokumente */
	private static final String ENCODING = "ISO-8859-1";

	public NorriviaCOALA() {
	}

	/**
	 * @return die Kodierung der Dokumente, "ISO-8859-1"
	 */
	public String getEncoding() {
		return ENCODING;
	}

	/**
	 * @return die XML-Deklaration fuer diese Kodierung
	 */
	public String getXmlEncoding() {
		return "<?xml version=\"1.0\" encoding=\"" + ENCODING + "\"?>";
	}

	/**
	 * @return Base64 des Textes in der Kodierung der Dokumente
	 */
	public String makeCoding(String text) throws UnsupportedEncodingException {
		return new String(CodingDef.encodeB64(text.getBytes(ENCODING)), ENCODING);
	}

	/**
	 * Baut das ganze Norrivia-Dokument: TransferHeader und ein DatenTeil mit einem Nutzdatenblock
	 * je Element Nutzdaten.
	 */
	public String makeNorriviaXML(Norrivia_THeader tHeader, Norrivia_NHeader nHeader, String nutzdaten) {
		return Norrivia_XMLStruktur.builtNorriviaXML(tHeader,
				Norrivia_XMLStruktur.builtNorriviaDatenTeil(nHeader, nutzdaten));
	}

	/**
	 * @return Zeitgrenze fuer den Verbindungsaufbau in ms (Schluessel ConnectTimeout), sonst "30000"
	 */
	public String getConnectTimeout() throws Exception {
		return FileAccess.getIniValue(Env.SECTION_VERBINDUNG, "ConnectTimeout", "30000", Env.getConfigDatei());
	}

	/**
	 * @return Zeitgrenze fuer das Lesen in ms (Schluessel ReadTimeout), null wenn keine eingetragen ist
	 */
	public String getReadTimeout() throws Exception {
		return FileAccess.getIniValue(Env.SECTION_VERBINDUNG, "ReadTimeout", null, Env.getConfigDatei());
	}
}

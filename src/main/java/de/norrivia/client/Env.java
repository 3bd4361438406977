package de.norrivia.client;

import de.norrivia.util.data.FileAccess;

import java.util.Vector;

/**
 * Umgebung des Clients: die Einstellungen aus der ini-Datei coala.config im Home-Verzeichnis des
 * Anwenders. Die Verbindung steht im Abschnitt [Verbindung]:
 * <pre>
 * [Verbindung]
 * URL=&lt;URL 1&gt;;&lt;URL 2&gt;
 * ConnectTimeout=30000
 * ReadTimeout=60000
 * </pre>
 * Die Datei wird bei jeder Abfrage neu gelesen.
 */
public class Env
{
	/** Abschnitt der Verbindungseinstellungen */
	static final String SECTION_VERBINDUNG = "Verbindung";

	private static final Env instance = new Env();

	private Env() {
	}

	public static Env getInstance() {
		return instance;
	}

	/**
	 * @return Pfad der Einstellungsdatei coala.config im Home-Verzeichnis
	 */
	static String getConfigDatei() {
		return System.getProperty("user.home") + System.getProperty("file.separator") + "coala.config";
	}

	/**
	 * @return die Server-URLs aus dem Schluessel URL (durch ";" getrennt); leer, wenn keine
	 *         eingetragen ist
	 * @throws Exception wenn die Einstellungsdatei nicht mit einem Abschnitt beginnt
	 */
	public String[] getUrl() throws Exception {
		String urls = FileAccess.getIniValue(SECTION_VERBINDUNG, "URL", "", getConfigDatei());
		Vector liste = new Vector();
		String[] teile = urls.split(";");
		for (int i = 0; i < teile.length; i++) {
			if (!teile[i].trim().equals("")) liste.add(teile[i].trim());
		}
		return (String[]) liste.toArray(new String[liste.size()]);
	}
}

package de.norrivia.util.xml;

import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.intern.DocumentBuilderFactoryIntern;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Hilfsfunktionen fuer Norrivia-XML als String: Elemente herausloesen, String und DOM umwandeln,
 * Entities setzen und aufloesen.
 */
public class NorriviaXMLWorker
{
	/**
	 * Liefert das erste Element mit genau diesem Namen, vom Start-Tag mit Attributen bis zum
	 * End-Tag.
	 * @param xml XML-String
	 * @param tag Elementname
	 * @return das Element oder "", wenn es fehlt
	 */
	public static String tag2tag(String xml, String tag) {
		return tag2tag(xml, tag, 0);
	}

	/**
	 * Liefert das n-te Element (ab 0) mit genau diesem Namen: "Nutzdaten" findet weder
	 * NutzdatenHeader noch Nutzdatenblock. Ein leeres Element "&lt;tag/&gt;" wird so geliefert.
	 * @param xml XML-String
	 * @param tag Elementname
	 * @param n Nummer des Elements, ab 0
	 * @return das Element oder "", wenn es fehlt
	 */
	public static String tag2tag(String xml, String tag, int n) {
		int[] grenzen = findeElement(xml, tag, n);
		if (grenzen == null) return "";
		return xml.substring(grenzen[0], grenzen[3]);
	}

	/**
	 * Wie tag2tag(xml, tag): das erste Element mit genau diesem Namen.
	 */
	public static String tag2tag_exact(String xml, String tag) {
		return tag2tag(xml, tag, 0);
	}

	/**
	 * Liefert den Inhalt des ersten Elements mit genau diesem Namen, ohne Start- und End-Tag.
	 * @return der Inhalt oder "", wenn das Element fehlt oder leer ist
	 */
	public static String tag2tagBetween(String xml, String tag) {
		int[] grenzen = findeElement(xml, tag, 0);
		if (grenzen == null) return "";
		return xml.substring(grenzen[1], grenzen[2]);
	}

	/**
	 * Sucht das n-te Element mit dem Namen tag.
	 * @return Beginn des Start-Tags, Ende des Start-Tags, Beginn des End-Tags, Ende des End-Tags;
	 *         null, wenn es fehlt
	 */
	private static int[] findeElement(String xml, String tag, int n) {
		if (xml == null) return null;
		String start = "<" + tag;
		String ende = "</" + tag + ">";
		int gefunden = 0;
		int pos = xml.indexOf(start);
		while (pos != -1) {
			int nach = pos + start.length();
			// der Name muss hier enden
			if (nach < xml.length() && " \t\r\n/>".indexOf(xml.charAt(nach)) != -1) {
				int startEnde = xml.indexOf('>', nach);
				if (startEnde == -1) return null;
				boolean leer = xml.charAt(startEnde - 1) == '/';
				int endeBeginn = leer ? startEnde + 1 : xml.indexOf(ende, startEnde);
				if (endeBeginn == -1) return null;
				int endeEnde = leer ? startEnde + 1 : endeBeginn + ende.length();
				if (gefunden == n) {
					return new int[] { pos, startEnde + 1, endeBeginn, endeEnde };
				}
				gefunden++;
				pos = xml.indexOf(start, endeEnde);
			} else {
				pos = xml.indexOf(start, nach);
			}
		}
		return null;
	}

	/**
	 * Parst einen XML-String in ein Document.
	 * @throws NorriviaException wenn der String kein wohlgeformtes XML ist
	 */
	public static Document XMLStringToDOM(String xml) throws NorriviaException {
		try {
			return DocumentBuilderFactoryIntern.getDocumentBuilderFactory().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new NorriviaException("XML-Struktur fehlerhaft: " + e.getMessage());
		}
	}

	/**
	 * Schreibt ein Document als String (mit XML-Deklaration).
	 */
	public static String XMLDOMToString(Document dom) throws NorriviaException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(dom), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new NorriviaException("XML konnte nicht geschrieben werden: " + e.getMessage());
		}
	}

	/**
	 * Ersetzt die Zeichen &amp; &lt; &gt; &quot; und ' durch ihre Entities; null bleibt null.
	 */
	public static String toEntity(String text) {
		if (text == null) return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Loest die fuenf XML-Entities wieder auf; null bleibt null.
	 */
	public static String entityToString(String text) {
		if (text == null) return null;
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}

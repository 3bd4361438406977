package de.norrivia.util.intern;

import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.xml.NorriviaI_Header;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_NHeader;
import de.norrivia.util.xml.Norrivia_THeader;

import java.lang.reflect.Method;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Baut die Norrivia-Struktur aus Headern und Nutzdaten auf und liest Werte aus geparsten Headern.
 */
public class Norrivia_XMLStruktur
{
	/** Namensraum des Elements Norrivia */
	public static final String NORRIVIA_NAMESPACE = "http://www.norrivia.de/2002/XMLSchema";

	/**
	 * Baut das ganze Dokument: &lt;Norrivia xmlns="..."&gt;, TransferHeader, DatenTeil,
	 * &lt;/Norrivia&gt;.
	 * @param tHeader TransferHeader
	 * @param datenTeil fertiges Element DatenTeil (oder "")
	 */
	public static String builtNorriviaXML(Norrivia_THeader tHeader, String datenTeil) {
		StringBuffer xml = new StringBuffer("<Norrivia xmlns=\"");
		xml.append(NORRIVIA_NAMESPACE);
		xml.append("\">");
		xml.append(tHeader.toXML());
		xml.append(datenTeil);
		xml.append("</Norrivia>");
		return xml.toString();
	}

	/**
	 * Baut den DatenTeil: fuer jedes Element Nutzdaten in xml ein Nutzdatenblock aus dem
	 * NutzdatenHeader und diesem Element. Ohne Nutzdaten bleibt der DatenTeil leer.
	 * @param nHeader NutzdatenHeader jedes Blocks
	 * @param xml XML mit den Elementen Nutzdaten
	 */
	public static String builtNorriviaDatenTeil(Norrivia_NHeader nHeader, String xml) {
		StringBuffer datenTeil = new StringBuffer("<DatenTeil>");
		int n = 0;
		String nutzdaten = NorriviaXMLWorker.tag2tag(xml, "Nutzdaten", n);
		while (!nutzdaten.equals("")) {
			datenTeil.append("<Nutzdatenblock>");
			datenTeil.append(nHeader.toXML());
			datenTeil.append(nutzdaten);
			datenTeil.append("</Nutzdatenblock>");
			n++;
			nutzdaten = NorriviaXMLWorker.tag2tag(xml, "Nutzdaten", n);
		}
		datenTeil.append("</DatenTeil>");
		return datenTeil.toString();
	}

	/**
	 * Setzt den Text des ersten Elements dieses Namens ueber den Setter "set" + Name in
	 * Kleinbuchstaben mit grossem Anfangsbuchstaben, z.B. "HerstellerID" ueber setHerstellerid.
	 * Fehlt das Element, bleibt der Header unveraendert.
	 */
	public static void setHeaderMembersEle(String element, Document dom, NorriviaI_Header header)
			throws NorriviaException {
		String name = element.toLowerCase();
		setHeaderMembersEle(element, dom, header,
				"set" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
	}

	/**
	 * Setzt den Text des ersten Elements dieses Namens ueber den genannten Setter.
	 */
	public static void setHeaderMembersEle(String element, Document dom, NorriviaI_Header header,
			String setter) throws NorriviaException {
		Element ele = (Element) dom.getElementsByTagName(element).item(0);
		if (ele == null) return;
		try {
			Method m = header.getClass().getMethod(setter, new Class[] { String.class });
			m.invoke(header, new Object[] { ele.getTextContent() });
		} catch (Exception e) {
			throw new NorriviaException("Element " + element + " nicht uebernommen: " + e);
		}
	}

	/**
	 * @return Wert des Attributs attr am ersten Element dieses Namens, null wenn beides fehlt
	 */
	public static String getValueOfSimpleAttributes(String attr, String element, Document dom) {
		Element ele = (Element) dom.getElementsByTagName(element).item(0);
		if (ele == null || !ele.hasAttribute(attr)) return null;
		return ele.getAttribute(attr);
	}

	/**
	 * @return die Texte aller Elemente dieses Namens, in Dokumentreihenfolge
	 */
	public static Vector getListOfElementValues(String element, Document dom) {
		Vector werte = new Vector();
		NodeList liste = dom.getElementsByTagName(element);
		for (int i = 0; i < liste.getLength(); i++) {
			werte.add(liste.item(i).getTextContent());
		}
		return werte;
	}
}

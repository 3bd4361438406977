/*
 * Holds the four values of an Rc element and converts them both ways. The string constructor cuts
 * Rc out of header XML, then Rueckgabe and Stack out of Rc, and unescapes each Code and Text.
 * toXML escapes them back into one fixed layout. Since tag2tag returns "" for a missing element,
 * any missing level leaves the matching values "".
 */
package de.norrivia.util.xml;

/**
 * Return Code (Element Rc) eines Headers:
 * &lt;Rc&gt;&lt;Rueckgabe&gt;&lt;Code/&gt;&lt;Text/&gt;&lt;/Rueckgabe&gt;&lt;Stack&gt;&lt;Code/&gt;&lt;Text/&gt;&lt;/Stack&gt;&lt;/Rc&gt;.
 * Alle Werte sind "", solange nichts gesetzt ist.
 */
public class Norrivia_ReturnCode
{
	private String rueckgabecode = "";
	private String rueckgabetext = "";
	private String stackcode = "";
	private String stacktext = "";

	public Norrivia_ReturnCode() {
	}

	/**
	 * Liest das Element Rc aus einem Header; fehlt es, bleiben alle Werte "".
	 * @param headerXml XML des Headers
	 */
	public Norrivia_ReturnCode(String headerXml) {
		// The search takes the first Rc anywhere in headerXml. With none, rc is "", and every
		// lookup inside it then also yields "".
		String rc = NorriviaXMLWorker.tag2tag(headerXml, "Rc");
		String rueckgabe = NorriviaXMLWorker.tag2tag(rc, "Rueckgabe");
		String stack = NorriviaXMLWorker.tag2tag(rc, "Stack");
		// Code is searched inside rueckgabe only, so the Code under Stack never mixes in. For
		// example, <Rueckgabe><Code>0</Code>... gives rueckgabecode "0".
		setRueckgabecode(NorriviaXMLWorker.entityToString(NorriviaXMLWorker.tag2tagBetween(rueckgabe, "Code")));
		setRueckgabetext(NorriviaXMLWorker.entityToString(NorriviaXMLWorker.tag2tagBetween(rueckgabe, "Text")));
		setStackcode(NorriviaXMLWorker.entityToString(NorriviaXMLWorker.tag2tagBetween(stack, "Code")));
		setStacktext(NorriviaXMLWorker.entityToString(NorriviaXMLWorker.tag2tagBetween(stack, "Text")));
	}

	public String getRueckgabecode() {
		return rueckgabecode;
	}

	/**
	 * Stores the value as given, with no entity conversion, unlike the string constructor. toXML
	 * escapes it on output, so a value already holding &amp; comes out escaped twice.
	 */
	public void setRueckgabecode(String rueckgabecode) {
		this.rueckgabecode = rueckgabecode;
	}

	public String getRueckgabetext() {
		return rueckgabetext;
	}

	public void setRueckgabetext(String rueckgabetext) {
		this.rueckgabetext = rueckgabetext;
	}

	public String getStackcode() {
		return stackcode;
	}

	public void setStackcode(String stackcode) {
		this.stackcode = stackcode;
	}

	public String getStacktext() {
		return stacktext;
	}

	public void setStacktext(String stacktext) {
		this.stacktext = stacktext;
	}

	/**
	 * @return das Element Rc mit den Werten, "" solange der Rueckgabecode leer ist
	 */
	public String toXML() {
		// A null or empty Rueckgabecode suppresses the whole element, even when the other three
		// values are set. Norrivia_NHeader.toXML checks for this "" to leave Rc out.
		if (rueckgabecode == null || rueckgabecode.equals("")) return "";
		StringBuffer xml = new StringBuffer("<Rc><Rueckgabe><Code>");
		xml.append(NorriviaXMLWorker.toEntity(getRueckgabecode()));
		xml.append("</Code><Text>");
		xml.append(NorriviaXMLWorker.toEntity(getRueckgabetext()));
		xml.append("</Text></Rueckgabe><Stack><Code>");
		xml.append(NorriviaXMLWorker.toEntity(getStackcode()));
		xml.append("</Code><Text>");
		xml.append(NorriviaXMLWorker.toEntity(getStacktext()));
		xml.append("</Text></Stack></Rc>");
		return xml.toString();
	}
}

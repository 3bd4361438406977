/*
 * Turns a URL-encoded form submission into the Datenteil XML text. XMLmake decodes the input and
 * either takes a finished document after "transfer=" as is, or runs fnMakeHashTable to sort the
 * name=value pairs into three tables by prefix (TransferHeader, NutzdatenHeader, Nutzdaten). From
 * those tables it fills a transfer header and a data header through reflective setter calls, and
 * fills an XML template, chosen from the Verfahren or DatenArt field, with the Nutzdaten fields.
 * NorriviaCOALA.makeNorriviaXML joins the three parts, and the result is then decoded and its bare
 * "&" escaped. The tables, Verfahren, DatenArt and the parsed template are instance state, so
 * fnMakeHashTable has to run before the other builders.
 */
package de.norrivia.client.form;

import de.norrivia.client.NorriviaCOALA;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.data.PropertyStringTokenizer;
import de.norrivia.util.intern.DocumentBuilderFactoryIntern;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_NHeader;
import de.norrivia.util.xml.Norrivia_THeader;
import de.norrivia.util.xml.Norrivia_User;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
* This Class converts the Data from HTML to XML
*/

public class NorriviaXMLConverter
{

	/**
	 * Name of the classpath template resource; fnMakeXML_ND overwrites it on every run and falls
	 * back to this same name when no template name is passed.
	 */
	private String m_xmlTemplate = "staduev_leer.xml";
	/**
	 * Taken from the TransferHeader.Verfahren field; XMLmake rejects a missing value and otherwise
	 * uses it to pick the template.
	 */
	private String m_Verfahren;
	/**
	 * Taken from TransferHeader.DatenArt; it serves as the template name only when Verfahren is
	 * NorriviaKontoabfrage.
	 */
	private String m_DatenArt;

	/**
	 * Raw "name=value&name=value" text as passed to the constructor; the no-argument constructor
	 * leaves it null.
	 */
	private String m_SourceString;

	/**
	 * Result of XMLmake; stays null until a call to XMLmake succeeds.
	 */
	private String m_Norrivia_Datenteil_XML;

	/**
	 * Field name to still-encoded value for each field starting with "TransferHeader"; rebuilt by
	 * every fnMakeHashTable call.
	 */
	private Hashtable m_FieldHashTH;
	/**
	 * Same for fields starting with "NutzdatenHeader".
	 */
	private Hashtable m_FieldHashNH;
	/**
	 * Same for non-empty fields starting with "Nutzdaten" but not "NutzdatenHeader"; each key is a
	 * dotted path into the template.
	 */
	private Hashtable m_FieldHashND;
	/**
	 * Template document parsed by fnMakeXML_ND and filled in place by fnFillElements and
	 * fnSequenceDaten; getXMLDoc returns it.
	 */
	private Document m_XMLdoc;

	private boolean invokedStandalone = false;

	public NorriviaXMLConverter() {

	}

	public NorriviaXMLConverter(String inputString) {
		m_SourceString = inputString;
	}

	public Document getXMLDoc() {
		return m_XMLdoc;
	}

	public String getNorriviaDatenTeilXML() {
		return m_Norrivia_Datenteil_XML;

	}

	/**
	 * Builds the Datenteil XML into m_Norrivia_Datenteil_XML. Every failure is rethrown as
	 * NorriviaException carrying the cause text, including a missing Verfahren, template or setter.
	 */
	public void XMLmake() throws NorriviaException {

		try {
			// Bereite Nutzdaten vor

			NorriviaCOALA coala = new NorriviaCOALA();

			if (NorriviaCOALA.m_DEBUG_ON) {
				System.out.println("NorriviaXMLConverter - makeXML");
				System.out.println("m_sourceString: " + m_SourceString);
			}

			// The decoded text serves only the "transfer=" test and the pass-through; the field
			// tables are built from the still-encoded m_SourceString, so values sent as %3D or %26
			// do not split pairs.
			String xml = URLDecoder.decode(m_SourceString, coala.getEncoding());

			// Fertiges XML nach "transfer=" direkt uebernehmen
			if ((xml).startsWith("transfer=<Norrivia")) {
				// A ready document after "transfer=" is taken as is. 9 is the length of
				// "transfer=", so "transfer=<Norrivia..." becomes "<Norrivia...".
				m_Norrivia_Datenteil_XML = xml.substring(9);
			} else {
				// Must come first: it sets m_Verfahren, m_DatenArt and the three tables that the
				// builders below read.
				fnMakeHashTable();

				Norrivia_THeader tHeader = fnMakeXML_TH();
				Norrivia_NHeader nHeader = fnMakeXML_NH();
				String template = m_Verfahren;
				if (NorriviaCOALA.m_DEBUG_ON) {
					System.out.print(m_Verfahren);
				}
				// Checked only after both header builders have run, so a wrong header version or a
				// field without a setter is reported before a missing Verfahren.
				if (m_Verfahren == null)
					throw new Exception(
							"Keine Verarbeitung m\u00f6glich, da kein Verfahren im TransferHeader angegeben wurde.");

				// The comparison ignores case; e.g. Verfahren "NorriviaKontoabfrage" with DatenArt
				// "Kontoabfrage" selects "kontoabfrage_leer.xml". If DatenArt was not sent,
				// template is null and fnMakeXML_ND falls back to "staduev_leer.xml".
				if (m_Verfahren.equalsIgnoreCase("NorriviaKontoabfrage")) {
					if (NorriviaCOALA.m_DEBUG_ON) {
						System.out.print(m_DatenArt);
					}
					template = m_DatenArt;
				}

				String nutzdatenStr = fnMakeXML_ND(template);

				// Uebergang zur Klasse NorriviaCOALA

				NorriviaCOALA norriviaCoala = new NorriviaCOALA();
				// After this join the text is decoded below, and then every "&" not already
				// starting "amp;", "lt;" or "gt;" is escaped, so a decoded "A & B" ends as "A
				// &amp; B" while the "&lt;" made from "%3C" is kept.
				String NorriviaXML = norriviaCoala.makeNorriviaXML(tHeader, nHeader,
						nutzdatenStr);

				if (NorriviaCOALA.m_DEBUG_ON) {
					System.out
							.println("*******************fertig Converter************");
				}
				// Field values were copied still URL-encoded, so the assembled text is decoded
				// once here; "004%2F353%2F34533" becomes "004/353/34533". A "<", ">" or "&" in it
				// is markup, and their encoded forms belong to values: those become entities first,
				// so that "%3C" in a value reaches the result as "&lt;", not as a tag.
				m_Norrivia_Datenteil_XML = URLDecoder.decode(NorriviaXML.replaceAll("%26", "&amp;")
						.replaceAll("%3[Cc]", "&lt;").replaceAll("%3[Ee]", "&gt;"), coala.getEncoding());

				// &-Problem
				m_Norrivia_Datenteil_XML = m_Norrivia_Datenteil_XML.replaceAll("&(?!amp;|lt;|gt;)",
						"&amp;");

			}

		} catch (Exception e) {
			throw new NorriviaException(
					"Fehler beim Aufbauen des XMLStrings " + e);
		}

	}

	/**
	 * Builds the transfer header by calling one String setter per TransferHeader field. The setter
	 * name comes from the text after the last dot, lowercased with its first letter raised:
	 * "TransferHeader.Verfahren" calls setVerfahren, and "TransferHeader.HerstellerID" calls
	 * setHerstellerid. getMethod is case-sensitive, so a field without a setter of exactly that
	 * name throws NoSuchMethodException. Hashtable order is unspecified, so the setters run in no
	 * fixed order.
	 */
	private Norrivia_THeader fnMakeXML_TH() throws Exception {
		// Fuelle TransferHeader

		try {

			Norrivia_THeader th = new Norrivia_THeader();
			Class[] pars = new Class[1];
			pars[0] = Class.forName("java.lang.String");
			Object schluessel = "";
			String wertZuSchluessel = "";
			String methodenName = "";
			int punkt = 0;
			int aktSchluessel = 0;

			for (Enumeration key = m_FieldHashTH.keys(); key.hasMoreElements();) {
				schluessel = key.nextElement();
				aktSchluessel++;
				wertZuSchluessel = (String) m_FieldHashTH.get(schluessel);
				methodenName = ((String) schluessel);
				if (methodenName.equalsIgnoreCase("transferheader_aversion")) {

					methodenName = "";

					// The version field is not set but compared with the version the header object
					// reports; any other value stops the conversion.
					if (!wertZuSchluessel.equals(th.getVersion())) {
						throw new Exception(
								"Formular verwendet falsche TransferHeader Version: "
										+ wertZuSchluessel);
					}

				}

				else {
					// With no dot, lastIndexOf gives -1 and substring(0) keeps the whole name; a
					// leading dot (punkt 0) also leaves the name unchanged.
					punkt = methodenName.lastIndexOf(".");
					if (punkt != 0)
						methodenName = methodenName.substring(punkt + 1);
				}
				// An empty name means the field was already handled or its name ends in "."; such
				// fields call no setter, which also keeps charAt(0) below in range.
				if (!methodenName.equalsIgnoreCase("")) {

					StringBuffer buff = new StringBuffer(methodenName.toLowerCase());
					buff.setCharAt(0, Character.toUpperCase(buff.charAt(0)));

					methodenName = "set" + buff.toString();
					methodenName = methodenName.trim();
					Method m = th.getClass().getMethod(methodenName, pars);

					Object[] o = { wertZuSchluessel };
					m.invoke(th, o); // rufe methoden auf
				}
			}

			if (NorriviaCOALA.m_DEBUG_ON) {
				System.out.println(th.toXML());
			}
			return th;

		} catch (Exception e) {

			if (NorriviaCOALA.m_DEBUG_ON) {
				e.printStackTrace();
			}
			throw e;
		}
	}

	/**
	* Builds the NutzdatenHeader from the form fields
	*/
	private Norrivia_NHeader fnMakeXML_NH() throws Exception {

		try {

			// Uses the same setter scheme as fnMakeXML_TH, with these exceptions: the version
			// field is checked against nh.getVersion(), "Empfaenger_aid" maps to a fixed setter,
			// and the signing user's id, name and first name go to eUser instead of nh.
			Norrivia_NHeader nh = new Norrivia_NHeader();
			// These defaults (id "1", empty first name, name "Signierendem") remain for any user
			// field the form does not send.
			Norrivia_User eUser = new Norrivia_User();
			eUser.setId("1");
			eUser.setVorname("");
			eUser.setName("Signierendem");

			Class[] pars = new Class[1];
			pars[0] = Class.forName("java.lang.String");
			Object schluessel = "";
			String wertZuSchluessel = "";
			String methodenName = "";
			int punkt = 0;
			int aktSchluessel = 0;

			for (Enumeration key = m_FieldHashNH.keys(); key.hasMoreElements();) {
				schluessel = key.nextElement();
				aktSchluessel++;
				wertZuSchluessel = (String) m_FieldHashNH.get(schluessel);
				methodenName = ((String) schluessel);
				if (methodenName.equalsIgnoreCase("nutzdatenheader_aversion")) {
					methodenName = "";
					if (!wertZuSchluessel.equals(nh.getVersion())) {
						throw new Exception(
								"Formular verwendet falsche NutzdatenHeader Version: "
										+ wertZuSchluessel);
					}

				} else if (methodenName
						.equalsIgnoreCase("nutzdatenheader.empfaenger_aid")) {

					// This replacement name is lowercased below too, so the call becomes
					// setEmpfaengerid.
					methodenName = "EmpfaengerID";

				}

				else if (methodenName
						.equalsIgnoreCase("nutzdatenheader.siguser.userinfo.user_aid")) {
					methodenName = "";

					eUser.setId(wertZuSchluessel);

				}

				else if (methodenName
						.equalsIgnoreCase("nutzdatenheader.siguser.userinfo.user.name")) {
					/* Benutzer */
					eUser.setName(wertZuSchluessel);

					if (NorriviaCOALA.m_DEBUG_ON) {
						System.out.println("name");
					}
					methodenName = "";
				}

				else if (methodenName
						.equalsIgnoreCase("nutzdatenHeader.sigUser.userInfo.user")) {
					methodenName = "";

					// hier keine Namensaufteilung
					eUser.setName(wertZuSchluessel);
				}

				else if (methodenName
						.equalsIgnoreCase("NutzdatenHeader.SigUser.UserInfo.User.Vorname")) {
					methodenName = "";

					eUser.setVorname(wertZuSchluessel);
				}

				else {
					// Any other NutzdatenHeader field calls the setter named after its last path
					// part; e.g. "NutzdatenHeader.Hersteller.ProduktName" calls setProduktname.
					punkt = methodenName.lastIndexOf(".");
					if (punkt != 0)
						methodenName = methodenName.substring(punkt + 1);
				}
				if (!methodenName.equalsIgnoreCase("")) {

					StringBuffer buff = new StringBuffer(methodenName.toLowerCase());
					buff.setCharAt(0, Character.toUpperCase(buff.charAt(0)));

					methodenName = "set" + buff.toString();
					methodenName = methodenName.trim();
					Method m = nh.getClass().getMethod(methodenName, pars);

					Object[] o = { wertZuSchluessel };
					m.invoke(nh, o); // rufe methoden auf
				}
			}

			Vector users = new Vector();
			users.add(eUser);

			return nh;

		}

		catch (Exception e) {
			if (NorriviaCOALA.m_DEBUG_ON) {
				e.printStackTrace();
			}
			throw e;
		}
	}

	/**
	 * Loads the chosen template from the classpath and parses it into m_XMLdoc. It then writes
	 * each Nutzdaten field into the document through fnFillElements and returns the serialized
	 * document passed through NorriviaXMLWorker.tag2tag_exact with "Nutzdaten". A template missing
	 * from the classpath leaves fileUrl null, so the next call on it throws.
	 */
	private String fnMakeXML_ND(String template) throws Exception {
		// Fuelle Datenteil(Nutzdaten)

		try {
			String nutzdaten;

			// The template name derives from the given name, e.g. "NorriviaKontoabfrage" gives
			// "norriviakontoabfrage_leer.xml".
			if (template != null)
				m_xmlTemplate = template.toLowerCase() + "_leer.xml";
			else
				m_xmlTemplate = "staduev_leer.xml";

			ClassLoader cloader = this.getClass().getClassLoader();
			URL fileUrl = cloader.getResource(m_xmlTemplate);

			if (NorriviaCOALA.m_DEBUG_ON) {
				System.out.println("URL: " + fileUrl.getFile());
			}
			InputStream in = fileUrl.openStream();

			DocumentBuilderFactory factory = DocumentBuilderFactoryIntern
					.getDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();

			// The stream is closed even when parsing fails.
			try {
				m_XMLdoc = builder.parse(new InputSource(in));
			} finally {
				in.close();
			}

			int aktSchluessel = 0;
			// Fields are filled in Hashtable order, which is unspecified; for sequence fields this
			// order decides the order of the Daten elements created.
			for (Enumeration key = m_FieldHashND.keys(); key.hasMoreElements();) {
				Object schluessel = key.nextElement();
				aktSchluessel++;
				fnFillElements(schluessel, aktSchluessel);
			}
			nutzdaten = NorriviaXMLWorker.XMLDOMToString(m_XMLdoc);
			nutzdaten = NorriviaXMLWorker
					.tag2tag_exact(nutzdaten, "Nutzdaten");
			return nutzdaten;

		} catch (Exception e) {

			if (NorriviaCOALA.m_DEBUG_ON) {
				e.printStackTrace();
			}
			throw e;
		}
	}

	/**
	 * Splits m_SourceString on "=" and "&" into alternating name and value tokens and sorts each
	 * pair by a case-sensitive prefix test. "NutzdatenHeader" is tested before "Nutzdaten" because
	 * it also starts with "Nutzdaten"; in the reverse order, header fields would land in the data
	 * table. Fields with any other prefix, such as "Satz4.steuerart", are dropped, and a repeated
	 * name keeps its last value.
	 */
	private void fnMakeHashTable() throws NorriviaException {
		m_FieldHashTH = new Hashtable();
		m_FieldHashNH = new Hashtable();
		m_FieldHashND = new Hashtable();

		String fieldName = "";
		String fieldValue = "";

		PropertyStringTokenizer st;

		// Hash ueber die Standard Schluessel aufbauen

		st = new PropertyStringTokenizer(m_SourceString, "=&");

		while (st.hasMoreTokens()) {
			fieldName = st.nextToken();
			if (st.hasMoreTokens()) {
				// fieldValue is not reset per pair, so a name with no token after it takes the
				// previous pair's value.
				fieldValue = st.nextToken();
			}

			// Submit-Felder mit Wert werden verworfen
			if (fieldName.equalsIgnoreCase("Submit")
					&& !fieldValue.equalsIgnoreCase(""))
				continue;
			
			// Speichere Verfahren und DatenArt aus der Hash-Table vor der
			// Filterung
			// (Wird benoetigt, um das richtige Template zu waehlen)
			if (fieldName.equalsIgnoreCase("TransferHeader.Verfahren")) 
				m_Verfahren = fieldValue;
			// Matched ignoring case before the prefix filter, so a differently cased name such as
			// "transferheader.datenart" still sets m_DatenArt, though the startsWith test below
			// keeps it out of the table.
			if (fieldName.equalsIgnoreCase("TransferHeader.DatenArt"))
				m_DatenArt = fieldValue;

			if (fieldName.startsWith("TransferHeader")) {

				// Speichere Verfahren
				if (fieldName.equalsIgnoreCase("TransferHeader.Verfahren"))
					m_Verfahren = fieldValue;

				m_FieldHashTH.put(fieldName, fieldValue);
			} else if (fieldName.startsWith("NutzdatenHeader")) {
				m_FieldHashNH.put(fieldName, fieldValue);
			}

			// nur ausgefuellte ND Felder
			else if (fieldName.startsWith("Nutzdaten")
					&& !fieldValue.equalsIgnoreCase("")) {

				{
					// Empty data values are left out, so their template elements stay as the
					// template has them.
					m_FieldHashND.put(fieldName, fieldValue);
				}

			}

		}

		if (NorriviaCOALA.m_DEBUG_ON) {

			System.out.println("hash aufgebaut");

			System.out.println("HashtableTH: " + m_FieldHashTH.toString());
			System.out.println("HashtableNH: " + m_FieldHashNH.toString());
			System.out.println("HashtableND: " + m_FieldHashND.toString());
			System.out.println("--------------------------------------------");

		}

	}

	/**
	 * Walks the dotted field name from the template root down, one direct child per part, and
	 * writes the value at the last part. A part containing "_a" names an attribute:
	 * "Nutzdaten.kontoabfrage_aversion=0.2" sets version="0.2" on kontoabfrage. A part containing
	 * "_s" builds a new Daten element through fnSequenceDaten and ends the walk.
	 */
	private void fnFillElements(Object HTMLFeld, int aktSchluessel)
			throws Exception {

		try {

			PropertyStringTokenizer st;
			st = new PropertyStringTokenizer(HTMLFeld.toString(), ".");
			int anzElemente = st.countTokens();
			int aktElement = 0;
			boolean boolAttr = false;
			boolean boolSeq = false;
			// Slots 1 to anzElemente hold the element found for each part, and slot 0 is never
			// written here. fnSequenceDaten writes slot aktElement + 1, which fits because a
			// sequence part is followed by ".Wert".
			Element[] iEle = new Element[anzElemente + 1];
			String seqName;
			String eleName = "";
			String attrName = "";
			String eleWert, attrWert;
			int stelleAttr, stelleSeq;

			while (st.hasMoreTokens()) {
				// Zaehle element hoch
				aktElement++;
				eleName = st.nextToken();
				// Once a sequence part has been handled, all remaining parts are skipped, since
				// fnSequenceDaten builds their elements itself.
				if (!boolSeq) {
					// indexOf finds the first "_a", so a name such as "wert_alt" is split into
					// element "wert" and attribute "lt".
					stelleAttr = eleName.indexOf("_a");
					if (stelleAttr != -1) {
						// Attribut setzen
						boolAttr = true;
						attrName = eleName.substring(stelleAttr + 2);
						eleName = eleName.substring(0, stelleAttr);
					} else
						boolAttr = false;

					// Tested on the name left after the attribute cut; e.g. "Daten_s42" gives
					// element "Daten" and seqName "42".
					stelleSeq = eleName.indexOf("_s");
					if (stelleSeq != -1) {
						boolSeq = true;
						seqName = eleName.substring(stelleSeq + 2);
						eleName = eleName.substring(0, stelleSeq);
						// Nur Daten als Sequence unterstuetzt
						if (!eleName.equalsIgnoreCase("Daten")) {
							throw new Exception(
									"Nicht unterst\u00fctzte Sequence: " + eleName);
						}
						fnSequenceDaten(seqName, eleName, HTMLFeld, iEle,
								aktElement);

					} else {
						boolSeq = false;
					}

					// The first part must equal the template's root name, ignoring case; it is not
					// searched for among children.
					if (aktElement == 1) {
						if (!eleName.equalsIgnoreCase(m_XMLdoc
								.getDocumentElement().getNodeName()))
							throw new Exception(
									"HTML Root entsprecht nicht der XML-Vorlage von "
											+ eleName);
						Element ele = m_XMLdoc.getDocumentElement();
						iEle[aktElement] = ele;

					} else if (!boolSeq)
					{
						rcElement rcE = new rcElement(0);
						// Unlike the root test, this lookup matches case exactly among direct
						// children. No match, or more than one match, stops the whole conversion,
						// so an element repeated in the template cannot be addressed by a field.
						rcE = fnTestElementExistence(iEle[aktElement - 1],
								eleName);
						switch (rcE.getLenght()) {
						case 0:
							throw new NorriviaException(
									"fnFillElements: Feld <"
											+ eleName
											+ "> nicht in XML-Vorlage enthalten");
						case 1:
							iEle[aktElement] = rcE.getaElement(0);
							break;
						default:
							throw new NorriviaException(
									"fnFillElements: Feld <"
											+ eleName
											+ "> mehrmals XML-Vorlage enthalten");
						}
					}

					// Only the last part carries the value; e.g.
					// "...kontoabfrage-input.steuerart=alle" appends the text "alle" to steuerart,
					// after any text the template element already holds.
					if (aktElement == anzElemente && !boolSeq)
					{
						if (!boolAttr) {
							// Fuelle Elementwert
							eleWert = (String) m_FieldHashND.get(HTMLFeld);
							iEle[aktElement].appendChild(m_XMLdoc
									.createTextNode(eleWert));
						} else {
							attrWert = (String) m_FieldHashND.get(HTMLFeld);
							// setAttribute replaces a value the template may already give this
							// attribute.
							iEle[aktElement].setAttribute(attrName, attrWert);
						}
					}
				}
			}

		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Handles a "Daten_s<seqName>.Wert" field. For a non-empty value it appends to the parent in
	 * slot aktElement - 1 a new Daten element with a Kennzahl child holding seqName and a Wert
	 * child holding the value; e.g. "...Daten_s42.Wert=100" adds Daten with Kennzahl "42" and Wert
	 * "100". Each such field adds its own Daten element, and a sequence field whose name ends
	 * otherwise adds nothing.
	 */
	private void fnSequenceDaten(String seqName, String eleName,
			Object HTMLFeld, Element[] iEle, int aktElement) throws Exception {
		{
			if (HTMLFeld.toString().endsWith("Daten_s" + seqName + ".Wert")) {
				{
					String ChildFeldname;
					String eleWert;
					ChildFeldname = "Wert";
					eleWert = (String) m_FieldHashND.get(HTMLFeld);
					if (!eleWert.equalsIgnoreCase("")) {
						// Neues Element
						Element ele = m_XMLdoc.createElement(eleName);
						iEle[aktElement] = ele;
						iEle[aktElement - 1].appendChild(iEle[aktElement]);
						// Kindelemente erzeugen
						{
							int letzterPt;
							String qEleName;
							qEleName = "Kennzahl";
							letzterPt = HTMLFeld.toString().lastIndexOf(".");
							HTMLFeld.toString().substring(0, letzterPt);
							ele = m_XMLdoc.createElement(qEleName);
							iEle[aktElement + 1] = ele;
							iEle[aktElement].appendChild(iEle[aktElement + 1]);
							iEle[aktElement + 1].appendChild(m_XMLdoc
									.createTextNode(seqName));
							ele = m_XMLdoc.createElement(ChildFeldname);
							iEle[aktElement + 1] = ele;
							iEle[aktElement].appendChild(iEle[aktElement + 1]);
							iEle[aktElement + 1].appendChild(m_XMLdoc
									.createTextNode(eleWert));
						}
					}
				}
			}
		}
	}

	/**
	 * Collects the direct children of testEle whose node name equals childName exactly and returns
	 * them in document order inside an rcElement whose length is the match count; deeper
	 * descendants are not searched.
	 */
	private rcElement fnTestElementExistence(Element testEle, String childName)
			throws Exception {
		NodeList actualChilds = testEle.getChildNodes();
		// Sized for the case where every child matches; only the first anzRichtige slots are
		// copied into the result.
		Element[] richtigeKinder = new Element[actualChilds.getLength()];
		int anzRichtige = 0;
		for (int i = 0; i < actualChilds.getLength(); i++) {
			if (actualChilds.item(i).getNodeName().equals(childName)) {
				anzRichtige++;
				richtigeKinder[anzRichtige - 1] = (Element) actualChilds.item(i);
			}
		}
		rcElement rcE = new rcElement(anzRichtige);
		for (int i = 0; i < rcE.getLenght(); i++) {
			rcE.setaElement(richtigeKinder[i], i);
		}
		return rcE;
	}// fnTestElementExistence

	/**
	 * Runs one conversion of a sample Kontoabfrage form: Verfahren NorriviaKontoabfrage with
	 * DatenArt Kontoabfrage selects "kontoabfrage_leer.xml", and the "Satz4." fields are dropped
	 * by prefix. The form's "_aversion" values must equal the header classes' versions or the run
	 * fails. Output and errors are printed only when NorriviaCOALA.m_DEBUG_ON is set.
	 */
	public static void main(String[] args) {
		NorriviaXMLConverter norriviaXMLConverter1 = new NorriviaXMLConverter();
		norriviaXMLConverter1.invokedStandalone = true;
		String s;
		StringBuffer sb = new StringBuffer();
		sb
				.append("Satz4.steuernummer=004%2F353%2F34533&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.kontoabfrage-art=I&TransferHeader_aversion=7&TransferHeader.Verfahren=NorriviaKontoabfrage&TransferHeader.DatenArt=Kontoabfrage&TransferHeader.Vorgang=send-Sig&TransferHeader.Testmerker=0&TransferHeader.HerstellerID=00700&TransferHeader.DatenLieferant=NorriviaOnline&TransferHeader.VersionClient=&NutzdatenHeader_aversion=9&NutzdatenHeader.NutzdatenTicket=1&NutzdatenHeader.Empfaenger_aid=F&NutzdatenHeader.Empfaenger=2604&NutzdatenHeader.Hersteller.ProduktName=NorriviaOnline-Kontoabfrage&NutzdatenHeader.Hersteller.ProduktVersion=0.0.0&NutzdatenHeader.DatenLieferant=NorriviaOnline%2C+OFD+Muenchen&NutzdatenHeader.SigUser.UserInfo.User_aid=1&NutzdatenHeader.SigUser.UserInfo.User.Name=Signierendem&Nutzdaten.kontoabfrage_aversion=0.2&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.steuernummer=2604035334533");
		sb
				.append("&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.steuerart=alle&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.wertstellungsdatum=24121999&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.wertstellungsdatum_aoption=V&Satz4.steuerart=&Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.zeitraum=");
		s = sb.toString();

		NorriviaClientWebServer server2client = new NorriviaClientWebServer();

		NorriviaXMLConverter xmlConv = new NorriviaXMLConverter(s);

		try {
			xmlConv.XMLmake();
			if (NorriviaCOALA.m_DEBUG_ON) {
				System.out.println("DatenTeil erstellt: "
						+ xmlConv.getNorriviaDatenTeilXML());
			}
		} catch (Exception e) {
			if (NorriviaCOALA.m_DEBUG_ON) {
				System.out.println("FEHLER!!! " + e);
			}
		}

	}

}

package de.norrivia.util.xml;

import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.intern.Norrivia_XMLStruktur;

import java.util.Vector;

import org.w3c.dom.Document;

/**
 * Norrivia_NHeader - Klasse, die das Element 'NutzdatenHeader' uebernimmt
 */
public class Norrivia_NHeader implements NorriviaI_Header {

	/**
	 * Default used only by the empty constructor; setNHeader overwrites it with the version
	 * attribute of the parsed header.
	 */
	private String version = "9";
	private String nutzdatenticket = "";
	private String empfaenger = "";
	private String empfaengerid = "";
	private String produktname = "";
	private String produktversion = "";
	private String datenlieferant = "";
	private Norrivia_ReturnCode rc = null;
	private Vector info = null;
	private String sigUser = "";

	public Norrivia_NHeader() {
	}

	public Norrivia_NHeader(String nhXML) throws NorriviaException {
		setNHeader(nhXML);
	}

	public String getVersion() {
		return (version != null ? version : "");
	}

	public String getDatenlieferant() {
		return datenlieferant;
	}

	public String getEmpfaenger() {
		return (empfaenger != null ? empfaenger : "");
	}

	public String getEmpfaengerid() {
		return (empfaengerid != null ? empfaengerid : "");
	}

	public String getNutzdatenticket() {
		return (nutzdatenticket != null ? nutzdatenticket : "");
	}

	public Norrivia_ReturnCode getRc() {
		// Without a stored code, each call returns a new empty Norrivia_ReturnCode, which is never
		// stored, so toXML never sees null here.
		return (rc != null ? rc : new Norrivia_ReturnCode());
	}

	public Vector getInfo() {
		return (info != null ? info : new Vector());
	}

	public String getProduktname() {
		return produktname;
	}

	public String getProduktversion() {
		return produktversion;
	}

	public String getSigUser() {
		return (sigUser != null ? sigUser : "");
	}

	public void setDatenlieferant(String datenlieferant) {
		this.datenlieferant = NorriviaXMLWorker.entityToString(datenlieferant);
	}

	public void setEmpfaenger(String empfaenger) {
		this.empfaenger = NorriviaXMLWorker.entityToString(empfaenger);
	}

	public void setEmpfaengerid(String empfaengerid) {
		this.empfaengerid = NorriviaXMLWorker.entityToString(empfaengerid);
	}

	public void setRc(Norrivia_ReturnCode rc) {
		this.rc = rc;
	}

	public void setNutzdatenticket(String nutzdatenticket) {
		this.nutzdatenticket = NorriviaXMLWorker.entityToString(nutzdatenticket);
	}

	public void setInfo(Vector info) {
		// Builds a new Vector of entity-decoded copies; every element must be a String, and a null
		// argument throws.
		this.info = new Vector();
		this.info.setSize(info.size());
		for (int i = 0; i < info.size(); i++) {
			this.info.setElementAt(NorriviaXMLWorker.entityToString((String) info
					.get(i)), i);
		}
	}

	public void setSigUser(String sigUser) {
		// Stored without entity conversion; toXML writes it back the same way, so the raw value
		// survives a read and write.
		this.sigUser = sigUser;
	}

	public void setProduktname(String produktname) {
		this.produktname = NorriviaXMLWorker.entityToString(produktname);
	}

	public void setProduktversion(String produktversion) {
		this.produktversion = NorriviaXMLWorker.entityToString(produktversion);
	}

	/**
	 * gibt an, ob das Element <Empfaenger> gleich '' ist
	 */
	private boolean empfaengerIsEmpty() {
		if (getEmpfaenger().equalsIgnoreCase("")) {
			return true;
		} else
			return false;
	}

	/**
	 * gibt an, ob das Attribut des Elements <Empfaenger> gleich '' ist
	 */
	private boolean empfaengeridIsEmpty() {
		if (getEmpfaengerid().equalsIgnoreCase("")) {
			return true;
		} else
			return false;
	}

	/**
	 * uebernimmt die Daten des NutzdatenHeaders in die Member der Klasse;
	 * fehlt der NutzdatenHeader, wird eine NorriviaException geworfen
	 */
	public void setNHeader(String nhXML) throws NorriviaException {

		/* NutzdatenHeader */
		String NutzdatenHeader = NorriviaXMLWorker.tag2tag(nhXML, "NutzdatenHeader",
				0);
		// A missing or empty NutzdatenHeader ends parsing with error code 07001001 before any
		// member is changed.
		if (NutzdatenHeader.equalsIgnoreCase(""))
			throw new NorriviaException(
					"XML-Struktur fehlerhaft: NutzdatenHeader fehlt.",
					"07001001");
		else {
			/* Nutzdaten-DOM erzeugen */
			Document domNHeader = NorriviaXMLWorker.XMLStringToDOM(NutzdatenHeader);

			/* NutzdatenTicket */
			Norrivia_XMLStruktur.setHeaderMembersEle("NutzdatenTicket",
					domNHeader, this);

			/* Empfaenger */
			Norrivia_XMLStruktur.setHeaderMembersEle("Empfaenger", domNHeader,
					this);
			/* Attribut 'id' des Elements Empfaenger wird uebernommen */
			if (!empfaenger.equalsIgnoreCase("") && (empfaenger != null))
				setEmpfaengerid(Norrivia_XMLStruktur
						.getValueOfSimpleAttributes("id", "Empfaenger",
								domNHeader));

			/* SigUser - nur falls vorhanden */
			if (NutzdatenHeader.indexOf("<SigUser>") != -1) {
				setSigUser(NorriviaXMLWorker.tag2tagBetween(
						NutzdatenHeader, "SigUser"));
			}

			/* Hersteller mit ProduktName/ProduktVersion */
			Norrivia_XMLStruktur.setHeaderMembersEle("ProduktName", domNHeader,
					this);
			Norrivia_XMLStruktur.setHeaderMembersEle("ProduktVersion", domNHeader,
					this);

			/* DatenLieferant */
			Norrivia_XMLStruktur.setHeaderMembersEle("DatenLieferant",
					domNHeader, this, "setDatenlieferant");

			/* version aus NutzdatenHeader uebernehmen */
			setVersion(Norrivia_XMLStruktur.getValueOfSimpleAttributes(
					"version", "NutzdatenHeader", domNHeader));

			/* ReturnCode wird Klasse uebergeben */
			Norrivia_ReturnCode erc = new Norrivia_ReturnCode(NutzdatenHeader);
			setRc(erc);

			/* Info - Element-Texte */
			Vector info = Norrivia_XMLStruktur
					.getListOfElementValues("Info", domNHeader);
			setInfo(info);
		}
	}

	public void setVersion(String aVersion) {
		version = aVersion;
	}

	/**
	 * erzeugt eine XML-Struktur anhand der vorhandenen Daten der Member der
	 * Klasse
	 * 
	 * @return String : XML-Struktur des NutzdatenHeaders
	 */
	public String toXML() {
		StringBuffer xml = new StringBuffer("<NutzdatenHeader");

		/* version */
		xml.append(" version=\"");
		xml
				.append(getVersion()
						+ "\">");

		/* NutzdatenTicket - ohne Wert wird '1' gesetzt */
		xml.append("<NutzdatenTicket>");
		// An empty ticket is written as "1", so the element is always present.
		if (getNutzdatenticket().equalsIgnoreCase(""))
			xml.append("1");
		else
			xml.append(NorriviaXMLWorker.toEntity(getNutzdatenticket()));
		xml.append("</NutzdatenTicket>");

		/* Empfaenger - nur falls Wert oder id vorhanden */
		if (!empfaengeridIsEmpty() || !empfaengerIsEmpty()) {
			xml.append("<Empfaenger id=\"");
			xml.append(NorriviaXMLWorker.toEntity(getEmpfaengerid()));
			xml.append("\">");
			xml.append(NorriviaXMLWorker.toEntity(getEmpfaenger()));
			xml.append("</Empfaenger>");
		}

		/* SigUser - nur falls vorhanden */
		if (!getSigUser().equalsIgnoreCase("")) {
			xml.append("<SigUser>");
			xml.append(sigUser);
			xml.append("</SigUser>");
		}

		/* Hersteller */
		/* ProduktName */
		xml.append("<Hersteller>");
		xml.append("<ProduktName>");
		xml.append(NorriviaXMLWorker.toEntity(getProduktname()));
		xml.append("</ProduktName>");
		/* ProduktVersion */
		xml.append("<ProduktVersion>");
		xml.append(NorriviaXMLWorker.toEntity(getProduktversion()));
		xml.append("</ProduktVersion>");
		xml.append("</Hersteller>");

		/* DatenLieferant */
		xml.append("<DatenLieferant>");
		xml.append(NorriviaXMLWorker.toEntity(getDatenlieferant()));
		xml.append("</DatenLieferant>");

		/* ReturnCode - nur falls vorhanden */
		if ((getRc() != null) && !getRc().toXML().equalsIgnoreCase("")) {
			xml.append(getRc().toXML());
		}

		/* Zusatz */
		if ((getInfo() != null) && !getInfo().isEmpty()) {
			xml.append("<Zusatz>");
			for (int i = 0; i < getInfo().size(); i++) {
				xml.append("<Info>");
				xml.append(NorriviaXMLWorker.toEntity((String) getInfo()
						.get(i)));
				xml.append("</Info>");
			}
			xml.append("</Zusatz>");
		}

		/* NutzdatenHeader - Ende */
		xml.append("</NutzdatenHeader>");

		return (xml.toString());
	}

}

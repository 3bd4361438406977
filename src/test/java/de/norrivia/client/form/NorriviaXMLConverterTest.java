/*
 * Checks that NorriviaXMLConverter turns a URL-encoded form into the Norrivia XML document and
 * refuses forms that do not fit. Every test goes through convert, which builds the converter on
 * the raw form string, runs XMLmake and then reads the result. The expected XML shows how keys
 * map: dotted keys become nested elements, and the suffixes _aversion, _aid and _aoption become
 * the attributes version, id and option. A form holding only "transfer" is passed through as it
 * is. Wrong header versions, and fields missing from the template, end in a NorriviaException.
 */
package de.norrivia.client.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norrivia.client.util.NorriviaException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class NorriviaXMLConverterTest {

	/**
	 * The key path down to kontoabfrage-input, so each field name appended to it becomes a child
	 * element of that element.
	 */
	private static final String KONTOABFRAGE = "Nutzdaten.kontoabfrage.kontoabfrage-teil.kontoabfrage-input.";

	/** The header fields of the account-query form, with the given header versions. */
	private static String kopf(String thVersion, String nhVersion, String datenArt) {
		// The datenArt argument brings its own leading "&" and is spliced in after Verfahren.
		// Passing "" therefore leaves DatenArt out of the form.
		return "TransferHeader_aversion=" + thVersion + "&TransferHeader.Verfahren=NorriviaKontoabfrage"
				+ datenArt + "&TransferHeader.Vorgang=send-Sig&TransferHeader.Testmerker=0"
				+ "&TransferHeader.HerstellerID=00700&TransferHeader.DatenLieferant=NorriviaOnline&TransferHeader.VersionClient="
				+ "&NutzdatenHeader_aversion=" + nhVersion + "&NutzdatenHeader.NutzdatenTicket=1&NutzdatenHeader.Empfaenger_aid=F"
				+ "&NutzdatenHeader.Empfaenger=2604&NutzdatenHeader.Hersteller.ProduktName=NorriviaOnline-Kontoabfrage"
				+ "&NutzdatenHeader.Hersteller.ProduktVersion=0.0.0&NutzdatenHeader.DatenLieferant=NorriviaOnline%2C+OFD+Muenchen"
				+ "&NutzdatenHeader.SigUser.UserInfo.User_aid=1&NutzdatenHeader.SigUser.UserInfo.User.Name=Signierendem";
	}

	/**
	 * XMLmake has to run before getNorriviaDatenTeilXML. A NorriviaException from either call
	 * reaches the test unchanged.
	 */
	private static String convert(String form) throws NorriviaException {
		NorriviaXMLConverter converter = new NorriviaXMLConverter(form);
		converter.XMLmake();
		return converter.getNorriviaDatenTeilXML();
	}

	@Test
	void accountQueryFormGivesTheWholeDocument() throws Exception {
		// The two Satz4 fields and the SigUser header fields appear nowhere in the expected XML.
		// The header fields sit in the middle of the form, yet the output follows the template's
		// element order. The empty zeitraum still yields an empty element.
		String form = "Satz4.steuernummer=004%2F353%2F34533&" + KONTOABFRAGE + "kontoabfrage-art=I&"
				+ kopf("8", "10", "&TransferHeader.DatenArt=Kontoabfrage")
				+ "&Nutzdaten.kontoabfrage_aversion=0.2&" + KONTOABFRAGE + "steuernummer=2604035334533&"
				+ KONTOABFRAGE + "steuerart=alle&" + KONTOABFRAGE + "wertstellungsdatum=24121999&"
				+ KONTOABFRAGE + "wertstellungsdatum_aoption=V&Satz4.steuerart=&" + KONTOABFRAGE + "zeitraum=";

		// "004%2F353%2F34533" is not in the output. "NorriviaOnline%2C+OFD+Muenchen" decodes to
		// "NorriviaOnline, OFD Muenchen", with %2C giving the comma and + giving the space.
		assertEquals("<Norrivia xmlns=\"http://www.norrivia.de/2002/XMLSchema\">"
				+ "<TransferHeader version=\"8\"><Verfahren>NorriviaKontoabfrage</Verfahren><DatenArt>Kontoabfrage</DatenArt>"
				+ "<Vorgang>send-Sig</Vorgang><Testmerker>0</Testmerker><HerstellerID>00700</HerstellerID>"
				+ "<DatenLieferant>NorriviaOnline</DatenLieferant><VersionClient></VersionClient></TransferHeader>"
				+ "<DatenTeil><Nutzdatenblock><NutzdatenHeader version=\"10\"><NutzdatenTicket>1</NutzdatenTicket>"
				+ "<Empfaenger id=\"F\">2604</Empfaenger><Hersteller><ProduktName>NorriviaOnline-Kontoabfrage</ProduktName>"
				+ "<ProduktVersion>0.0.0</ProduktVersion></Hersteller><DatenLieferant>NorriviaOnline, OFD Muenchen</DatenLieferant>"
				+ "</NutzdatenHeader><Nutzdaten><kontoabfrage version=\"0.2\"><kontoabfrage-teil><kontoabfrage-input>"
				+ "<kontoabfrage-art>I</kontoabfrage-art><steuernummer>2604035334533</steuernummer><steuerart>alle</steuerart>"
				+ "<wertstellungsdatum option=\"V\">24121999</wertstellungsdatum><zeitraum/>"
				+ "</kontoabfrage-input></kontoabfrage-teil></kontoabfrage></Nutzdaten></Nutzdatenblock></DatenTeil></Norrivia>",
				convert(form));
	}

	@Test
	void sequenceFieldOnTheDefaultTemplateAddsItsDatenElement() throws Exception {
		// without DatenArt the default template staduev_leer.xml is used; an empty value adds
		// nothing, and a decoded "&" or "<" is escaped
		String xml = convert(kopf("8", "10", "") + "&Nutzdaten.Daten_s123.Wert=5%262%3C3&Nutzdaten.Daten_s456.Wert=");

		// Traced: Daten_s123 gives Kennzahl 123, and "5%262%3C3" decodes to "5&2<3", which is
		// written as "5&amp;2&lt;3". Daten_s456 leaves no Daten element.
		assertTrue(xml.contains("<DatenLieferant>NorriviaOnline, OFD Muenchen</DatenLieferant></NutzdatenHeader>"
				+ "<Nutzdaten><Daten><Kennzahl>123</Kennzahl><Wert>5&amp;2&lt;3</Wert></Daten></Nutzdaten></Nutzdatenblock>"), xml);
	}

	@Test
	void readyDocumentAfterTransferPassesThrough() throws Exception {
		String document = "<Norrivia xmlns=\"x\"><TransferHeader version=\"8\"><Verfahren>V&amp;W</Verfahren></TransferHeader></Norrivia>";

		// The encoded document must come back byte for byte, so the already escaped "&amp;" is
		// neither decoded nor escaped a second time.
		assertEquals(document, convert("transfer=" + URLEncoder.encode(document, StandardCharsets.ISO_8859_1)));
	}

	@Test
	void formsTheHeadersOrTheTemplateDoNotFitAreRefused() {
		// With the form's other header fields unchanged, header version 7 and NutzdatenHeader
		// version 9 are each refused by name. The accepted document used 8 and 10.
		NorriviaException alt = assertThrows(NorriviaException.class, () -> convert(kopf("7", "10", "")));
		assertTrue(alt.getMessage().contains("falsche TransferHeader Version: 7"), alt.getMessage());
		alt = assertThrows(NorriviaException.class, () -> convert(kopf("8", "9", "")));
		assertTrue(alt.getMessage().contains("falsche NutzdatenHeader Version: 9"), alt.getMessage());

		NorriviaException feld = assertThrows(NorriviaException.class,
				() -> convert(kopf("8", "10", "&TransferHeader.DatenArt=Kontoabfrage") + "&" + KONTOABFRAGE + "fehlt=1"));
		assertTrue(feld.getMessage().contains("Feld <fehlt> nicht in XML-Vorlage enthalten"), feld.getMessage());

		// A form without the NutzdatenHeader fields is only checked for the exception type.
		assertThrows(NorriviaException.class, () -> convert("TransferHeader_aversion=8&Nutzdaten.Daten_s1.Wert=1"));
	}
}

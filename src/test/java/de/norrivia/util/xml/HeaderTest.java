/*
 * Builds a Norrivia document and parses its TransferHeader and NutzdatenHeader through the header
 * classes, whose constructors take the whole document. The getters must give unescaped text, and
 * give inner markup where an element holds elements. The shared Rc block is read into a
 * return-code object. toXML must give back the header exactly as it stood in the source. A
 * document without the header must be refused with a NorriviaException carrying a header-specific
 * error number.
 */
package de.norrivia.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.norrivia.client.util.NorriviaException;

import java.util.List;

import org.junit.jupiter.api.Test;

class HeaderTest {

	/**
	 * Both headers share this block. The escaped "&lt;falsch&gt;" must come back as "PIN <falsch>"
	 * from getRueckgabetext.
	 */
	private static final String RC = "<Rc><Rueckgabe><Code>10006001</Code><Text>PIN &lt;falsch&gt;</Text></Rueckgabe>"
			+ "<Stack><Code>10006001</Code><Text>Ungueltige PIN</Text></Stack></Rc>";

	/**
	 * toXML is compared with this exact string, so it must keep this element order, the version
	 * attribute and the escaped "A &amp; B".
	 */
	private static final String TRANSFER_HEADER = "<TransferHeader version=\"8\"><Verfahren>NorriviaLohn</Verfahren>"
			+ "<DatenArt>LStB</DatenArt><Vorgang>send-Auth</Vorgang><TransferTicket>T-1</TransferTicket>"
			+ "<Testmerker>700000004</Testmerker><SigUser><Sig><dsig:SignatureValue>QUJD</dsig:SignatureValue></Sig></SigUser>"
			+ "<HerstellerID>00700</HerstellerID><DatenLieferant>A &amp; B</DatenLieferant><EingangsDatum>20100730</EingangsDatum>"
			+ "<Datei><Verschluesselung>PKCS#7v1.5</Verschluesselung><Kompression>GZIP</Kompression><DatenGroesse>42</DatenGroesse>"
			+ "<TransportSchluessel>S2V5</TransportSchluessel></Datei>" + RC
			+ "<VersionClient>Client 1</VersionClient><Zusatz><Info>eins</Info></Zusatz></TransferHeader>";

	private static final String NUTZDATEN_HEADER = "<NutzdatenHeader version=\"10\"><NutzdatenTicket>N-7</NutzdatenTicket>"
			+ "<Empfaenger id=\"F\">2604</Empfaenger><SigUser><Sig/></SigUser><Hersteller><ProduktName>Produkt</ProduktName>"
			+ "<ProduktVersion>1.0</ProduktVersion></Hersteller><DatenLieferant>Lieferant &lt;1&gt;</DatenLieferant>" + RC
			+ "<Zusatz><Info>eins</Info><Info>zwei</Info></Zusatz></NutzdatenHeader>";

	/**
	 * The root element declares a default namespace, so finding the headers must work with a
	 * namespace. The XML declaration and the outer elements are not part of either toXML result.
	 */
	private static final String DOKUMENT = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><Norrivia xmlns=\"x\">"
			+ TRANSFER_HEADER + "<DatenTeil><Nutzdatenblock>" + NUTZDATEN_HEADER
			+ "<Nutzdaten><Daten>1</Daten></Nutzdaten></Nutzdatenblock></DatenTeil></Norrivia>";

	@Test
	void transferHeaderParsedFromADocumentGivesBackItsFields() throws Exception {
		Norrivia_THeader th = new Norrivia_THeader(DOKUMENT);

		assertEquals(List.of("8", "NorriviaLohn", "LStB", "send-Auth", "T-1", "700000004", "00700", "A & B", "20100730"),
				List.of(th.getVersion(), th.getVerfahren(), th.getDatenart(), th.getVorgang(), th.getTransferticket(),
						th.getTestmerker(), th.getHerstellerid(), th.getDatenlieferant(), th.getEingangsdatum()));
		assertEquals(List.of("PKCS#7v1.5", "GZIP", "42", "S2V5", "Client 1"), List.of(th.getVerschluesselung(),
				th.getKompression(), th.getDatengroesse(), th.getTransportschluessel(), th.getVersionclient()));
		// getSigUser gives the markup inside SigUser, keeping the dsig prefix, rather than its
		// text content.
		assertEquals("<Sig><dsig:SignatureValue>QUJD</dsig:SignatureValue></Sig>", th.getSigUser());
		// getZusatz likewise gives the Zusatz markup, not just the Info text.
		assertEquals("<Info>eins</Info>", th.getZusatz());
		assertReturnCode(th.getRc());
		assertEquals(TRANSFER_HEADER, th.toXML());
	}

	@Test
	void nutzdatenHeaderParsedFromADocumentGivesBackItsFields() throws Exception {
		Norrivia_NHeader nh = new Norrivia_NHeader(DOKUMENT);

		// The Empfaenger text "2604" and its id attribute "F" are separate getters. An empty Sig
		// comes back in its self-closing form.
		assertEquals(List.of("10", "N-7", "2604", "F", "<Sig/>", "Produkt", "1.0", "Lieferant <1>"),
				List.of(nh.getVersion(), nh.getNutzdatenticket(), nh.getEmpfaenger(), nh.getEmpfaengerid(),
						nh.getSigUser(), nh.getProduktname(), nh.getProduktversion(), nh.getDatenlieferant()));
		// This header lists each Info text in document order, unlike the transfer header's markup
		// getter.
		assertEquals(List.of("eins", "zwei"), nh.getInfo());
		assertReturnCode(nh.getRc());
		// The escaped "&lt;1&gt;" and the self-closing Sig must reappear unchanged.
		assertEquals(NUTZDATEN_HEADER, nh.toXML());
	}

	private static void assertReturnCode(Norrivia_ReturnCode rc) {
		assertEquals(List.of("10006001", "PIN <falsch>", "10006001", "Ungueltige PIN"),
				List.of(rc.getRueckgabecode(), rc.getRueckgabetext(), rc.getStackcode(), rc.getStacktext()));
	}

	@Test
	void documentWithoutTheHeaderIsRefusedWithItsCode() {
		// "NutzdatenHeaderX" and "TransferHeaders" are other elements, not the headers
		String ohne = "<Norrivia xmlns=\"x\"><TransferHeaders/><DatenTeil><Nutzdatenblock><NutzdatenHeaderX/>"
				+ "<Nutzdaten/></Nutzdatenblock></DatenTeil></Norrivia>";

		// Each header class reports its own number: 08001001 for the transfer header, 07001001 for
		// the Nutzdaten header.
		assertEquals("08001001", assertThrows(NorriviaException.class, () -> new Norrivia_THeader(ohne)).getFehlerNr());
		assertEquals("07001001", assertThrows(NorriviaException.class, () -> new Norrivia_NHeader(ohne)).getFehlerNr());
	}
}

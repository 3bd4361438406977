/*
 * Exercises signing, authentication, transport-key reading and decryption on a PSE that is
 * registered once in a temporary home, plus one SoftHsm stick. Results are checked by reading the
 * Rueckgabecode of the TransferHeader's Rc through NorriviaXMLWorker and Norrivia_ReturnCode.
 * Signatures are checked with SoftTokenPse.validates against a certificate's public key. The
 * statics filled in registerPse are shared by every test, and each test frees the devices and
 * locators it prepares.
 */
package de.norrivia.client;

import static de.norrivia.client.shared.SoftTokenPse.PIN;
import static de.norrivia.client.shared.SoftTokenPse.certificate;
import static de.norrivia.client.shared.SoftTokenPse.validates;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.SecurityDeviceFactory;
import de.norrivia.client.shared.SoftHsm;
import de.norrivia.client.shared.SoftTokenPse;
import de.norrivia.client.signature.PreparedSigDeviceFactory;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.data.FileAccess;
import de.norrivia.util.intern.InvalidCallException;
import de.norrivia.util.intern.NorriviaCoalaSigIntern;
import de.norrivia.util.xml.NorriviaXMLWorker;
import de.norrivia.util.xml.Norrivia_ReturnCode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1 to 5 on a soft-token PSE made through the registration job: through NorriviaCOALASig with a
 * prepared device, and through NorriviaCoalaSigIntern with locators, as a native host calls it.
 */
class NorriviaCOALASigTest {

	private static final String NS = "http://www.norrivia.de/2002/XMLSchema";
	private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
	/**
	 * The auth test changes this ticket 7 to 8 to break a signature. This header alone, without a
	 * Nutzdatenblock, serves as one malformed DatenTeil.
	 */
	private static final String NHEADER = "<NutzdatenHeader version=\"10\"><NutzdatenTicket>7</NutzdatenTicket>"
			+ "<Empfaenger id=\"F\">9198</Empfaenger><Hersteller><ProduktName>Test</ProduktName>"
			+ "<ProduktVersion>1</ProduktVersion></Hersteller><DatenLieferant>Muster</DatenLieferant></NutzdatenHeader>";
	/**
	 * The umlauts check that non-ASCII text survives signing. assertSignedNutzdaten changes the
	 * amount 100 to 200 to show the Nutzdaten are covered.
	 */
	private static final String BETRAG = "<Anmeldung><Betrag>\u00e4\u00f6\u00fc 100</Betrag></Anmeldung>";
	/**
	 * One complete block. BLOCK + BLOCK serves as the second malformed DatenTeil.
	 */
	private static final String BLOCK = "<Nutzdatenblock>" + NHEADER + "<Nutzdaten>" + BETRAG + "</Nutzdaten></Nutzdatenblock>";
	/**
	 * Error documents are compared literally against this empty DatenTeil.
	 */
	private static final String EMPTY_DATENTEIL = "<DatenTeil></DatenTeil>";

	/** The user's home: the sign path writes its status entry into coala.config there. */
	@TempDir
	static Path home;

	/**
	 * The caller's user.home, put back by restoreHome after all tests.
	 */
	static String userHome;
	static Path pse;
	static X509Certificate signCert;
	static X509Certificate encrCert;
	static SecurityDevice device;
	static NorriviaCOALA coala;

	/** user.home is set before NorriviaSig loads; it takes its CONFIGDATEI_PATH from it then. */
	@BeforeAll
	static void registerPse() throws Exception {
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		// The config starts with a Status entry, so the successful sign can be seen overwriting it
		// with 01008000.
		Files.writeString(home.resolve("coala.config"), "[Info]\nStatus=10004001\n");
		pse = home.resolve("pse.p12");
		// The PSE is registered first and then opened separately. The open device stays in use for
		// all tests; decryptAResponse encrypts with it.
		SoftTokenPse.register(pse);
		device = SoftTokenPse.open(pse);
		signCert = certificate(device.getSignCert(PIN));
		encrCert = certificate(device.getEncrCert(PIN));
		// One NorriviaCOALA shared by every NorriviaCOALASig and NorriviaCoalaSigIntern below.
		coala = new NorriviaCOALA();
	}

	@AfterAll
	static void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	/**
	 * The Vorgang decides which job accepts the document. datenTeil is inserted unescaped, so it
	 * may carry whole elements.
	 */
	private static String document(String vorgang, String datenTeil) {
		return "<Norrivia xmlns=\"" + NS + "\"><TransferHeader version=\"8\"><Verfahren>Test</Verfahren>"
				+ "<DatenArt>Test</DatenArt><Vorgang>" + vorgang + "</Vorgang><HerstellerID>74931</HerstellerID>"
				+ "<DatenLieferant>Muster</DatenLieferant></TransferHeader><DatenTeil>" + datenTeil + "</DatenTeil></Norrivia>";
	}

	/** A device prepared as a Java caller does it. */
	static PreparedSigDevice prepared(NorriviaCOALASig sig, String path) throws Exception {
		// The device is initialised with token id and path before prepareNorriviaXMLSig. The
		// caller frees it with freeTokenResources.
		PreparedSigDevice dev = PreparedSigDeviceFactory.createPreparedSigDevice();
		dev.initToken(NorriviaCOALASig.ELSTERSOFTTOKEN_ID, path);
		return sig.prepareNorriviaXMLSig(dev);
	}

	static String code(String xml) {
		// Reads the Rueckgabecode from the first TransferHeader only, so an Rc elsewhere is not
		// consulted. A missing Rc gives "".
		return new Norrivia_ReturnCode(NorriviaXMLWorker.tag2tag(xml, "TransferHeader")).getRueckgabecode();
	}

	/**
	 * The xml is passed as the message, so a failure shows the whole document.
	 */
	static void assertErrorDocument(String code, String xml) {
		assertEquals(code, code(xml), xml);
		assertEquals(EMPTY_DATENTEIL, NorriviaXMLWorker.tag2tag(xml, "DatenTeil"));
	}

	/** The signature lies in the SigUser of the NutzdatenHeader and covers the Nutzdaten only. */
	static void assertSignedNutzdaten(String signed, PublicKey key) throws Exception {
		assertEquals("0", code(signed), signed);
		String nutzdatenHeader = NorriviaXMLWorker.tag2tag(signed, "NutzdatenHeader");
		// Here the SigUser content is raw XML; in the auth case it is Base64.
		assertTrue(NorriviaXMLWorker.tag2tagBetween(nutzdatenHeader, "SigUser").startsWith("<Sig><dsig:Signature "), signed);
		assertTrue(validates(signed, NS, key));
		// Changing the amount must break validation, which proves the Nutzdaten are signed.
		assertFalse(validates(signed.replace("\u00e4\u00f6\u00fc 100", "\u00e4\u00f6\u00fc 200"), NS, key));
	}

	@Test
	void signTheNutzdatenAndWriteTheStatus() throws Exception {
		NorriviaCOALASig sig = new NorriviaCOALASig(coala);
		PreparedSigDevice dev = prepared(sig, pse.toString());
		// The declaration and the comment before the root must come back unchanged in front of the
		// signed document.
		String input = DECLARATION + "\n<!-- Kommentar -->\n" + document("send-Sig", BLOCK);

		String signed = sig.makeNorriviaXmlSign(input, PIN, dev);
		assertTrue(signed.startsWith(DECLARATION + "\n<!-- Kommentar -->\n<Norrivia xmlns=\"" + NS + "\"><TransferHeader"), signed);
		assertSignedNutzdaten(signed, signCert.getPublicKey());
		// After a successful sign, the Status in coala.config holds 01008000.
		assertEquals("01008000", FileAccess.getIniValue("Info", "Status", null, home.resolve("coala.config").toString()));

		// each error comes back as an error document from the input's transfer header
		assertErrorDocument("10005001", sig.makeNorriviaXmlSign(document("send-Auth", BLOCK), PIN, dev));
		// A DatenTeil holding a header but no Nutzdatenblock yields 10004001.
		assertErrorDocument("10004001", sig.makeNorriviaXmlSign(document("send-Sig", NHEADER), PIN, dev));
		// Two blocks yield 10004002, here with Vorgang send-Sig-Offline.
		assertErrorDocument("10004002", sig.makeNorriviaXmlSign(document("send-Sig-Offline", BLOCK + BLOCK), PIN, dev));
		dev.freeTokenResources();
	}

	@Test
	void signThroughLocatorsAndTheirBookkeeping() throws Exception {
		NorriviaCoalaSigIntern intern = new NorriviaCoalaSigIntern(coala);
		int locator = intern.prepareNorriviaXMLSig(NorriviaCOALASig.ELSTERSOFTTOKEN_ID, pse.toString());
		// A freshly prepared soft-token locator reports iDlg4All from needsPin and starts with
		// return code 0.
		assertEquals(SecurityDevice.iDlg4All, intern.needsPin(locator));
		assertEquals("0", intern.getReturnCode(locator).getRueckgabecode());
		// code() finds "0" here, so getReturnCodeAsXML returns a TransferHeader carrying the Rc.
		assertEquals("0", code(intern.getReturnCodeAsXML(locator)));

		assertSignedNutzdaten(intern.makeNorriviaXmlSign(document("send-Sig", BLOCK), PIN, locator), signCert.getPublicKey());
		// A sign call with Vorgang send-Daten gives 10005001, as send-Auth did with
		// NorriviaCOALASig.
		assertErrorDocument("10005001", intern.makeNorriviaXmlSign(document("send-Daten", BLOCK), PIN, locator));

		intern.freeTokenResources(locator);
		// After freeing, every use of the locator throws InvalidCallException with 0001001, a
		// second free included.
		for (InvalidCallException ex : new InvalidCallException[] {
				assertThrows(InvalidCallException.class, () -> intern.getReturnCode(locator)),
				assertThrows(InvalidCallException.class, () -> intern.makeNorriviaXmlSign(document("send-Sig", BLOCK), PIN, locator)),
				assertThrows(InvalidCallException.class, () -> intern.freeTokenResources(locator)) }) {
			assertEquals("0001001", ex.getFehlerNr());
		}

		// a PSE path that does not exist, and a token id no factory knows: the last failing call,
		// initToken without a path or library, leaves its code
		int missing = intern.prepareNorriviaXMLSig(0, home.resolve("fehlt.p12").toString());
		// A failed prepare does not throw. It still returns a locator whose stored code is
		// 10001003 in both cases below.
		int unknown = intern.prepareNorriviaXMLSig(5, 0, "libfehlt.so");
		for (int bad : new int[] {missing, unknown}) {
			assertEquals("10001003", intern.getReturnCode(bad).getRueckgabecode());
			assertEquals("10001003", code(intern.getReturnCodeAsXML(bad)));
			// Signing on a failed locator returns an error document with 01008001, not the stored
			// 10001003.
			assertErrorDocument("01008001", intern.makeNorriviaXmlSign(document("send-Sig", BLOCK), PIN, bad));
			// resetReturnCode sets the stored code back to 0, and the failed locator can still be
			// freed.
			intern.resetReturnCode(bad);
			assertEquals("0", intern.getReturnCode(bad).getRueckgabecode());
			intern.freeTokenResources(bad);
		}
	}

	@Test
	void authenticateTheDatenTeil() throws Exception {
		NorriviaCOALASig sig = new NorriviaCOALASig(coala);
		PreparedSigDevice dev = prepared(sig, pse.toString());
		String result = sig.makeNorriviaXmlAuth(document("send-Auth", BLOCK), PIN, dev);
		assertEquals("0", code(result), result);
		// For auth, the SigUser sits in the TransferHeader and holds Base64 of the signature XML
		// in ISO-8859-1.
		String sigUser = NorriviaXMLWorker.tag2tagBetween(NorriviaXMLWorker.tag2tag(result, "TransferHeader"), "SigUser");
		String signature = new String(Base64.getDecoder().decode(sigUser), StandardCharsets.ISO_8859_1);
		assertTrue(signature.startsWith("<Sig><dsig:Signature "), signature);
		// put back in place, the signature validates over the DatenTeil
		String decoded = result.replace(sigUser, signature);
		// validates needs the signature as XML, so the Base64 text was swapped for the decoded
		// text first.
		assertTrue(validates(decoded, NS, signCert.getPublicKey()));
		// Changing the ticket inside the NutzdatenHeader must break validation, so the signature
		// covers the DatenTeil, headers included.
		assertFalse(validates(decoded.replace("<NutzdatenTicket>7", "<NutzdatenTicket>8"), NS, signCert.getPublicKey()));

		// The overload with two extra strings still refuses a send-Sig Vorgang, with 10005001.
		assertErrorDocument("10005001", sig.makeNorriviaXmlAuth(document("send-Sig", BLOCK), PIN, dev, "Muster", "Max"));
		// Without a NorriviaCOALA, the auth job throws 02002001 instead of returning an error
		// document.
		NorriviaException ex = assertThrows(NorriviaException.class,
				() -> new NorriviaCOALASig(null).makeNorriviaXmlAuth(document("send-Auth", BLOCK), PIN, dev));
		assertEquals("02002001", ex.getFehlerNr());
		dev.freeTokenResources();

		NorriviaCoalaSigIntern intern = new NorriviaCoalaSigIntern(coala);
		// This form takes token id, sub id and path; both ids are 0 here.
		int locator = intern.prepareNorriviaXMLSig(0, 0, pse.toString());
		// Both send-Auth-Offline and the extended overload must give 0 and a signature that
		// validates once decoded.
		for (String auth : new String[] {intern.makeNorriviaXmlAuth(document("send-Auth-Offline", BLOCK), PIN, locator),
				intern.makeNorriviaXmlAuth(document("send-Auth", BLOCK), PIN, locator, "Muster", "Max") }) {
			assertEquals("0", code(auth), auth);
			String coded = NorriviaXMLWorker.tag2tagBetween(NorriviaXMLWorker.tag2tag(auth, "TransferHeader"), "SigUser");
			assertTrue(validates(auth.replace(coded, new String(Base64.getDecoder().decode(coded), StandardCharsets.ISO_8859_1)),
					NS, signCert.getPublicKey()));
		}
		intern.freeTokenResources(locator);
	}

	@Test
	void readTheTransportKey() throws Exception {
		// The expected key is the Base64 of the encryption certificate's DER encoding.
		String expected = Base64.getEncoder().encodeToString(encrCert.getEncoded());
		NorriviaCOALASig sig = new NorriviaCOALASig(coala);
		// Every route (token id with path, prepared device, intern with and without sub id, and
		// locator) must give the same key.
		assertEquals(expected, sig.getTransportKeyFromCert(0, pse.toString(), PIN));
		PreparedSigDevice dev = prepared(sig, pse.toString());
		assertEquals(expected, sig.getTransportKeyFromCert(PIN, dev));
		dev.freeTokenResources();

		NorriviaCoalaSigIntern intern = new NorriviaCoalaSigIntern(coala);
		assertEquals(expected, intern.getTransportKeyFromCert(0, 0, pse.toString(), PIN));
		int locator = intern.prepareNorriviaXMLSig(0, pse.toString());
		assertEquals(expected, intern.getTransportKeyFromCert(PIN, locator));
		intern.freeTokenResources(locator);

		// A missing PSE makes this overload throw 02012001 rather than return a value.
		NorriviaException ex = assertThrows(NorriviaException.class,
				() -> sig.getTransportKeyFromCert(0, home.resolve("fehlt.p12").toString(), PIN));
		assertEquals("02012001", ex.getFehlerNr());
		// the mobile token, which the factory refuses
		ex = assertThrows(NorriviaException.class,
				() -> sig.getTransportKeyFromCert(NorriviaCOALASig.EXTERNMOBILTOKEN_ID, pse.toString(), PIN));
		assertEquals("02012001", ex.getFehlerNr());
	}

	@Test
	void decryptAResponse() throws Exception {
		// Umlauts in both a tag name and text check that decoding keeps ISO-8859-1 characters.
		String plain = "<Bescheid><Empf\u00e4nger>J\u00f6rg</Empf\u00e4nger><Betrag>100</Betrag></Bescheid>";
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		// The payload is gzipped, encrypted to the encryption certificate and MIME-Base64 encoded,
		// in that order; decodeWithCertificate must undo all three.
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
			out.write(plain.getBytes(StandardCharsets.ISO_8859_1));
		}
		String crypted = Base64.getMimeEncoder().encodeToString(device.encrypt(gzip.toByteArray(), encrCert));
		String response = document("send-Sig", "<Nutzdatenblock>" + NHEADER + "<Nutzdaten>" + crypted + "</Nutzdaten></Nutzdatenblock>");
		NorriviaCOALASig sig = new NorriviaCOALASig(coala);
		String decoded = sig.decodeWithCertificate(response, 0, pse.toString(), PIN);
		assertEquals(plain, NorriviaXMLWorker.tag2tagBetween(decoded, "Nutzdaten"));
		// The decoded document starts with the declaration, directly followed by the root with no
		// line break.
		assertTrue(decoded.startsWith(DECLARATION + "<Norrivia xmlns=\"" + NS + "\">"), decoded);

		PreparedSigDevice dev = prepared(sig, pse.toString());
		// The prepared-device and locator routes must give exactly the same decoded string.
		assertEquals(decoded, sig.decodeWithCertificate(response, PIN, dev));
		dev.freeTokenResources();
		NorriviaCoalaSigIntern intern = new NorriviaCoalaSigIntern(coala);
		int locator = intern.prepareNorriviaXMLSig(0, pse.toString());
		assertEquals(decoded, intern.decodeWithCertificate(response, PIN, locator));
		intern.freeTokenResources(locator);

		// A lone header gives 01011002 and a double block gives 01011003. Both error documents
		// also start with the declaration.
		for (String[] fall : new String[][] {{"01011002", NHEADER}, {"01011003", BLOCK + BLOCK}}) {
			String error = sig.decodeWithCertificate(document("send-Sig", fall[1]), 0, pse.toString(), PIN);
			assertTrue(error.startsWith(DECLARATION), error);
			assertErrorDocument(fall[0], error);
		}
	}

	/**
	 * The transport key, read twice, and one sign on the stick (token id 1, sub 1) on SoftHSM2,
	 * registered as HardTokenTest does it, with a token folder of its own.
	 */
	@Test
	void signOnTheStick() throws Exception {
		SoftHsm.useTokenFolder(home.resolve("tokens"));
		// The stick is created and registered first, then reopened to read the expected key and
		// transport certificate.
		SoftHsm.register(SoftHsm.init(SecurityDeviceFactory.createSecurityDevice(1, 1), SoftHsm.LIBRARY));
		SecurityDevice stick = SoftHsm.init(SecurityDeviceFactory.openSecurityDevice(1, 1), SoftHsm.LIBRARY);
		PublicKey key = certificate(stick.getSignCert(PIN)).getPublicKey();
		String transportKey = Base64.getEncoder().encodeToString(stick.getEncrCert(PIN));
		// Released before the calls below open the same stick.
		stick.release();
		// the token-id overload releases the stick after each read
		NorriviaCOALASig sig = new NorriviaCOALASig(coala);
		// Reading twice checks that the first read left the stick openable again.
		for (int i = 0; i < 2; i++) {
			assertEquals(transportKey, sig.getTransportKeyFromCert(NorriviaCOALASig.ELSTERHARDTOKEN_ID, SoftHsm.LIBRARY, PIN));
		}

		NorriviaCoalaSigIntern intern = new NorriviaCoalaSigIntern(coala);
		int locator = intern.prepareNorriviaXMLSig(NorriviaCOALASig.ELSTERHARDTOKEN_ID, NorriviaCOALASig.ST_ELSTERSTICK_ID, SoftHsm.LIBRARY);
		// finally frees the locator even when an assertion fails.
		try {
			assertEquals("0", intern.getReturnCode(locator).getRueckgabecode());
			assertSignedNutzdaten(intern.makeNorriviaXmlSign(document("send-Sig", BLOCK), PIN, locator), key);
			// A wrong PIN gives an error document with 10006001.
			assertErrorDocument("10006001", intern.makeNorriviaXmlSign(document("send-Sig", BLOCK), "Falsch-99", locator));
		} finally {
			intern.freeTokenResources(locator);
		}
	}
}

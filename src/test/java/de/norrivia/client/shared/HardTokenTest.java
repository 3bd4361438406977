/*
 * Runs registration, reply import, signing, decryption and PIN change of SecurityDevice on PKCS#11
 * modules. Before each test, emptySoftHsm gives SoftHSM2 an empty token folder; endSoftHsm
 * afterwards finalizes the module in case a test stopped before release. Each test registers on a
 * device from createSecurityDevice and releases it. It then reopens the token with
 * openSecurityDevice and checks it with signAndDecrypt against the PKCS#10 requests the
 * registration returned. deliverEToken prepares a token through the eToken library before the
 * eToken devices are created.
 */
package de.norrivia.client.shared;

import static de.norrivia.client.shared.SoftHsm.init;
import static de.norrivia.client.shared.SoftHsm.register;
import static de.norrivia.client.shared.SoftTokenPse.ACCOUNT_ID;
import static de.norrivia.client.shared.SoftTokenPse.ACTIVATION_CODE;
import static de.norrivia.client.shared.SoftTokenPse.PIN;
import static de.norrivia.client.shared.SoftTokenPse.certificate;
import static de.norrivia.client.shared.SoftTokenPse.requests;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.TokenNotAcceptedException;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Jobs 6 to 8 on the hard tokens: the stick (1, 1) and the external token (2) on SoftHSM2, the
 * eToken-style stick (1, 2) on the eToken stand-in that hands on to SoftHSM2. SOFTHSM2_CONF names
 * the configuration file that each test writes, with a token folder of its own.
 */
class HardTokenTest {

	/**
	 * The system property etoken.library overrides the default path, and the result is made
	 * absolute before it is handed to Module.getInstance.
	 */
	static final String ETOKEN = Path.of(System.getProperty("etoken.library", "target/etoken/libetoken-pkcs11.so")).toAbsolutePath().toString();

	/**
	 * The umlauts encode to bytes above 0x7F in ISO-8859-1, so the round trips also cover
	 * non-ASCII content.
	 */
	private static final byte[] DATA = "Nutzdaten \u00e4\u00f6\u00fc".getBytes(StandardCharsets.ISO_8859_1);

	@TempDir
	Path tokens;

	@BeforeEach
	void emptySoftHsm() throws Exception {
		// SoftHSM2 reads its configuration when the module is initialized, so the folder has to be
		// set before any device init.
		SoftHsm.useTokenFolder(tokens.resolve("tokens"));
	}

	/** Ends SoftHSM2 (also under the eToken stand-in) should a test stop before its release. */
	@AfterEach
	void endSoftHsm() throws Exception {
		// If release already finalized the module, finalize throws a TokenException, and that case
		// is ignored.
		try {
			Module.getInstance(SoftHsm.LIBRARY).finalize(null);
		} catch (TokenException alreadyEnded) {
		}
	}

	/**
	 * Checks that the opened device holds certificates for the requested keys and signs, decrypts
	 * and refuses a wrong PIN with them; returns the signing certificate.
	 */
	private static X509Certificate signAndDecrypt(SecurityDevice device, PKCS10CertificationRequest[] requests) throws Exception {
		// requests[0] holds the signing key and requests[1] the encryption key. The public keys in
		// the certificates must match them byte for byte.
		X509Certificate signCert = certificate(device.getSignCert(PIN));
		X509Certificate encrCert = certificate(device.getEncrCert(PIN));
		assertArrayEquals(requests[0].getSubjectPublicKeyInfo().getEncoded(), signCert.getPublicKey().getEncoded());
		assertArrayEquals(requests[1].getSubjectPublicKeyInfo().getEncoded(), encrCert.getPublicKey().getEncoded());

		CMSSignedData signed = new CMSSignedData(device.pkcs7Sign(DATA, PIN));
		assertArrayEquals(DATA, (byte[]) signed.getSignedContent().getContent());
		// The CMS signature has to verify with the signing certificate's key. The encrypt and
		// decrypt round trip uses the encryption certificate.
		assertTrue(signed.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(signCert)));
		assertArrayEquals(DATA, device.decrypt(device.encrypt(DATA, encrCert), PIN));

		// Both wrong-PIN attempts must raise PinIncorrectException. They are the failed tries that
		// a later getPinStatus reports.
		assertThrows(PinIncorrectException.class, () -> device.pkcs7Sign(DATA, "Falsch-99"));
		assertThrows(PinIncorrectException.class, () -> device.decrypt(device.encrypt(DATA, encrCert), "Falsch-99"));
		return signCert;
	}

	@Test
	void norriviaStickRegistersOnTheFreeTokenAndSigns() throws Exception {
		// The long overload takes first and last name, so the expected subject is
		// "CN=Muster\,Max", with the comma escaped in the DN string.
		SecurityDevice created = init(SecurityDeviceFactory.createSecurityDevice(1, 1), SoftHsm.LIBRARY);
		byte[] registration = created.registerNorriviaMember(ACTIVATION_CODE, PIN, "Max", "Muster", ACCOUNT_ID);
		created.release();
		PKCS10CertificationRequest[] requests = requests(registration, "CN=Muster\\,Max");

		// released: the module starts anew and the token is found by its label next to a free one
		SecurityDevice device = init(SecurityDeviceFactory.openSecurityDevice(1, 1), SoftHsm.LIBRARY);
		// Before any wrong PIN, a freshly opened token reports iStatusNone.
		assertEquals(SecurityDevice.iStatusNone, device.getPinStatus());
		X509Certificate signCert = signAndDecrypt(device, requests);
		// The certificate from registration is issued under the account id and verifies with its
		// own public key, so it is self-signed.
		assertEquals("CN=" + ACCOUNT_ID, signCert.getIssuerX500Principal().getName());
		signCert.verify(signCert.getPublicKey());
		// SoftHSM2 reports the wrong PINs tried in signAndDecrypt
		assertEquals(SecurityDevice.iStatusPreviousPinError, device.getPinStatus());
		assertTrue(device.getMaxKeySize() >= 2048);
		// registering again on the opened token keeps its keys, for the account its certificates name
		assertArrayEquals(requests[1].getEncoded(), requests(device.registerNorriviaMember(ACTIVATION_CODE, PIN, "Max", "Muster", ACCOUNT_ID),
				"CN=Muster\\,Max")[1].getEncoded());
		// A registration for another account, "0815", through the short overload is refused on the
		// token already registered for ACCOUNT_ID.
		assertThrows(InvalidDeviceException.class, () -> device.registerNorriviaMember(ACTIVATION_CODE, PIN, "Muster", "0815"));

		// The empty Sig element in NutzdatenHeader is where the Signature element is expected to
		// land, as checked below.
		String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<Norrivia><DatenTeil><Nutzdatenblock>"
				+ "<NutzdatenHeader><Sig/></NutzdatenHeader><Nutzdaten><Betrag>\u00e4 100</Betrag></Nutzdaten>"
				+ "</Nutzdatenblock></DatenTeil></Norrivia>";
		// The one-element array receives the certificate that ofdXmlSign signed with.
		X509Certificate[] outCert = new X509Certificate[1];
		byte[] signedXml = device.ofdXmlSign(xml.getBytes(StandardCharsets.ISO_8859_1), PIN, outCert);
		assertArrayEquals(signCert.getEncoded(), outCert[0].getEncoded());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(signedXml));
		Node signature = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		assertEquals("Sig", signature.getParentNode().getNodeName());
		DOMValidateContext context = new DOMValidateContext(signCert.getPublicKey(), signature);
		// Validation runs with the JDK's secure-validation restrictions switched off.
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
		device.release();
	}

	@Test
	void norriviaStickImportsTheReplyAndChangesThePin() throws Exception {
		// The CA reply concatenates two certs-only structures with the encryption certificate
		// first. Import must therefore work even though the order differs from the
		// sign-then-encrypt order of the requests.
		PKCS10CertificationRequest[] requests = register(init(SecurityDeviceFactory.createSecurityDevice(1, 1), SoftHsm.LIBRARY));
		SoftTokenPse.Ca ca = new SoftTokenPse.Ca();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(ca.reply(requests[1], KeyUsage.keyEncipherment));
		reply.write(ca.reply(requests[0], KeyUsage.digitalSignature));

		SecurityDevice device = init(SecurityDeviceFactory.openSecurityDevice(1, 1), SoftHsm.LIBRARY);
		device.importReply(reply.toByteArray(), PIN);
		for (byte[] der : new byte[][] {device.getSignCert(PIN), device.getEncrCert(PIN)}) {
			X509Certificate cert = certificate(der);
			assertEquals("CN=Test-CA", cert.getIssuerX500Principal().getName());
			// Each imported certificate must carry the test CA as issuer and verify with the CA's
			// public key.
			cert.verify(ca.keys.getPublic());
		}
		assertEquals("CN=Test-CA", signAndDecrypt(device, requests).getIssuerX500Principal().getName());

		// After the change, the old PIN is refused both for signing and for a further PIN change,
		// while the new PIN signs.
		device.changePin(PIN, "Neu-5678");
		assertThrows(PinIncorrectException.class, () -> device.pkcs7Sign(DATA, PIN));
		assertThrows(PinIncorrectException.class, () -> device.changePin(PIN, "Neu-0000"));
		new CMSSignedData(device.pkcs7Sign(DATA, "Neu-5678"));
		device.release();
	}

	/**
	 * Makes the eToken as it is delivered: initialised with the SO PIN ETOKEN_SO_PIN, with the
	 * user PIN set; with foreign data
	 * the token also holds a public data object of another application.
	 */
	private static void deliverEToken(boolean foreignData) throws Exception {
		// The module is finalized in finally, so the device inits that follow start the library
		// fresh.
		Module module = Module.getInstance(ETOKEN);
		module.initialize(null);
		try {
			// getSlotList(true) lists only slots with a token present, and the first one is used.
			Token token = module.getSlotList(true)[0].getToken();
			// The SO PIN comes from the environment variable ETOKEN_SO_PIN.
			char[] soPin = System.getenv("ETOKEN_SO_PIN").toCharArray();
			token.initToken(soPin, "eToken");
			Session session = token.openSession(true, true, null, null);
			// login(false, ...) logs in as security officer, which initPIN needs in order to set
			// the user PIN.
			session.login(false, soPin);
			session.initPIN(PIN.toCharArray());
			session.logout();
			if (foreignData) {
				// The foreign object is created as the user, as a token object that is not
				// private, under the label Fremdanwendung.
				session.login(true, PIN.toCharArray());
				Data data = new Data();
				data.getToken().setBooleanValue(Boolean.TRUE);
				data.getPrivate().setBooleanValue(Boolean.FALSE);
				data.getLabel().setCharArrayValue("Fremdanwendung".toCharArray());
				session.createObject(data);
			}
			session.closeSession();
		} finally {
			module.finalize(null);
		}
	}

	@Test
	void aladdinStickRegistersOnAnETokenAndRefusesForeignData() throws Exception {
		// The token is delivered without foreign data, so registration through the eToken library
		// succeeds.
		deliverEToken(false);
		PKCS10CertificationRequest[] requests = register(init(SecurityDeviceFactory.createSecurityDevice(1, 2), ETOKEN));

		SecurityDevice device = init(SecurityDeviceFactory.openSecurityDevice(1, 2), ETOKEN);
		signAndDecrypt(device, requests);
		// As on the stick, the token already registered refuses the other account.
		assertThrows(InvalidDeviceException.class, () -> device.registerNorriviaMember(ACTIVATION_CODE, PIN, "Muster", "0815"));
		device.release();
		// the same token under SoftHSM2's own names is no eToken
		SecurityDevice softHsm = SecurityDeviceFactory.openSecurityDevice(1, 2);
		// Opening through SoftHSM2's own library sees the token under SoftHSM2's names and must
		// raise InvalidDeviceException. init is called directly because the helper expects
		// success.
		assertThrows(InvalidDeviceException.class, () -> softHsm.init(new TokenParamSpec(SoftHsm.LIBRARY)));
		softHsm.release();

		// A second, empty folder is used so the token with the foreign data object is set up from
		// scratch.
		SoftHsm.useTokenFolder(tokens.resolve("foreign"));
		deliverEToken(true);
		SecurityDevice foreign = SecurityDeviceFactory.createSecurityDevice(1, 2);
		// A token holding another application's data object is refused with
		// TokenNotAcceptedException while the device for registration is being initialized.
		assertThrows(TokenNotAcceptedException.class, () -> foreign.init(new TokenParamSpec(ETOKEN)));
		foreign.release();
	}

	@Test
	void externalTokenTakesThePresentToken() throws Exception {
		// Type 2 uses subtype 0 and works on whichever token SoftHSM2 presents.
		PKCS10CertificationRequest[] requests = register(init(SecurityDeviceFactory.createSecurityDevice(2, 0), SoftHsm.LIBRARY));
		SecurityDevice device = init(SecurityDeviceFactory.openSecurityDevice(2, 0), SoftHsm.LIBRARY);
		signAndDecrypt(device, requests);
		device.release();
	}
}

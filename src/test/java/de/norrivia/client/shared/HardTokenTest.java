package de.norrivia.client.shared;

import static de.norrivia.client.shared.SoftTokenPse.ACCOUNT_ID;
import static de.norrivia.client.shared.SoftTokenPse.ACTIVATION_CODE;
import static de.norrivia.client.shared.SoftTokenPse.PIN;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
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

	static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";
	static final String ETOKEN = Path.of(System.getProperty("etoken.library", "target/etoken/libetoken-pkcs11.so")).toAbsolutePath().toString();

	private static final byte[] DATA = "Nutzdaten \u00e4\u00f6\u00fc".getBytes(StandardCharsets.ISO_8859_1);

	@TempDir
	Path tokens;

	@BeforeEach
	void emptySoftHsm() throws Exception {
		useTokenFolder("tokens");
	}

	/** Points SoftHSM2 at a new, empty token folder; it reads its configuration at C_Initialize. */
	private void useTokenFolder(String name) throws Exception {
		String conf = System.getenv("SOFTHSM2_CONF");
		assertNotNull(conf, "SOFTHSM2_CONF must name the SoftHSM2 configuration file the tests write");
		Path folder = Files.createDirectories(tokens.resolve(name));
		Files.createDirectories(Path.of(conf).toAbsolutePath().getParent());
		Files.writeString(Path.of(conf), "directories.tokendir = " + folder + "\nobjectstore.backend = file\nlog.level = ERROR\n");
	}

	/** Ends SoftHSM2 (also under the eToken stand-in) should a test stop before its release. */
	@AfterEach
	void endSoftHsm() throws Exception {
		try {
			Module.getInstance(SOFTHSM).finalize(null);
		} catch (TokenException alreadyEnded) {
		}
	}

	private static SecurityDevice init(SecurityDevice device, String library) throws Exception {
		assertEquals(SecurityDevice.iDlg4All, device.init(new TokenParamSpec(library)));
		return device;
	}

	private static X509Certificate certificate(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** Checks the registration: two requests signed with their keys, then the MAC; returns the requests. */
	private static PKCS10CertificationRequest[] requests(byte[] registration, String subject) throws Exception {
		ASN1InputStream in = new ASN1InputStream(registration);
		PKCS10CertificationRequest[] requests = {new PKCS10CertificationRequest(in.readObject().getEncoded()),
				new PKCS10CertificationRequest(in.readObject().getEncoded())};
		int length = requests[0].getEncoded().length + requests[1].getEncoded().length;
		assertEquals(length + 8, registration.length);
		assertArrayEquals(GenericSecurityDevice.generateMac(Arrays.copyOf(registration, length), ACTIVATION_CODE),
				Arrays.copyOfRange(registration, length, registration.length));
		for (PKCS10CertificationRequest request : requests) {
			assertEquals(subject, request.getSubject().toString());
			assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())));
		}
		return requests;
	}

	/** Registers a member on the created device with the short overload, then releases it. */
	private static PKCS10CertificationRequest[] register(SecurityDevice created) throws Exception {
		byte[] registration = created.registerNorriviaMember(ACTIVATION_CODE, PIN, "Muster", ACCOUNT_ID);
		created.release();
		return requests(registration, "CN=Muster");
	}

	/**
	 * Checks that the opened device holds certificates for the requested keys and signs, decrypts
	 * and refuses a wrong PIN with them; returns the signing certificate.
	 */
	private static X509Certificate signAndDecrypt(SecurityDevice device, PKCS10CertificationRequest[] requests) throws Exception {
		X509Certificate signCert = certificate(device.getSignCert(PIN));
		X509Certificate encrCert = certificate(device.getEncrCert(PIN));
		assertArrayEquals(requests[0].getSubjectPublicKeyInfo().getEncoded(), signCert.getPublicKey().getEncoded());
		assertArrayEquals(requests[1].getSubjectPublicKeyInfo().getEncoded(), encrCert.getPublicKey().getEncoded());

		CMSSignedData signed = new CMSSignedData(device.pkcs7Sign(DATA, PIN));
		assertArrayEquals(DATA, (byte[]) signed.getSignedContent().getContent());
		assertTrue(signed.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(signCert)));
		assertArrayEquals(DATA, device.decrypt(device.encrypt(DATA, encrCert), PIN));

		assertThrows(PinIncorrectException.class, () -> device.pkcs7Sign(DATA, "Falsch-99"));
		assertThrows(PinIncorrectException.class, () -> device.decrypt(device.encrypt(DATA, encrCert), "Falsch-99"));
		return signCert;
	}

	@Test
	void norriviaStickRegistersOnTheFreeTokenAndSigns() throws Exception {
		SecurityDevice created = init(SecurityDeviceFactory.createSecurityDevice(1, 1), SOFTHSM);
		byte[] registration = created.registerNorriviaMember(ACTIVATION_CODE, PIN, "Max", "Muster", ACCOUNT_ID);
		created.release();
		PKCS10CertificationRequest[] requests = requests(registration, "CN=Muster\\,Max");

		// released: the module starts anew and the token is found by its label next to a free one
		SecurityDevice device = init(SecurityDeviceFactory.openSecurityDevice(1, 1), SOFTHSM);
		assertEquals(SecurityDevice.iStatusNone, device.getPinStatus());
		X509Certificate signCert = signAndDecrypt(device, requests);
		assertEquals("CN=" + ACCOUNT_ID, signCert.getIssuerX500Principal().getName());
		signCert.verify(signCert.getPublicKey());
		// SoftHSM2 reports the wrong PINs tried in signAndDecrypt
		assertEquals(SecurityDevice.iStatusPreviousPinError, device.getPinStatus());
		assertTrue(device.getMaxKeySize() >= 2048);
		// registering again on the opened token keeps its keys, for the account its certificates name
		assertArrayEquals(requests[1].getEncoded(), requests(device.registerNorriviaMember(ACTIVATION_CODE, PIN, "Max", "Muster", ACCOUNT_ID),
				"CN=Muster\\,Max")[1].getEncoded());
		assertThrows(InvalidDeviceException.class, () -> device.registerNorriviaMember(ACTIVATION_CODE, PIN, "Muster", "0815"));

		String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<Norrivia><DatenTeil><Nutzdatenblock>"
				+ "<NutzdatenHeader><Sig/></NutzdatenHeader><Nutzdaten><Betrag>\u00e4 100</Betrag></Nutzdaten>"
				+ "</Nutzdatenblock></DatenTeil></Norrivia>";
		X509Certificate[] outCert = new X509Certificate[1];
		byte[] signedXml = device.ofdXmlSign(xml.getBytes(StandardCharsets.ISO_8859_1), PIN, outCert);
		assertArrayEquals(signCert.getEncoded(), outCert[0].getEncoded());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(signedXml));
		Node signature = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		assertEquals("Sig", signature.getParentNode().getNodeName());
		DOMValidateContext context = new DOMValidateContext(signCert.getPublicKey(), signature);
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
		device.release();
	}

	/** A certs-only PKCS#7 structure with the certificate a CA issued for the requested key. */
	private static byte[] issued(KeyPair ca, PKCS10CertificationRequest request) throws Exception {
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=Test-CA"), BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L),
				new X500Name("CN=Muster"), request.getSubjectPublicKeyInfo());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		X509CertificateHolder cert = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate()));
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addCertificate(cert);
		return generator.generate(new CMSAbsentContent()).getEncoded();
	}

	@Test
	void norriviaStickImportsTheReplyAndChangesThePin() throws Exception {
		PKCS10CertificationRequest[] requests = register(init(SecurityDeviceFactory.createSecurityDevice(1, 1), SOFTHSM));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair ca = generator.generateKeyPair();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(issued(ca, requests[1]));
		reply.write(issued(ca, requests[0]));

		SecurityDevice device = init(SecurityDeviceFactory.openSecurityDevice(1, 1), SOFTHSM);
		device.importReply(reply.toByteArray(), PIN);
		for (byte[] der : new byte[][] {device.getSignCert(PIN), device.getEncrCert(PIN)}) {
			X509Certificate cert = certificate(der);
			assertEquals("CN=Test-CA", cert.getIssuerX500Principal().getName());
			cert.verify(ca.getPublic());
		}
		assertEquals("CN=Test-CA", signAndDecrypt(device, requests).getIssuerX500Principal().getName());

		device.changePin(PIN, "Neu-5678");
		assertThrows(PinIncorrectException.class, () -> device.pkcs7Sign(DATA, PIN));
		assertThrows(PinIncorrectException.class, () -> device.changePin(PIN, "Neu-0000"));
		new CMSSignedData(device.pkcs7Sign(DATA, "Neu-5678"));
		device.release();
	}

	/**
	 * Makes the eToken as it is delivered: initialised, with the user PIN set; with foreign data
	 * the token also holds a public data object of another application.
	 */
	private static void deliverEToken(boolean foreignData) throws Exception {
		Module module = Module.getInstance(ETOKEN);
		module.initialize(null);
		try {
			Token token = module.getSlotList(true)[0].getToken();
			token.initToken("1234567890".toCharArray(), "eToken");
			Session session = token.openSession(true, true, null, null);
			session.login(false, "1234567890".toCharArray());
			session.initPIN(PIN.toCharArray());
			session.logout();
			if (foreignData) {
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
		deliverEToken(true);
		SecurityDevice foreign = SecurityDeviceFactory.createSecurityDevice(1, 2);
		assertThrows(TokenNotAcceptedException.class, () -> foreign.init(new TokenParamSpec(ETOKEN)));
		foreign.release();

		useTokenFolder("free");
		deliverEToken(false);
		// SoftHSM2 opens no session on an uninitialised token and initialises a token again only
		// with its SO PIN, so the delivered eToken is used as it is, without a new initialisation
		AladdinStick.m_allowInitToken = false;
		PKCS10CertificationRequest[] requests = register(init(SecurityDeviceFactory.createSecurityDevice(1, 2), ETOKEN));

		SecurityDevice device = init(SecurityDeviceFactory.openSecurityDevice(1, 2), ETOKEN);
		signAndDecrypt(device, requests);
		assertThrows(InvalidDeviceException.class, () -> device.registerNorriviaMember(ACTIVATION_CODE, PIN, "Muster", "0815"));
		device.release();
		// the same token under SoftHSM2's own names is no eToken
		SecurityDevice softHsm = SecurityDeviceFactory.openSecurityDevice(1, 2);
		assertThrows(InvalidDeviceException.class, () -> softHsm.init(new TokenParamSpec(SOFTHSM)));
		softHsm.release();
	}

	@Test
	void externalTokenTakesThePresentToken() throws Exception {
		PKCS10CertificationRequest[] requests = register(init(SecurityDeviceFactory.createSecurityDevice(2, 0), SOFTHSM));
		SecurityDevice device = init(SecurityDeviceFactory.openSecurityDevice(2, 0), SOFTHSM);
		signAndDecrypt(device, requests);
		device.release();
	}
}

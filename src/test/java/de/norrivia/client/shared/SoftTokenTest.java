package de.norrivia.client.shared;

import static de.norrivia.client.shared.SoftTokenPse.ACCOUNT_ID;
import static de.norrivia.client.shared.SoftTokenPse.ACTIVATION_CODE;
import static de.norrivia.client.shared.SoftTokenPse.PIN;
import static de.norrivia.client.shared.SoftTokenPse.certificate;
import static de.norrivia.client.shared.SoftTokenPse.requests;
import static de.norrivia.client.shared.SoftTokenPse.validates;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.NoSuchSecurityDeviceException;
import de.norrivia.client.shared.exceptions.PinInvalidException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.XMLDecodingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Jobs 6 to 8 on the soft token (token id 0), through SecurityDeviceFactory.
 */
class SoftTokenTest {

	private static final byte[] DATA = "Nutzdaten \u00e4\u00f6\u00fc".getBytes(StandardCharsets.ISO_8859_1);

	@TempDir
	static Path shared;

	static Path pse;

	static byte[] registration;

	@BeforeAll
	static void registerPse() throws Exception {
		pse = shared.resolve("softtoken.p12");
		registration = SoftTokenPse.register(pse);
	}

	private static Path copyOfPse(Path dir) throws Exception {
		return Files.copy(pse, dir.resolve("kopie.p12"));
	}

	@Test
	void registrationGivesTwoSignedRequestsAndTheMac(@TempDir Path dir) throws Exception {
		PKCS10CertificationRequest[] requests = requests(registration, "CN=Muster\\,Max");

		SecurityDevice device = SoftTokenPse.open(pse);
		X509Certificate[] certs = {certificate(device.getSignCert(PIN)), certificate(device.getEncrCert(PIN))};
		int[] usages = {KeyUsage.digitalSignature, KeyUsage.keyEncipherment};
		for (int i = 0; i < 2; i++) {
			PKCS10CertificationRequest request = requests[i];
			assertEquals("Muster,Max", request.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue().toString());
			KeyUsage keyUsage = KeyUsage.fromExtensions(request.getRequestedExtensions());
			assertTrue(keyUsage.hasUsages(usages[i]));
			assertFalse(keyUsage.hasUsages(usages[1 - i]));
			// the self-signed certificate in the file belongs to the requested key
			assertArrayEquals(request.getSubjectPublicKeyInfo().getEncoded(), certs[i].getPublicKey().getEncoded());
			assertEquals("CN=" + ACCOUNT_ID, certs[i].getSubjectX500Principal().getName());
			certs[i].verify(certs[i].getPublicKey());
			assertTrue(certs[i].getKeyUsage()[i == 0 ? 0 : 2]);
		}

		// the short overload; activation codes of the wrong length or holding 0 or O are refused
		SecurityDevice created = SecurityDeviceFactory.createSecurityDevice(0, 0);
		created.init(new TokenParamSpec(dir.resolve("neu.p12").toString()));
		for (String code : List.of("ABCD-EFG", "ABCD-EFGH-JKL", "ABCD-EFGH-JK0M", "ABCD-EFGH-JKOM")) {
			assertThrows(InvalidParameterException.class, () -> created.registerNorriviaMember(code, PIN, "Muster", ACCOUNT_ID));
		}
		byte[] second = created.registerNorriviaMember(ACTIVATION_CODE.toLowerCase(), PIN, "Muster", ACCOUNT_ID);
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(new ASN1InputStream(second).readObject().getEncoded());
		assertEquals("CN=Muster", request.getSubject().toString());
	}

	@Test
	void replyOfTheCaIsImported(@TempDir Path dir) throws Exception {
		Path copy = copyOfPse(dir);
		SecurityDevice device = SoftTokenPse.open(copy);
		SoftTokenPse.Ca ca = new SoftTokenPse.Ca();
		X509Certificate sign = ca.issue(new X500Name("CN=Muster"), certificate(device.getSignCert(PIN)).getPublicKey(),
				KeyUsage.digitalSignature);
		X509Certificate encr = ca.issue(new X500Name("CN=Muster"), certificate(device.getEncrCert(PIN)).getPublicKey(),
				KeyUsage.keyEncipherment);

		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(ca.certsOnly(sign));
		reply.write(ca.certsOnly(encr));
		device.importReply(reply.toByteArray(), PIN);

		SecurityDevice reopened = SoftTokenPse.open(copy);
		assertArrayEquals(sign.getEncoded(), reopened.getSignCert(PIN));
		assertArrayEquals(encr.getEncoded(), reopened.getEncrCert(PIN));

		SecurityDevice incomplete = SoftTokenPse.open(copyOfPse(Files.createDirectory(dir.resolve("b"))));
		assertThrows(InvalidDeviceException.class, () -> incomplete.importReply(ca.certsOnly(sign), PIN));
	}

	@Test
	void signEncryptAndDecrypt() throws Exception {
		SecurityDevice device = SoftTokenPse.open(pse);
		X509Certificate signCert = certificate(device.getSignCert(PIN));
		X509Certificate encrCert = certificate(device.getEncrCert(PIN));

		CMSSignedData signed = new CMSSignedData(device.pkcs7Sign(DATA, PIN));
		assertArrayEquals(DATA, (byte[]) signed.getSignedContent().getContent());
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signCert)));

		assertArrayEquals(DATA, device.decrypt(device.encrypt(DATA, encrCert), PIN));
		// as a server encrypts its answer
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(encrCert));
		byte[] enveloped = generator.generate(new CMSProcessableByteArray(DATA),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).build()).getEncoded();
		assertArrayEquals(DATA, SoftTokenPse.open(pse).decrypt(enveloped, PIN));

		assertThrows(SecurityDeviceException.class, () -> SoftTokenPse.open(pse).pkcs7Sign(DATA, "falsch"));
		assertThrows(SecurityDeviceException.class, () -> SoftTokenPse.open(pse).decrypt(enveloped, "falsch"));
	}

	private static final String NS = "http://www.norrivia.de/norrivia/";

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	void ofdXmlSignSignsTheNutzdaten() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<Norrivia xmlns=\"" + NS + "\">"
				+ "<TransferHeader version=\"8\"><Verfahren>Test</Verfahren></TransferHeader><DatenTeil><Nutzdatenblock>"
				+ "<NutzdatenHeader version=\"10\"><Sig/></NutzdatenHeader><Nutzdaten><Betrag>\u00e4\u00f6\u00fc 100</Betrag></Nutzdaten>"
				+ "</Nutzdatenblock></DatenTeil></Norrivia>";
		SecurityDevice device = SoftTokenPse.open(pse);
		X509Certificate[] outCert = new X509Certificate[1];
		String signed = new String(device.ofdXmlSign(xml.getBytes(StandardCharsets.ISO_8859_1), PIN, "Sig",
				"ancestor-or-self::Nutzdaten", outCert), StandardCharsets.ISO_8859_1);

		X509Certificate signCert = certificate(device.getSignCert(PIN));
		assertArrayEquals(signCert.getEncoded(), outCert[0].getEncoded());
		assertEquals(NS, parse(signed).getDocumentElement().getNamespaceURI());
		PublicKey key = signCert.getPublicKey();
		assertTrue(validates(signed, NS, key, "Sig", "NutzdatenHeader"));
		// the signature covers the Nutzdaten, not the headers
		assertFalse(validates(signed.replace("\u00e4\u00f6\u00fc 100", "\u00e4\u00f6\u00fc 200"), NS, key, "Sig", "NutzdatenHeader"));
		assertTrue(validates(signed.replace("<Verfahren>Test", "<Verfahren>Anders"), NS, key, "Sig", "NutzdatenHeader"));

		assertThrows(XMLDecodingException.class, () -> device.ofdXmlSign(new byte[0], PIN, "Sig", "ancestor-or-self::Nutzdaten", null));
	}

	@Test
	void changePinAndStatus(@TempDir Path dir) throws Exception {
		Path copy = copyOfPse(dir);
		SecurityDevice device = SoftTokenPse.open(copy);
		assertEquals(SecurityDevice.iStatusNone, device.getPinStatus());
		assertEquals(SecurityDevice.iDlg4All, device.needsPinDialog());
		assertEquals(2048, device.getMaxKeySize());

		assertThrows(PinInvalidException.class, () -> device.changePin(PIN, "Pin-\u00e4"));
		device.changePin(PIN, "Neu-5678");
		assertArrayEquals(device.getSignCert(PIN), SoftTokenPse.open(copy).getSignCert("Neu-5678"));
		assertThrows(SecurityDeviceException.class, () -> SoftTokenPse.open(copy).getSignCert(PIN));
		// the loaded keystore is not changed with a wrong old PIN
		assertThrows(SecurityDeviceException.class, () -> device.changePin("Falsch-99", "Neu-9999"));
		SoftTokenPse.open(copy).getSignCert("Neu-5678");

		// a PSE whose encryption key has a PIN of its own stays refused
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(pse)) {
			store.load(in, PIN.toCharArray());
		}
		for (String alias : Collections.list(store.aliases())) {
			if (certificate(store.getCertificate(alias).getEncoded()).getKeyUsage()[2]) {
				store.setKeyEntry(alias, store.getKey(alias, PIN.toCharArray()), "Andere-1".toCharArray(), store.getCertificateChain(alias));
			}
		}
		Path other = dir.resolve("andere.p12");
		try (OutputStream out = Files.newOutputStream(other)) {
			store.store(out, PIN.toCharArray());
		}
		SecurityDevice refused = SoftTokenPse.open(other);
		for (int i = 0; i < 2; i++) {
			assertThrows(InvalidDeviceException.class, () -> refused.getSignCert(PIN));
		}
	}

	@Test
	void unknownDevicesAreRefused() {
		for (int type : new int[] {SecurityDeviceFactory.EXTERNMOBILTOKEN, 7}) {
			assertThrows(NoSuchSecurityDeviceException.class, () -> SecurityDeviceFactory.openSecurityDevice(type, 0));
			assertThrows(NoSuchSecurityDeviceException.class, () -> SecurityDeviceFactory.createSecurityDevice(type, 0));
		}
	}
}

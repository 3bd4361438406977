package de.norrivia.client.shared;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Shared test setup: a soft-token PSE (PKCS#12 file, token id 0), registered and opened through
 * SecurityDeviceFactory as callers do it. The registration leaves self-signed certificates for
 * the signing and the encryption key in the file. Also what the token tests check their results
 * with: the registration's requests, certificates, XML signatures, and the CA that answers.
 */
public final class SoftTokenPse {

	public static final String PIN = "Pin-1234";
	public static final String ACTIVATION_CODE = "ABCD-EFGH-JKLM";
	public static final String ACCOUNT_ID = "4711";

	private SoftTokenPse() {
	}

	/** Creates and registers the PSE file; returns the registration (two PKCS#10 requests and the MAC). */
	public static byte[] register(Path pse) throws Exception {
		SecurityDevice device = SecurityDeviceFactory.createSecurityDevice(SecurityDeviceFactory.ELSTERSOFTTOKEN,
				SecurityDeviceFactory.ST_NOSUBTYPE);
		device.init(new TokenParamSpec(pse.toString()));
		return device.registerNorriviaMember(ACTIVATION_CODE, PIN, "Max", "Muster", ACCOUNT_ID);
	}

	/** Opens an existing PSE file. */
	public static SecurityDevice open(Path pse) throws Exception {
		SecurityDevice device = SecurityDeviceFactory.openSecurityDevice(SecurityDeviceFactory.ELSTERSOFTTOKEN,
				SecurityDeviceFactory.ST_NOSUBTYPE);
		device.init(new TokenParamSpec(pse.toString()));
		return device;
	}

	public static X509Certificate certificate(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** Checks the registration: two requests signed with their keys, then the MAC; returns the requests. */
	public static PKCS10CertificationRequest[] requests(byte[] registration, String subject) throws Exception {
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

	/**
	 * Validates the signature with the default namespace taken off the root, as it was when signed
	 * (JDK XML signature, secure validation off). The signature has the prefix dsig; its parent,
	 * grandparent and so on are named as the ancestors say.
	 */
	public static boolean validates(String signedXml, String namespace, PublicKey key, String... ancestors) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(
				new InputSource(new StringReader(signedXml.replaceFirst(" xmlns=\"" + namespace + "\"", ""))));
		Node signature = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		assertEquals("dsig", signature.getPrefix());
		Node ancestor = signature;
		for (String name : ancestors) {
			ancestor = ancestor.getParentNode();
			assertEquals(name, ancestor.getNodeName());
		}
		DOMValidateContext context = new DOMValidateContext(key, signature);
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}

	/** The CA of the tests, issuing with BouncyCastle. */
	public static final class Ca {
		public final KeyPair keys;
		public final X509Certificate cert;

		public Ca() throws Exception {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keys = generator.generateKeyPair();
			cert = issue(new X500Name("CN=Test-CA"), keys.getPublic(), -1);
		}

		/** A certificate for the key; with a usage below 0 the CA's own. */
		public X509Certificate issue(X500Name subject, PublicKey key, int usage) throws Exception {
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Test-CA"),
					BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000),
					new Date(System.currentTimeMillis() + 86400000L), subject, key);
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(usage < 0));
			if (usage >= 0) {
				builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
			}
			return new JcaX509CertificateConverter().getCertificate(
					builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		}

		/** A PKCS#7 certs-only structure: the end-entity certificate, then the CA's. */
		public byte[] certsOnly(X509Certificate endEntity) throws Exception {
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addCertificates(new JcaCertStore(List.of(endEntity, cert)));
			return generator.generate(new CMSAbsentContent()).getEncoded();
		}

		/** The certs-only reply with the certificate issued for the requested key and subject. */
		public byte[] reply(PKCS10CertificationRequest request, int usage) throws Exception {
			return certsOnly(issue(request.getSubject(), new JcaPKCS10CertificationRequest(request).getPublicKey(), usage));
		}
	}
}

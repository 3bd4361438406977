/*
 * Turns a security device's raw operations into PKCS#7 signed and enveloped messages and enveloped
 * XML signatures. Subclasses supply loadKeystore, getCertificate, sign, rsaDecrypt,
 * registerNorriviaMember2 and getMaxKeySize. The signing, decryption and certificate methods first
 * open a key store with the PIN and an index, and throw when that returns false. XML signing runs
 * ofdXmlSign, then initIxsil, then xmlSignStatic (signs with the key from Util.getRsaKey()), then
 * xmlSignRecalc (recovers the signed block with the public key and has the device re-sign it),
 * then xmlSignKeyInfo, then serialisation. encrypt builds PKCS#7 EnvelopedData that decrypt reads
 * back with a DESede content key.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.UserInvalidException;
import de.norrivia.client.shared.exceptions.XMLDecodingException;
import de.norrivia.client.shared.log.ClientLog;
import de.norrivia.client.shared.log.ClientLogFactory;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML;
import iaik.ixsil.algorithms.DigestAlgorithmImplSHA1;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.algorithms.TransformImplXPath;
import iaik.ixsil.core.Position;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.SignerSignedInfo;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.SignedInfoException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.util.URI;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.DigestInfo;
import iaik.pkcs.pkcs7.EncryptedContentInfo;
import iaik.pkcs.pkcs7.EnvelopedData;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.pkcs.pkcs7.SignedData;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.provider.IAIK;
import iaik.security.rsa.RSAPrivateKey;
import iaik.utils.Base64Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Store index 0 is used for signing and for the signer certificate, and index 1 for decryption;
 * these indexes are passed unchanged to the abstract loadKeystore, getCertificate and sign.
 */
public abstract class SupportedToken implements SecurityDevice, Constants {

    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/SupportedToken.java#2 $";

    /**
     * Szenariotyp 2 = Signaturschlüssel
     */
    public static final int iSignatureOnlyKey = 2;

    /**
     * Szenariotyp 3 = Verschlüsselungsschlüssel genutzt als Signaturschlüssel
     */
    public static final int iEncryptionOnlyKey = 3;

    /**
     * Szenariotyp 2 = Signaturschlüssel
     */
    public static final int iSignatureWithoutHash = 2;

    /**
     * Created in the constructor with SupportedToken.class, so subclass instances log under the
     * base class, not under their own class.
     */
    protected ClientLog log;

    /**
     * Logs the runtime environment once per token instance and makes sure the IAIK provider is
     * installed before any cipher, digest or PKCS#7 call in this class runs.
     */
    protected SupportedToken() {
        log = ClientLogFactory.getLog(SupportedToken.class);
        log.info("OS : " + System.getProperty("os.name") + " " + System.getProperty("os.arch") + " "
                + System.getProperty("os.version"));
        log.info("User : " + System.getProperty("user.name") + " " + System.getProperty("user.dir"));
        log.info("Java Version : " + System.getProperty("java.version"));
        log.info("ESiCl Version : " + BuildInfo.getFullVersionInformation());
        log.info("Thread: " + Thread.currentThread());
        log.info("java.library.path: " + System.getProperty("java.library.path"));
        // Adds the provider only when none named IAIK is installed, so creating several tokens
        // does not register it repeatedly; a second instance is created just to read its info
        // string for the log.
        if (Security.getProvider("IAIK")==null) {
           Security.addProvider(new iaik.security.provider.IAIK());
           log.info("Added Provider IAIK. Version = "+new iaik.security.provider.IAIK().getInfo());
        }
        // The provider dump runs only when the inherited debugFlag ends with "PROVIDER DBG"; each
        // provider's property list goes to System.out rather than to the log.
        if (debugFlag.endsWith("PROVIDER DBG")) {
            Provider[] p=Security.getProviders();
            for (int i=0;i<p.length;i++) {
                log.debug("Provider "+i+":");
                log.debug(p[i].getName());
                log.debug(p[i].getInfo());
                p[i].list(System.out);
                log.debug("-----------------------------------");
            }
        }
    }

    protected int mPinStatus = 0;
    protected int mNeedsPinDialog;
    protected X509Certificate m_qcCertificate = null;

    /* (non-Javadoc)
     * @see de.norrivia.client.shared.SecurityDevice#pkcs7Sign(byte[], java.lang.String)
     */
    public byte[] pkcs7Sign(byte[] plaintext, String pin) throws SecurityDeviceException {
        // Builds a SignedData over the plaintext that carries the signer certificate and one
        // SignerInfo, and returns the DER-encoded ContentInfo. sde and msg are set only in the
        // catch blocks, so the finally block logs and rethrows exactly the wrapped library errors.
        CryptoProviderException sde = null;
        String msg = null;
        byte[] signatureValue = null;
        log.info("+++pkcs7Sign()"); //$NON-NLS-1$
        log.debug("Thread: " + Thread.currentThread());
        log.debug("data:");
        log.debug(Util.toString(plaintext));
        if (debugFlag.endsWith("DBG")) {
            log.debug("PIN: " + pin);
            log.debug(Util.toString(pin.getBytes()));
        }
        try {
            // contentHash here is the digest of the raw plaintext and becomes the messageDigest
            // attribute; md can be reused below because MessageDigest.digest resets it after each
            // call.
            MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
            byte[] contentHash = md.digest(plaintext);
            log.debug("contentHash:");
            log.debug(Util.toString(contentHash));

            //create SignedData object
            SignedData signedData = new SignedData(plaintext, 1);
            // Store 0 has to be open before getCertificate(0) and sign(..., 0) are used; a false
            // result aborts before anything is signed.
            if (!loadKeystore(pin, 0)) {
                throw new CryptoProviderException("device access failed");
            }
            //get certificate
            X509Certificate cert = getCertificate(0);
            if (cert == null) {
                throw new InvalidDeviceException("find signature certificate failed");
            }
            // The JCA certificate is re-parsed from its DER bytes into an IAIK certificate,
            // because SignedData and IssuerAndSerialNumber take that class.
            iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
            signedData.setCertificates(new iaik.x509.X509Certificate[] { iaikCert });

            // create new signerInfo
            SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(iaikCert), HASH_ALGORITHM_ID, RSA_ENC_ALGORITHM, null);

            // create signing time and message digest attributes
            Attribute[] signattr = { new Attribute(ObjectID.contentType, new ASN1Object[] { ObjectID.pkcs7_data }),
                    new Attribute(ObjectID.signingTime, new ASN1Object[] { new ChoiceOfTime().toASN1Object() }),
                    new Attribute(ObjectID.messageDigest, new ASN1Object[] { new OCTET_STRING(contentHash) }) };
            // The three attributes (content type data, the current signing time and the plaintext
            // digest) are what is actually signed; the plaintext is covered only through the
            // messageDigest value.
            signerInfo.setAuthenticatedAttributes(signattr);
            // produce signature
            byte[] signatureBlob = DerCoder.encode(ASN.createSetOf((ASN1Type[]) signattr, true));
            // From here contentHash only feeds the debug log: the hash of the attribute SET, its
            // DigestInfo encoding and the hash of that encoding are logged, but none of them is
            // passed to sign.
            contentHash = md.digest(signatureBlob);
            log.debug("hashToBeSigned:");
            log.debug(Util.toString(contentHash));
            byte[] toBeEncrypted = new DigestInfo(HASH_ALGORITHM_ID, contentHash).toByteArray();
            log.debug("toBeEncrypted:");
            log.debug(Util.toString(toBeEncrypted));
            contentHash = md.digest(toBeEncrypted);
            log.debug("signatureHash:");
            log.debug(Util.toString(contentHash));
            // The device receives the DER-encoded attribute SET itself, not a hash, under key id
            // 0; the bytes it returns go unchanged into the SignerInfo as the encrypted digest.
            signatureValue = sign(signatureBlob, pin, 0);
            log.debug("signatureValue:");
            log.debug(Util.toString(signatureValue));
            signerInfo.setEncryptedDigest(signatureValue);

            // add signer to signedData
            signedData.addSignerInfo(signerInfo);
            ContentInfo info = new ContentInfo(ObjectID.pkcs7_signedData);
            info.setContent(signedData);

            // signatureValue is reused to hold the complete DER ContentInfo of type signedData,
            // which is the return value.
            signatureValue = info.toByteArray();
        } catch (GeneralSecurityException e) {
            msg = "pkcs7Sign : " + e.getMessage();
            sde = new CryptoProviderException(msg, e);
        } catch (CodingException e) {
            msg = "pkcs7Sign : " + e.getMessage();
            sde = new CryptoProviderException(msg, e);
        } catch (PKCSException e) {
            msg = "pkcs7Sign : " + e.getMessage();
            sde = new CryptoProviderException(msg, e);
        } finally {
            // On success sde stays null and control falls through to the return; a caught library
            // error is rethrown here as CryptoProviderException.
            if (sde != null) {
                log.error(msg);
                throw sde;
            }
        }
        log.info("---pkcs7Sign()"); //$NON-NLS-1$
        return signatureValue;
    }

    /**
     * Initialisiere Ixsil mit einer URI, welche auf die Property-Datei der Initialisierung zeigt. Schlaegt dies fehl,
     * wird die ueber den Classloader gefundene Property-Datei verwendet.
     *
     * @throws XMLDecodingException Wenn die IXSIL-Initialisierung fehlgeschlagen ist.
     */
    protected void initIxsil() throws XMLDecodingException {
        IXSILInit.setPrintDebugLog(false);
        // The relative path is tried first as an IXSIL URI. The class-loader URL for the same path
        // is looked up in advance and used only as a fallback.
        String filename="init/properties/secunet-init.properties";
        URL propertyFileURL = SupportedToken.class.getClassLoader().getResource(filename);
        try {
            URI uri=new URI(filename);
            log.info("Initialise IXSIL with " + uri.toString());
            IXSILInit.init(uri);
            log.info("IXSIL initialised with URI: " + IXSILInit.getInitPropertiesURI().toString());
        } catch (InitException ie) {
            // Without a class-path resource there is nothing to fall back to, so the first failure
            // is reported.
            if (propertyFileURL == null)
               throw new XMLDecodingException("initIxsil(): Could not initialise IXSIL: "+ie.getMessage());
            try {
               URI uri=new URI(propertyFileURL.toExternalForm());
               log.info("Could not initialise IXSIL. Trying with " + uri.toString());
               IXSILInit.init(uri );
               log.info("IXSIL initialised with URI: " + IXSILInit.getInitPropertiesURI().toString());
            } catch (InitException ie2) {
               throw new XMLDecodingException("initIxsil(): Could not initialise IXSIL: "+ie2.getMessage());
            } catch (URIException ue) {
                throw new XMLDecodingException("initIxsil(): Could not initialise IXSIL: "+ue.getMessage());
            }
        } catch (URIException ue) {
             log.error("initIxsil(): Could not initialise IXSIL.",ue);
             throw new XMLDecodingException("initIxsil(): Could not initialise IXSIL: "+ue.getMessage());
        }
        // Both routes end here. Whatever URI IXSIL ends up using must end with the relative path,
        // e.g. a class-loader URL ending in init/properties/secunet-init.properties passes; any
        // other URI counts as a failed initialisation.
        if (!IXSILInit.getInitPropertiesURI().toString().endsWith(filename)) {
            log.error("initIxsil(): IXSIL initialised with wrong URI: " + IXSILInit.getInitPropertiesURI().toString());
            throw new XMLDecodingException("initIxsil(): Could not initialise IXSIL with specified property-file.");
        }
    }
    /* (non-Javadoc)
     * @see de.norrivia.client.shared.SecurityDevice#ofdXmlSign(byte[], java.lang.String, java.security.cert.X509Certificate[])
     */
    public byte[] ofdXmlSign(byte[] data, String pin, X509Certificate[] outCert) throws SecurityDeviceException {
        // Places the signature at the element named Sig. The reference is limited to nodes matched
        // by ancestor-or-self::Nutzdaten, that is, Nutzdaten elements and everything inside them.
        return ofdXmlSign(data, pin, "Sig", "ancestor-or-self::Nutzdaten", outCert); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Signieren von Daten nach dem OFD Standard
     *
     * @param buffer
     * @param pin
     * @param element
     * @param xPathInits
     * @param outCert
     */
    public byte[] ofdXmlSign(byte[] buffer, String pin, String element, String xPathInits, X509Certificate[] outCert)
            throws SecurityDeviceException {

        // Parses the XML and, if needed, strips its default namespace. It signs through IXSIL,
        // lets the device replace the signature value, adds the certificate as key info, and
        // returns the document serialised in the input's encoding. The certificate is also handed
        // out through outCert.
        final DocumentBuilder builder = Util.getDocumentBuilder();
        byte[] signedElement = null;

        log.info("ofdXmlSign(" + element + "," + xPathInits + ") ..."); //$NON-NLS-1$

        log.debug("Thread: " + Thread.currentThread());

        // Null or empty input is rejected before parsing, so the caller sees an
        // XMLDecodingException instead of a parser error.
        if (buffer == null || buffer.length == 0) {
            throw new XMLDecodingException("document is empty");
        }

        // The encoding is read from the raw bytes so the output can be written in the same
        // encoding; defaultEncoding applies when Util.getXmlEncoding finds none.
        String xmlEncoding = Util.getXmlEncoding(buffer);
        if (xmlEncoding == null) {
            xmlEncoding = defaultEncoding;
            log.info("XmlEncoding = " + xmlEncoding + " (default)");
        } else {
            log.info("XmlEncoding = " + xmlEncoding + " (from xml)");
        }
        // The default namespace URI is captured from the raw bytes before parsing, because it may
        // be removed from the DOM below and has to be put back at the end.
        String defaultNsUri = Util.getDefaultNsUri(buffer);

        Document doc = null;
        try {
            doc = builder.parse(new ByteArrayInputStream(buffer));
            if (doc == null) {
                throw new XMLDecodingException("building document failed");
            }
        } catch (SAXException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("parsing document failed", e);
        } catch (IOException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("parsing document failed", e);
        }

        // check for default namespace in path
        String defaultNs = Util.getDefaultNs(xPathInits);

        // kein default NS im Pfad: default namespace aus dem Dokument entfernen
        if (defaultNs == null) { //$NON-NLS-1$
            // An unprefixed name in an XPath 1.0 expression only matches elements in no namespace.
            // When the XPath uses no prefix for the default namespace, that namespace is removed
            // from the DOM for signing and reinserted after serialisation.
            Util_v5.docRemoveDefaultNs(doc);
        }

        // The signature position is computed on the possibly stripped document, so it matches the
        // tree IXSIL works on.
        String sigElementPath = Util.getSigPath(doc, element, defaultNs);
        log.info("signature position : " + sigElementPath); //$NON-NLS-1$

        /**
         * (1) Initialisiere IXSIL und erzeuge den Eintrag fuer die Signatur
         */
        initIxsil();

        Signer ofdSigner = null;

        // Namespace-Deklarationen fuer die Signaturposition
        String namespace = doc.getDocumentElement().getNamespaceURI();
        // filter is a space-separated list of prefix and URI pairs for the Position. Example:
        // defaultNs "n" and root namespace "urn:a" give "n urn:a dsig <XML-DSig URI> ". If either
        // is null, only the leading-space dsig pair remains.
        String filter = null;
        if (namespace != null && defaultNs != null) {
            filter = defaultNs + " " + namespace; //$NON-NLS-1$
        } else {
            filter = ""; //$NON-NLS-1$
        }
        filter += " dsig http://www.w3.org/2000/09/xmldsig# "; //$NON-NLS-1$

        Position p = new Position(sigElementPath, filter, 0);
        try {
            ofdSigner = new Signer(doc, null, p);
        } catch (SignatureHandlerException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("building new signer failed", e);
        } catch (Throwable e) {
            // Any other failure writes the current document to SignerError.xml in the working
            // directory for diagnosis; errors while dumping are ignored so that the original cause
            // is the one reported.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                DOMUtilsImpl.serializeDocument(doc, out);
                FileOutputStream dumpFos = new FileOutputStream("SignerError.xml");
                dumpFos.write(out.toByteArray());
                dumpFos.close();
            } catch (Exception ignore) {}
            log.error(e.getMessage());
            throw new XMLDecodingException("building new signer failed", e);
        }

        /**
         * (2) IXSIL signieren lassen
         */

        if (!loadKeystore(pin, 0)) {
            throw new InvalidDeviceException("ofdXmlSign : device access failed");
        }
        // The key comes from Util.getRsaKey() and is fetched only after store 0 has been opened.
        // Its public half is what xmlSignRecalc later uses to recover the signed block.
        RSAPrivateKey pk = Util.getRsaKey();
        // ks 0 makes the Signature Id "Sign1".
        SignerSignature ofdSignature = xmlSignStatic(0, ofdSigner, pk, defaultNs, namespace, xPathInits); //$NON-NLS-1$ //$NON-NLS-2$

        // Signatur Norrivia hash nachtraeglich berechnen
        byte[] recalcHash = xmlSignRecalc(ofdSignature.getSignatureDOMElement(), pk, pin); //$NON-NLS-1$
        // recalcHash is the block recovered from the first SignatureValue; by this point the
        // device signature has already replaced that value in the DOM.
        log.info("signature hash : " + Util.toString(recalcHash)); //$NON-NLS-1$

        // Signer -> Document
        Document signatureDocument = ofdSigner.toDocument();
        // Key info is added after the device re-signing. The certificate comes from store 0, the
        // same store used for signing.
        final X509Certificate signerCert = xmlSignKeyInfo(0, signatureDocument, ofdSignature);

        // outCert is an optional out-parameter: null and empty arrays are accepted, otherwise only
        // element 0 is set.
        if (outCert != null) {
            if (outCert.length > 0) {
                outCert[0] = signerCert;
            }
        }

        log.debug("serializing signature document");
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            TransformerFactory factory = TransformerFactory.newInstance();

            // The identity transformer writes the DOM in the encoding found earlier, so the
            // output's declaration and bytes agree with the input.
            Transformer t = factory.newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, xmlEncoding);

            t.transform(new DOMSource(signatureDocument), new StreamResult(os));
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : transform to stream failed", e);
        }

        signedElement = os.toByteArray();

        // default namespace beim letzten mal geloescht?
        // dann setzte ihn wieder
        if (defaultNsUri != null && defaultNs == null) {
            // The namespace is restored only when it was removed above, i.e. the input had a
            // default namespace and the XPath used no prefix for it.
            signedElement = Util.insertDefaultNs(signedElement, defaultNsUri);
        }

        log.info(Util.toString(signedElement));

        return signedElement;
    }

    /**
     * Sets up the IXSIL signature and signs it. The Id is "Sign"+(ks+1), Canonical XML is used for
     * SignedInfo, and RSA signs with pk. There is one reference with URI "" (the containing
     * document), filtered by the XPath, then canonicalised, then digested with SHA-1. Setup
     * failures become XMLDecodingException; only the final sign failure becomes
     * CryptoProviderException.
     */
    protected SignerSignature xmlSignStatic(int ks, Signer ofdSigner, RSAPrivateKey pk, String defaultNs, String namespace,
            String xPathInits) throws SecurityDeviceException {

        log.info("signature ID : Sign" + new Integer(ks + 1).toString()); //$NON-NLS-1$
        // set up the signature and XSLT to XPATH & C14N to input data
        final SignerSignature ofdSignature = ofdSigner.getSignature();
        // Example: ks 0 gives Id "Sign1", ks 1 gives "Sign2".
        ofdSignature.setId("Sign" + new Integer(ks + 1).toString()); //$NON-NLS-1$

        // create canonicalization transformer
        final SignerSignedInfo signedInfo = ofdSignature.getSignerSignedInfo();
        CanonicalizationAlgorithmImplCanonicalXML c14nAlgo = new CanonicalizationAlgorithmImplCanonicalXML();
        try {
            signedInfo.setCanonicalizationAlgorithm(c14nAlgo);
        } catch (SignedInfoException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : setting c14Alg signed info failed", e);
        }

        // set signingkey in the signature
        final SignatureAlgorithmImplRSA signatureAlgo = new SignatureAlgorithmImplRSA();
        signatureAlgo.setSignerKey(pk);
        try {
            signedInfo.setSignatureAlgorithm(signatureAlgo);
        } catch (SignedInfoException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : setting signatureAlg failed", e);
        }
        final SignerReference ofdReference;
        try {
            ofdReference = signedInfo.createReference();
        } catch (SignedInfoException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : create signer reference failed", e);
        }

        TransformImplXPath xpathTransform = new TransformImplXPath();

        // The default-namespace prefix is bound to the root namespace so that prefixed names in
        // xPathInits resolve. Any exception while binding is ignored, which leaves the XPath
        // without that binding.
        if (namespace != null) {
            try {
                xpathTransform.addNSDeclaration(defaultNs, new URI(namespace));
            } catch (Exception ignore) {}
        }


        xpathTransform.setXPath(xPathInits);
        try {
            // Inserting at getTransformsNumber() appends, so the XPath filter runs before
            // canonicalisation; reversing the two inserts would change the bytes that are
            // digested.
            ofdReference.insertTransformAt(xpathTransform, ofdReference.getTransformsNumber());
        } catch (ReferenceException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set XPath failed", e);
        }

        TransformImplCanonicalXML c14nTransform = new TransformImplCanonicalXML();
        try {
            ofdReference.insertTransformAt(c14nTransform, ofdReference.getTransformsNumber());
        } catch (ReferenceException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set transform failed", e);
        }
        try {
            ofdReference.setURI(new URI("")); //$NON-NLS-1$
        } catch (URIException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set URI failed", e);
        }
        DigestAlgorithmImplSHA1 digestAlgo = new DigestAlgorithmImplSHA1();
        try {
            ofdReference.setDigestAlgorithm(digestAlgo);
        } catch (ReferenceException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set digest alg. failed", e);
        }
        try {
            signedInfo.addReference(ofdReference);
        } catch (SignedInfoException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set signature reference failed", e);
        }

        log.debug("performing the signature 1.part");
        try {
            // This signature is computed with pk; xmlSignRecalc later replaces its value with one
            // produced by the device.
            ofdSignature.sign();
        } catch (SignatureException e) {
            log.error(e.getMessage());
            throw new CryptoProviderException("ofdXmlSign : sign failed", e);
        }
        return ofdSignature;
    }

    /**
     * Rewrites the first dsig:SignatureValue. It Base64-decodes the value and decrypts it with
     * pk's public key to recover the signed block. The device then signs that block with key id
     * iSignatureWithoutHash (2), and the Base64 result goes back into the same text node. Returns
     * the recovered block, or null when no such element exists.
     */
    protected byte[] xmlSignRecalc(Element sigElement, RSAPrivateKey pk, String pin) throws SecurityDeviceException {
        byte[] result = null;
        // Matching uses the literal qualified name, so it depends on the signature element using
        // the dsig prefix that ofdXmlSign declares in the Position filter.
        NodeList elements = sigElement.getElementsByTagName("dsig:SignatureValue"); //$NON-NLS-1$
        int i = 0;
        // This is an if, not a loop: only the first match, index 0, is ever processed.
        if (i < elements.getLength()) {
            Node item = elements.item(i);
            // The value is read from the element's first child, so that child must be the text
            // node holding the Base64 signature.
            String value = item.getFirstChild().getNodeValue();
            byte[] base64SignedHash = null;
            try {
                base64SignedHash = iaik.utils.Util.Base64Decode(value.getBytes());
            } catch (Base64Exception e) {
                log.error(e.getMessage());
                throw new XMLDecodingException("ofdXmlSign : get signature failed", e);
            }

            //FIXME: we assume we are dealing with one signature here..
            if (i==0) {
                // Security.addProvider returns -1 and changes nothing when IAIK is already
                // installed, so this call only matters if the provider was removed meanwhile.
                Security.addProvider(new IAIK());
                Cipher rsaCipher = null;
                try {
                    rsaCipher = Cipher.getInstance(RSA_ALGORITHM);
                    log.debug("loaded Cipher (Provider) : "+rsaCipher.getAlgorithm()+" ("+rsaCipher.getProvider()+")" );
                }catch (NoSuchAlgorithmException e) {
                    log.error(e.getMessage());
                    throw new CryptoProviderException("ofdXmlSign failed",e);
                } catch (NoSuchPaddingException e) {
                    log.error(e.getMessage());
                    throw new CryptoProviderException("ofdXmlSign failed",e);
                }
                try {
                    // Decrypting a signature value with the public key reverses the private-key
                    // RSA operation; what comes back depends on the padding set in RSA_ALGORITHM.
                    rsaCipher.init(Cipher.DECRYPT_MODE, pk.getPublicKey());
                }catch (InvalidKeyException e) {
                    log.error(e.getMessage());
                    throw new CryptoProviderException("ofdXmlSign failed",e);
                }
                try {
                    result = rsaCipher.doFinal(base64SignedHash);
                }catch (IllegalStateException e) {
                    log.error(e.getMessage());
                    throw new CryptoProviderException("ofdXmlSign failed",e);
                }catch (IllegalBlockSizeException e) {
                    log.error(e.getMessage());
                    throw new CryptoProviderException("ofdXmlSign failed",e);
                }catch (BadPaddingException e) {
                    log.error(e.getMessage());
                    throw new CryptoProviderException("ofdXmlSign failed",e);
                }
                log.debug("performing the signature 2.part");
                byte[] signedHash = sign(result, pin, iSignatureWithoutHash);
                base64SignedHash = iaik.utils.Util.Base64Encode(signedHash);
                value = new String(base64SignedHash);
                item.getFirstChild().setNodeValue(value);
            }
        }
        return result;

    }

    /**
     * Adds X509Data key info holding the store-0 certificate, then asks the key provider for the
     * verifier key as a check. A certificate the IXSIL key provider rejects raises
     * InvalidDeviceException. The certificate is returned for the caller's outCert.
     */
    protected X509Certificate xmlSignKeyInfo(int ks, Document signatureDoc, SignerSignature signature) throws SecurityDeviceException {

        // KeyManager vorbereiten
        final KeyManagerImpl keyManager = new KeyManagerImpl(signatureDoc);
        final X509Data x509Data = new X509Data();

        // ermitteln des verwendeten Zertifikates
        X509Certificate signerCert = getCertificate(0);
        x509Data.insertHintAt(signerCert, 0);

        // KeyInfo erstellen und einfuegen (Hint)
        final KeyProviderImplX509Data keyProvider = new KeyProviderImplX509Data(signatureDoc);
        try {
            keyProvider.insertX509DataAt(x509Data, 0);
        } catch (KeyProviderException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : insert x509 key data failed", e);
        }

        // Key Provider
        keyManager.addKeyProvider(keyProvider);
        try {
            signature.setKeyManager(keyManager);
        } catch (SignatureException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set keyManager failed", e);
        }

        try {
            keyProvider.getVerifierKey();
        } catch (KeyProviderException e) {
            log.error(e.getMessage());
            throw new InvalidDeviceException("ofdXmlSign : incompatible end entity certificate (e.g. basic constraints missing)", e);
        }
        return signerCert;
    }

    /* (non-Javadoc)
     * @see de.norrivia.client.shared.SecurityDevice#registerNorriviaMember(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public byte[] registerNorriviaMember(String activationCode, String pin, String firstName, String name, String accountId) throws SecurityDeviceException {
        // Checks the arguments before delegating: the activation code needs at least 10
        // characters, name or firstName must be non-empty, and accountId must be non-empty.
        // Example: name "" with firstName "A" passes. InvalidParameterException is unchecked, and
        // null strings raise NullPointerException.
        log.info("registerNorriviaMember()");
        log.debug("Thread: " + Thread.currentThread());
        if (activationCode.length() < 10) {
            throw new InvalidParameterException("registerNorriviaMember: Invalid length of activation code");
        }
        if ((name.length() < 1) && (firstName.length() < 1)) {
            throw new InvalidParameterException("registerNorriviaMember: Invalid length of name");
        }
        if (accountId.length() < 1) {
            throw new InvalidParameterException("registerNorriviaMember: Invalid length of accountID");
        }
        return registerNorriviaMember2(activationCode, pin, firstName, name, accountId);
    }

    /**
     * In this form only name is checked among the names, and firstName reaches
     * registerNorriviaMember2 as null.
     */
    public byte[] registerNorriviaMember(String activationCode, String pin, String name, String accountId) throws SecurityDeviceException {
        log.info("registerNorriviaMember()");
        log.debug("Thread: " + Thread.currentThread());
        if (activationCode.length() < 10) {
            throw new InvalidParameterException("registerNorriviaMember: Invalid length of activation code");
        }
        if (name.length() < 1) {
            throw new InvalidParameterException("registerNorriviaMember: Invalid length of name");
        }
        if (accountId.length() < 1) {
            throw new InvalidParameterException("registerNorriviaMember: Invalid length of accountID");
        }

        return registerNorriviaMember2(activationCode, pin, null, name, accountId);
    }

    /* (non-Javadoc)
     * @see de.norrivia.client.shared.SecurityDevice#decrypt(byte[], java.lang.String)
     */
    public byte[] decrypt(byte[] encryptedData, String pin) throws SecurityDeviceException {
        // Input that is not EnvelopedData returns null without opening the device. Otherwise store
        // 1 is opened and each RecipientInfo is tried in order until rsaDecrypt recovers a content
        // key; the content is then decrypted with that key as a DESede key.
        byte[] plaintext = null;
        log.info("decrypt()");
        log.debug("Thread: " + Thread.currentThread());
        try {
            //decode data
            ASN1Object encoded = DerCoder.decode(encryptedData);
            ContentInfo info = new ContentInfo(encoded);
            if (info.getContentType().equals(ObjectID.pkcs7_envelopedData)) {
                EnvelopedData ed = (EnvelopedData) info.getContent();
                RecipientInfo[] rinfos = ed.getRecipientInfos();
                if (!loadKeystore(pin, 1)) {
                    throw new InvalidDeviceException("device access failed");
                }
                // try to decrypt content with all recipient infos
                int i = 0;
                // Only UserInvalidException moves on to the next recipient; any other failure,
                // such as a key too short for DESedeKeySpec, leaves the loop through the outer
                // catch.
                for (; i < rinfos.length; i++) {
                    try {
                        //decrypt pkcs#7 key
                        byte[] pkcs7Key = rsaDecrypt(rinfos[i].getEncryptedKey(), pin);
                        EncryptedContentInfo encryptedContentInfo = (EncryptedContentInfo) ed.getEncryptedContentInfo();
                        //create secret key Object
                        DESedeKeySpec keySpec = new DESedeKeySpec(pkcs7Key);
                        // DESedeKeySpec takes the first 24 bytes of the recovered key; the factory
                        // algorithm name is read from DES_EDE_PKCS5PAD, the same constant encrypt
                        // uses for the content cipher.
                        SecretKeyFactory skf = SecretKeyFactory.getInstance(DES_EDE_PKCS5PAD.getName());
                        SecretKey sk = skf.generateSecret(keySpec);
                        //decrypt
                        encryptedContentInfo.setupCipher(sk);
                        plaintext = encryptedContentInfo.getContent();
                        break;
                    } catch (UserInvalidException e) {
                        // try next recipientInfo
                        continue;
                    }
                }
                // break leaves i below rinfos.length, so equality means no recipient succeeded; an
                // empty recipient list reaches this point immediately.
                if (i == rinfos.length) {
                    //nothing to find
                    log.error("decryption certificate not in message recipient list");
                    throw new InvalidDeviceException("decryption certificate not in message recipient list");
                }
            }
        } catch (GeneralSecurityException e) {
            log.error(e.getMessage());
            throw new CryptoProviderException("pkcs7 decrypt failed", e);
        } catch (CodingException e) {
            log.error(e.getMessage());
            throw new CryptoProviderException("pkcs7 decrypt failed", e);
        } catch (PKCSException e) {
            log.error(e.getMessage());
            throw new CryptoProviderException("pkcs7 decrypt failed", e);
        }
        return plaintext;

    }

    /* (non-Javadoc)
     * @see de.norrivia.client.shared.SecurityDevice#getEncrCert(java.lang.String)
     */
    public byte[] getEncrCert(String pin) throws SecurityDeviceException {
        log.info("getEncrCert()");
        log.debug("Thread: " + Thread.currentThread());
        // iEncryptionKey and iSignatureKey come from the implemented interfaces and serve as both
        // key-store index and certificate id in getCertificate.
        return getCertificate(pin, iEncryptionKey);
    }

    /* (non-Javadoc)
     * @see de.norrivia.client.shared.SecurityDevice#getSignCert(java.lang.String)
     */
    public byte[] getSignCert(String pin) throws SecurityDeviceException {
        log.info("getSignCert()");
        log.debug("Thread: " + Thread.currentThread());
        return getCertificate(pin, iSignatureKey);
    }

    /* (non-Javadoc)
     * @see de.norrivia.client.shared.SecurityDevice#getMaxKeySize()
     */
    public abstract long getMaxKeySize();

    /**
     * Opens the key store for keyId and returns the DER encoding of its certificate. A missing
     * certificate raises InvalidDeviceException; so does an encoding error, whose cause is logged
     * but not attached.
     */
    protected byte[] getCertificate(String pin, int keyId) throws SecurityDeviceException {
        byte[] cert = null;
        final String METHODNAME="getCertificate()";
        log.debug("++" + METHODNAME);
        log.debug("Thread: " + Thread.currentThread());
        if (!loadKeystore(pin, keyId)) {
            throw new InvalidDeviceException("device access failed");
        }
        try {
            final X509Certificate certificate = getCertificate(keyId);
            if (certificate == null) {
                throw new InvalidDeviceException("no certificate found");
            }
            cert = certificate.getEncoded();
        } catch (CertificateException e) {
            log.error(e.getMessage());
            throw new InvalidDeviceException("reading certificate failed");
        }
        log.debug("--" + METHODNAME);
        return cert;
    }

   /**
    * Callers treat a null result as "no certificate" and call this only after loadKeystore has
    * succeeded for the same id.
    */
   protected abstract X509Certificate getCertificate (int keyId) throws SecurityDeviceException; 

   /**
    * Builds EnvelopedData for a single recipient. setupCipher returns the content key for
    * DES_EDE_PKCS5PAD, that key is encrypted for cert with RSA_ENC_ALGORITHM, and the DER
    * ContentInfo is returned. No device or PIN is involved, and decrypt accepts this output.
    */
   public byte[] encrypt (byte[] data, X509Certificate cert) throws GeneralSecurityException {
       log.info("encrypt()");
       log.debug("Thread: " + Thread.currentThread());
       byte[] encData = null;
       try {
          //set up encrypted content info object
          EncryptedContentInfo encInfo = new EncryptedContentInfo(ObjectID.pkcs7_data, data);
          //get symmetric key for content encryption
          SecretKey pkcs7Key = encInfo.setupCipher(DES_EDE_PKCS5PAD);
          //encrypt symmetric key for recipient
          RecipientInfo[] recipientInfo = new RecipientInfo[1];
          recipientInfo[0] = new RecipientInfo(cert, RSA_ENC_ALGORITHM);
          recipientInfo[0].encryptKey(pkcs7Key);
          //create pkcs#7 enveloped data
          EnvelopedData ed = new EnvelopedData(recipientInfo, encInfo);
          ContentInfo info = new ContentInfo(ObjectID.pkcs7_envelopedData);
          info.setContent(ed);
          encData = info.toByteArray();
       } catch (PKCSException e) {
           log.error("encrypt(byte[], X509Certificate)",e);
           // Only the PKCSException message is carried into the GeneralSecurityException; the
           // cause is logged, not chained.
           throw new GeneralSecurityException(e.getMessage());
       }
       return encData;
   }

   /**
    * Signs the given bytes with the key of keyId. pkcs7Sign passes the DER attribute SET with id
    * 0, and xmlSignRecalc passes the recovered signature block with id 2.
    */
   protected abstract byte[] sign(byte[] signatureBlob, String pin, int keyId) throws SecurityDeviceException;

   /**
    * Recovers a content key; decrypt treats UserInvalidException as "not this recipient" and moves
    * on to the next RecipientInfo.
    */
   protected abstract byte[] rsaDecrypt(byte[] ticketKey, String pin) throws SecurityDeviceException;

   /**
    * Opens key store store with the PIN. A false result makes each caller here throw
    * InvalidDeviceException, or CryptoProviderException in pkcs7Sign.
    */
   protected abstract boolean loadKeystore(String pin, int store) throws SecurityDeviceException;

   /**
    * The registerNorriviaMember overloads call this after their length checks; the four-argument
    * form passes firstName as null.
    */
   public abstract byte[] registerNorriviaMember2(String activationCode, String pin, String firstName, String name, String accountId) throws SecurityDeviceException;

}

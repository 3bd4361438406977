/*
 * Stand-in for the IAIK-JCE class iaik.x509.X509Certificate (no registry serves IAIK-JCE): an
 * X.509 certificate that is either parsed from DER or built field by field, its TBSCertificate
 * (BouncyCastle) signed outside and the signature set. Once complete, the JDK's own X.509 parser
 * answers every java.security.cert.X509Certificate question; subject and issuer come as Name.
 */
package iaik.x509;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

public class X509Certificate extends java.security.cert.X509Certificate {

    private Date notBefore;
    private Date notAfter;
    private Name issuer;
    private Name subject;
    private BigInteger serialNumber;
    private PublicKey publicKey;
    private AlgorithmID signatureAlgorithm;
    private final List<Extension> extensions = new ArrayList<Extension>();

    /** The complete certificate, as the JDK parses it; null while it is being built. */
    private java.security.cert.X509Certificate certificate;

    /** An empty certificate, to be built field by field. */
    public X509Certificate() {
    }

    /** Parses a DER encoded certificate. */
    public X509Certificate(byte[] encoded) throws CertificateException {
        certificate = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    public void setValidNotBefore(Date date) {
        notBefore = date;
    }

    public void setValidNotAfter(Date date) {
        notAfter = date;
    }

    public void setIssuerDN(Name name) {
        issuer = name;
    }

    public void setSubjectDN(Name name) {
        subject = name;
    }

    public void setSerialNumber(BigInteger number) {
        serialNumber = number;
    }

    public void setPublicKey(PublicKey key) {
        publicKey = key;
    }

    public void setSignatureAlgorithm(AlgorithmID algorithm) {
        signatureAlgorithm = algorithm;
    }

    /**
     * Each extension goes in non-critical, because toExtension always passes false. The IAIK class
     * keeps whatever critical flag is set on each extension.
     */
    public void addExtension(V3Extension extension) {
        extensions.add(extension.toExtension());
    }

    /** The DER encoded TBSCertificate: the part the signature is computed over. */
    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        if (certificate != null) {
            return certificate.getTBSCertificate();
        }
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(serialNumber));
        generator.setSignature(algorithmIdentifier());
        generator.setIssuer(X500Name.getInstance(issuer.toASN1Primitive()));
        generator.setStartDate(new Time(notBefore));
        generator.setEndDate(new Time(notAfter));
        generator.setSubject(X500Name.getInstance(subject.toASN1Primitive()));
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
        if (!extensions.isEmpty()) {
            generator.setExtensions(new Extensions(extensions.toArray(new Extension[0])));
        }
        return encode(generator.generateTBSCertificate());
    }

    /** Completes the built certificate with the signature computed outside over getTBSCertificate(). */
    public void setSignature(byte[] signature) throws CertificateException {
        ASN1Encodable[] parts = { org.bouncycastle.asn1.x509.TBSCertificate.getInstance(getTBSCertificate()),
                algorithmIdentifier(), new DERBitString(signature) };
        certificate = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encode(new DERSequence(parts))));
    }

    private AlgorithmIdentifier algorithmIdentifier() {
        return AlgorithmIdentifier.getInstance(signatureAlgorithm.toASN1Object().toASN1Primitive());
    }

    private static byte[] encode(ASN1Encodable object) throws CertificateEncodingException {
        try {
            return object.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new CertificateEncodingException(e.getMessage());
        }
    }

    /** The complete certificate; before setSignature there is none. */
    private java.security.cert.X509Certificate complete() {
        // Every java.security.cert.X509Certificate getter below passes through here. So in this
        // stub, a certificate built with the setters reports nothing, not even the serial number
        // or dates just set, until setSignature completes it. The IAIK class returns the values
        // set.
        if (certificate == null) {
            throw new IllegalStateException("certificate not signed yet");
        }
        return certificate;
    }

    @Override
    public Name getSubjectDN() {
        return new Name(complete().getSubjectX500Principal().getEncoded());
    }

    @Override
    public Name getIssuerDN() {
        return new Name(complete().getIssuerX500Principal().getEncoded());
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        if (certificate == null) {
            throw new CertificateEncodingException("certificate not signed yet");
        }
        return certificate.getEncoded();
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        complete().checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        complete().checkValidity(date);
    }

    @Override
    public int getVersion() {
        return complete().getVersion();
    }

    @Override
    public BigInteger getSerialNumber() {
        return complete().getSerialNumber();
    }

    @Override
    public Date getNotBefore() {
        return complete().getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return complete().getNotAfter();
    }

    @Override
    public byte[] getSignature() {
        return complete().getSignature();
    }

    @Override
    public String getSigAlgName() {
        return complete().getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return complete().getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return complete().getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return complete().getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return complete().getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return complete().getKeyUsage();
    }

    @Override
    public int getBasicConstraints() {
        return complete().getBasicConstraints();
    }

    @Override
    public PublicKey getPublicKey() {
        return complete().getPublicKey();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        complete().verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        complete().verify(key, sigProvider);
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return complete().hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return complete().getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return complete().getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return complete().getExtensionValue(oid);
    }

    @Override
    public String toString() {
        return certificate == null ? "X509Certificate (not signed yet)" : certificate.toString();
    }
}

/*
 * Stand-in for the IAIK-JCE class iaik.pkcs.pkcs10.CertificateRequest (no registry serves
 * IAIK-JCE): a PKCS#10 certification request built from key, subject and attributes; its
 * CertificationRequestInfo (BouncyCastle) is signed outside and the signature set.
 */
package iaik.pkcs.pkcs10;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;

import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class CertificateRequest {

    private final PublicKey publicKey;
    private final Name subject;
    private final ASN1EncodableVector attributes = new ASN1EncodableVector();
    private AlgorithmID signatureAlgorithm;
    private byte[] signature;

    public CertificateRequest(PublicKey publicKey, Name subject) {
        this.publicKey = publicKey;
        this.subject = subject;
    }

    public void addAttribute(Attribute attribute) {
        attributes.add(attribute.toASN1Object().toASN1Primitive());
    }

    private CertificationRequestInfo info() {
        return new CertificationRequestInfo(X500Name.getInstance(subject.toASN1Primitive()),
                SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()), new DERSet(attributes));
    }

    /** The DER encoded CertificationRequestInfo: the part the signature is computed over. */
    public byte[] getCertificateRequestInfo() throws CodingException {
        return DerCoder.encode(new ASN1Object(info()));
    }

    /** Completes the request with the signature computed outside over getCertificateRequestInfo(). */
    public void setSignature(AlgorithmID algorithm, byte[] signature) {
        this.signatureAlgorithm = algorithm;
        this.signature = signature.clone();
    }

    /** The DER encoded, signed request. */
    public byte[] toByteArray() throws PKCSException {
        if (signature == null) {
            throw new PKCSException("certificate request not signed");
        }
        CertificationRequest request = new CertificationRequest(info(),
                AlgorithmIdentifier.getInstance(signatureAlgorithm.toASN1Object().toASN1Primitive()),
                new DERBitString(signature));
        try {
            return DerCoder.encode(new ASN1Object(request));
        } catch (CodingException e) {
            throw new PKCSException(e.getMessage());
        }
    }
}

/*
 * Stand-in for the IAIK-JCE class iaik.pkcs.pkcs7.SignerInfo (no registry serves IAIK-JCE): a
 * PKCS#7 SignerInfo whose encrypted digest is computed outside (over the DER SET OF the
 * authenticated attributes) and set with setEncryptedDigest.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SignerInfo {

    private final IssuerAndSerialNumber issuerAndSerialNumber;
    private final AlgorithmID digestAlgorithm;
    private final AlgorithmID signatureAlgorithm;
    private Attribute[] authenticatedAttributes;
    private byte[] encryptedDigest;

    /**
     * The private key is not used here: part 003 passes null and signs on its device, handing the
     * result to setEncryptedDigest.
     */
    public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber, AlgorithmID digestAlgorithm,
            AlgorithmID signatureAlgorithm, PrivateKey privateKey) {
        this.issuerAndSerialNumber = issuerAndSerialNumber;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public void setAuthenticatedAttributes(Attribute[] attributes) {
        authenticatedAttributes = attributes.clone();
    }

    public void setEncryptedDigest(byte[] digest) {
        encryptedDigest = digest.clone();
    }

    AlgorithmIdentifier digestAlgorithmIdentifier() {
        return AlgorithmIdentifier.getInstance(digestAlgorithm.toASN1Object().toASN1Primitive());
    }

    org.bouncycastle.asn1.cms.SignerInfo toBouncyCastle() {
        DERSet attributes = null;
        if (authenticatedAttributes != null) {
            ASN1EncodableVector vector = new ASN1EncodableVector();
            for (Attribute attribute : authenticatedAttributes) {
                vector.add(attribute.toASN1Object().toASN1Primitive());
            }
            attributes = new DERSet(vector);
        }
        return new org.bouncycastle.asn1.cms.SignerInfo(
                new SignerIdentifier(issuerAndSerialNumber.issuerAndSerialNumber), digestAlgorithmIdentifier(),
                attributes, AlgorithmIdentifier.getInstance(signatureAlgorithm.toASN1Object().toASN1Primitive()),
                new DEROctetString(encryptedDigest), (DERSet) null);
    }
}

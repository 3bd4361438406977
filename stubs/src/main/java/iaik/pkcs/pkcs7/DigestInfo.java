/*
 * Stand-in for the IAIK-JCE class iaik.pkcs.pkcs7.DigestInfo (no registry serves IAIK-JCE): the
 * DigestInfo { digestAlgorithm, digest } that a PKCS#1 v1.5 signature encrypts.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class DigestInfo {

    private final org.bouncycastle.asn1.x509.DigestInfo digestInfo;

    public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
        digestInfo = new org.bouncycastle.asn1.x509.DigestInfo(
                AlgorithmIdentifier.getInstance(digestAlgorithm.toASN1Object().toASN1Primitive()), digest);
    }

    public byte[] toByteArray() {
        try {
            return DerCoder.encode(new ASN1Object(digestInfo));
        } catch (CodingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}

/*
 * Stand-in for the IAIK-JCE class iaik.pkcs.pkcs7.SignedData (no registry serves IAIK-JCE):
 * PKCS#7 signed data, built (content, certificates, signer infos) or parsed from a ContentInfo
 * (its certificates).
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

public class SignedData implements ASN1Type {

    private byte[] content;
    private X509Certificate[] certificates = new X509Certificate[0];
    private final ASN1EncodableVector encodedCertificates = new ASN1EncodableVector();
    private final List<SignerInfo> signerInfos = new ArrayList<SignerInfo>();

    /** Signed data over the content; mode 1 carries the content inside, any other mode leaves it out. */
    public SignedData(byte[] content, int mode) {
        this.content = mode == 1 ? content.clone() : null;
    }

    /**
     * Only the certificates are taken from the parsed structure, and its content and signer infos
     * are dropped, unlike the IAIK class, which parses them too. Because encodedCertificates stays
     * empty, toASN1Object on a parsed object writes no certificates, no content and no signers.
     */
    SignedData(org.bouncycastle.asn1.cms.SignedData signedData) throws CertificateException, IOException {
        ASN1Set set = signedData.getCertificates();
        if (set != null) {
            certificates = new X509Certificate[set.size()];
            for (int i = 0; i < certificates.length; i++) {
                certificates[i] = new X509Certificate(set.getObjectAt(i).toASN1Primitive().getEncoded(ASN1Encoding.DER));
            }
        }
    }

    public void setCertificates(X509Certificate[] certificates) throws CertificateEncodingException {
        for (X509Certificate certificate : certificates) {
            encodedCertificates.add(Certificate.getInstance(certificate.getEncoded()));
        }
        this.certificates = certificates.clone();
    }

    public X509Certificate[] getCertificates() {
        return certificates.clone();
    }

    public void addSignerInfo(SignerInfo signerInfo) {
        signerInfos.add(signerInfo);
    }

    public ASN1Object toASN1Object() {
        Set<AlgorithmIdentifier> digestAlgorithms = new LinkedHashSet<AlgorithmIdentifier>();
        ASN1EncodableVector signers = new ASN1EncodableVector();
        for (SignerInfo signerInfo : signerInfos) {
            digestAlgorithms.add(signerInfo.digestAlgorithmIdentifier());
            signers.add(signerInfo.toBouncyCastle());
        }
        return new ASN1Object(new org.bouncycastle.asn1.cms.SignedData(
                new DERSet(digestAlgorithms.toArray(new ASN1Encodable[0])),
                new org.bouncycastle.asn1.cms.ContentInfo(CMSObjectIdentifiers.data,
                        content == null ? null : new DEROctetString(content)),
                encodedCertificates.size() == 0 ? null : new DERSet(encodedCertificates), null, new DERSet(signers)));
    }
}

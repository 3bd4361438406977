/*
 * Stand-in for the IAIK-JCE class iaik.pkcs.pkcs7.IssuerAndSerialNumber (no registry serves
 * IAIK-JCE): names a certificate by its issuer and serial number.
 */
package iaik.pkcs.pkcs7;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;

public class IssuerAndSerialNumber {

    final org.bouncycastle.asn1.cms.IssuerAndSerialNumber issuerAndSerialNumber;

    public IssuerAndSerialNumber(X509Certificate certificate) {
        issuerAndSerialNumber = new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(
                X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()),
                certificate.getSerialNumber());
    }
}

/*
 * Stand-in for the IAIK-JCE class iaik.pkcs.pkcs7.RecipientInfo (no registry serves IAIK-JCE): a
 * PKCS#7 RecipientInfo, the content-encryption key encrypted with the recipient certificate's RSA
 * key (built), or the encrypted key as received (parsed).
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class RecipientInfo {

    private X509Certificate certificate;
    private AlgorithmID keyEncryptionAlgorithm;
    private KeyTransRecipientInfo recipientInfo;

    public RecipientInfo(X509Certificate certificate, AlgorithmID keyEncryptionAlgorithm) {
        this.certificate = certificate;
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
    }

    RecipientInfo(KeyTransRecipientInfo recipientInfo) {
        this.recipientInfo = recipientInfo;
    }

    /** Encrypts the content-encryption key for the recipient. */
    public void encryptKey(SecretKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(keyEncryptionAlgorithm.getImplementationName());
        cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
        recipientInfo = new KeyTransRecipientInfo(
                new RecipientIdentifier(new IssuerAndSerialNumber(certificate).issuerAndSerialNumber),
                AlgorithmIdentifier.getInstance(keyEncryptionAlgorithm.toASN1Object().toASN1Primitive()),
                new DEROctetString(cipher.doFinal(key.getEncoded())));
    }

    public byte[] getEncryptedKey() {
        return recipientInfo.getEncryptedKey().getOctets();
    }

    org.bouncycastle.asn1.cms.RecipientInfo toBouncyCastle() {
        return new org.bouncycastle.asn1.cms.RecipientInfo(recipientInfo);
    }
}

/*
 * Stand-in for the IAIK-JCE class iaik.pkcs.pkcs7.EncryptedContentInfo (no registry serves
 * IAIK-JCE): PKCS#7 encrypted content. setupCipher(AlgorithmID) makes a fresh key of that
 * algorithm and encrypts the content (CBC, random IV carried as the algorithm's parameter);
 * setupCipher(SecretKey) decrypts received content with that key in CBC mode, PKCS#5 padding.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class EncryptedContentInfo {

    private final ASN1ObjectIdentifier contentType;
    private byte[] content;
    private org.bouncycastle.asn1.cms.EncryptedContentInfo encryptedContentInfo;

    public EncryptedContentInfo(ObjectID contentType, byte[] content) {
        this.contentType = ASN1ObjectIdentifier.getInstance(contentType.toASN1Primitive());
        this.content = content.clone();
    }

    EncryptedContentInfo(org.bouncycastle.asn1.cms.EncryptedContentInfo encryptedContentInfo) {
        this.contentType = encryptedContentInfo.getContentType();
        this.encryptedContentInfo = encryptedContentInfo;
    }

    /** Encrypts the content with a fresh key of the algorithm and returns that key. */
    public SecretKey setupCipher(AlgorithmID algorithm) throws GeneralSecurityException {
        SecretKey key = KeyGenerator.getInstance(algorithm.getName()).generateKey();
        Cipher cipher = Cipher.getInstance(algorithm.getImplementationName());
        cipher.init(Cipher.ENCRYPT_MODE, key);
        AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(
                AlgorithmIdentifier.getInstance(algorithm.toASN1Object().toASN1Primitive()).getAlgorithm(),
                new DEROctetString(cipher.getIV()));
        encryptedContentInfo = new org.bouncycastle.asn1.cms.EncryptedContentInfo(contentType, algorithmIdentifier,
                new DEROctetString(cipher.doFinal(content)));
        return key;
    }

    /** Decrypts the received content with the key. */
    public void setupCipher(SecretKey key) throws GeneralSecurityException {
        byte[] iv = ASN1OctetString.getInstance(
                encryptedContentInfo.getContentEncryptionAlgorithm().getParameters()).getOctets();
        Cipher cipher = Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        content = cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
    }

    /** The plain content: as given, or as decrypted by setupCipher(SecretKey). */
    public byte[] getContent() {
        return content;
    }

    org.bouncycastle.asn1.cms.EncryptedContentInfo toBouncyCastle() {
        return encryptedContentInfo;
    }
}

/*
 * Stand-in for the IAIK-JCE class iaik.pkcs.pkcs7.EnvelopedData (no registry serves IAIK-JCE):
 * PKCS#7 enveloped data (recipient infos and encrypted content), built or parsed from a
 * ContentInfo.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;

/**
 * Holds recipient infos and encrypted content, either given or parsed from a BouncyCastle
 * EnvelopedData; toASN1Object re-encodes them with no originator info and no unprotected
 * attributes.
 */
public class EnvelopedData implements ASN1Type {

    private final RecipientInfo[] recipientInfos;
    private final EncryptedContentInfo encryptedContentInfo;

    public EnvelopedData(RecipientInfo[] recipientInfos, EncryptedContentInfo encryptedContentInfo) {
        this.recipientInfos = recipientInfos.clone();
        this.encryptedContentInfo = encryptedContentInfo;
    }

    EnvelopedData(org.bouncycastle.asn1.cms.EnvelopedData envelopedData) {
        ASN1Set set = envelopedData.getRecipientInfos();
        recipientInfos = new RecipientInfo[set.size()];
        for (int i = 0; i < recipientInfos.length; i++) {
            recipientInfos[i] = new RecipientInfo(KeyTransRecipientInfo.getInstance(
                    org.bouncycastle.asn1.cms.RecipientInfo.getInstance(set.getObjectAt(i)).getInfo()));
        }
        encryptedContentInfo = new EncryptedContentInfo(envelopedData.getEncryptedContentInfo());
    }

    public RecipientInfo[] getRecipientInfos() {
        return recipientInfos.clone();
    }

    public EncryptedContentInfo getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    public ASN1Object toASN1Object() {
        ASN1EncodableVector recipients = new ASN1EncodableVector();
        for (RecipientInfo recipientInfo : recipientInfos) {
            recipients.add(recipientInfo.toBouncyCastle());
        }
        return new ASN1Object(new org.bouncycastle.asn1.cms.EnvelopedData(null, new DERSet(recipients),
                encryptedContentInfo.toBouncyCastle(), (ASN1Set) null));
    }
}

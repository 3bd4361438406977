/*
 * Stand-in for the IAIK-JCE class iaik.pkcs.pkcs7.ContentInfo (no registry serves IAIK-JCE): the
 * PKCS#7 ContentInfo { contentType, [0] content }, built around SignedData or EnvelopedData, or
 * parsed (those two content types are read into their classes).
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Holds a content type and an optional content, set by the caller or parsed with Bouncy Castle's
 * CMS ContentInfo; any parse failure becomes a PKCSException. toByteArray encodes back through
 * Bouncy Castle, with no content when it is null.
 */
public class ContentInfo {

    private final ObjectID contentType;
    private ASN1Type content;

    public ContentInfo(ObjectID contentType) {
        this.contentType = contentType;
    }

    public ContentInfo(ASN1Object object) throws PKCSException {
        try {
            org.bouncycastle.asn1.cms.ContentInfo info =
                    org.bouncycastle.asn1.cms.ContentInfo.getInstance(object.toASN1Primitive());
            contentType = new ObjectID(info.getContentType().getId());
            if (contentType.equals(ObjectID.pkcs7_signedData)) {
                content = new SignedData(org.bouncycastle.asn1.cms.SignedData.getInstance(info.getContent()));
            } else if (contentType.equals(ObjectID.pkcs7_envelopedData)) {
                content = new EnvelopedData(org.bouncycastle.asn1.cms.EnvelopedData.getInstance(info.getContent()));
            }
        } catch (Exception e) {
            throw new PKCSException("no PKCS#7 ContentInfo: " + e);
        }
    }

    public ObjectID getContentType() {
        return contentType;
    }

    /** The SignedData or EnvelopedData; null for other content types. */
    public ASN1Type getContent() {
        return content;
    }

    public void setContent(ASN1Type content) {
        this.content = content;
    }

    public byte[] toByteArray() throws PKCSException {
        try {
            return DerCoder.encode(new ASN1Object(new org.bouncycastle.asn1.cms.ContentInfo(
                    ASN1ObjectIdentifier.getInstance(contentType.toASN1Primitive()),
                    content == null ? null : content.toASN1Object().toASN1Primitive())));
        } catch (CodingException e) {
            throw new PKCSException(e.getMessage());
        }
    }
}

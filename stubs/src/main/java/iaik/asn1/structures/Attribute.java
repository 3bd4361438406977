/*
 * Stand-in for the IAIK-JCE class iaik.asn1.structures.Attribute (no registry serves IAIK-JCE):
 * an attribute SEQUENCE { type, SET OF values }, as PKCS#7 signers and PKCS#10 requests carry them.
 */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;
import iaik.pkcs.pkcs9.ExtensionRequest;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class Attribute implements ASN1Type {

    private final org.bouncycastle.asn1.cms.Attribute attribute;

    public Attribute(ObjectID type, ASN1Object[] values) {
        ASN1Encodable[] encodables = new ASN1Encodable[values.length];
        for (int i = 0; i < values.length; i++) {
            encodables[i] = values[i].toASN1Primitive();
        }
        attribute = new org.bouncycastle.asn1.cms.Attribute(
                ASN1ObjectIdentifier.getInstance(type.toASN1Primitive()), new DERSet(encodables));
    }

    /** The PKCS#9 extensionRequest attribute holding the requested extensions. */
    public Attribute(ExtensionRequest extensionRequest) {
        attribute = new org.bouncycastle.asn1.cms.Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                new DERSet(extensionRequest.toASN1Object().toASN1Primitive()));
    }

    public ASN1Object toASN1Object() {
        return new ASN1Object(attribute);
    }
}

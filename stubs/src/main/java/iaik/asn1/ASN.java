/*
 * Stand-in for the IAIK-JCE class iaik.asn1.ASN (no registry serves IAIK-JCE): builds a SET OF,
 * on BouncyCastle's DERSet.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;

public class ASN {

    /** A SET OF the given components, in DER order (part 003 asks for it sorted). */
    public static ASN1Object createSetOf(ASN1Type[] components, boolean sort) {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        for (ASN1Type component : components) {
            vector.add(component.toASN1Object().toASN1Primitive());
        }
        return new ASN1Object(new DERSet(vector));
    }
}

/*
 * Stand-in for the IAIK-JCE class iaik.asn1.ASN1Object (no registry serves IAIK-JCE): an ASN.1
 * value, held as the BouncyCastle object that encodes it.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1Object {

    protected ASN1Encodable value;

    public ASN1Object(ASN1Encodable value) {
        this.value = value;
    }

    /** The BouncyCastle form of this value (for the other stand-in classes). */
    public ASN1Primitive toASN1Primitive() {
        return value.toASN1Primitive();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ASN1Object && toASN1Primitive().equals(((ASN1Object) other).toASN1Primitive());
    }

    @Override
    public int hashCode() {
        return toASN1Primitive().hashCode();
    }
}

/*
 * Stand-in for the IAIK-JCE class iaik.asn1.BIT_STRING (no registry serves IAIK-JCE): an ASN.1
 * BIT STRING of whole bytes.
 */
package iaik.asn1;

import org.bouncycastle.asn1.DERBitString;

public class BIT_STRING extends ASN1Object {

    public BIT_STRING(byte[] bytes) {
        super(new DERBitString(bytes));
    }
}

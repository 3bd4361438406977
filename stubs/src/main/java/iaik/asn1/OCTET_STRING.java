/*
 * Stand-in for the IAIK-JCE class iaik.asn1.OCTET_STRING (no registry serves IAIK-JCE): an ASN.1
 * OCTET STRING.
 */
package iaik.asn1;

import org.bouncycastle.asn1.DEROctetString;

public class OCTET_STRING extends ASN1Object {

    public OCTET_STRING(byte[] bytes) {
        super(new DEROctetString(bytes));
    }
}

/*
 * Stand-in for the IAIK-JCE class iaik.asn1.INTEGER (no registry serves IAIK-JCE): an ASN.1
 * INTEGER.
 */
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

public class INTEGER extends ASN1Object {

    public INTEGER(BigInteger number) {
        super(new ASN1Integer(number));
    }
}

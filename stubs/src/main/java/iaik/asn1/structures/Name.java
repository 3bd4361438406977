/*
 * Stand-in for the IAIK-JCE class iaik.asn1.structures.Name (no registry serves IAIK-JCE): an
 * X.500 distinguished name, on BouncyCastle's X500Name.
 */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.security.Principal;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class Name extends ASN1Object implements Principal {

    /** An empty name. */
    public Name() {
        super(new X500Name(new RDN[0]));
    }

    /** Parses a DER encoded name. */
    public Name(byte[] encoded) {
        super(X500Name.getInstance(encoded));
    }

    /** Appends a relative distinguished name with a single type and value. */
    public void addRDN(ObjectID type, String text) {
        ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(type.toASN1Primitive());
        RDN[] rdns = X500Name.getInstance(value).getRDNs();
        rdns = Arrays.copyOf(rdns, rdns.length + 1);
        rdns[rdns.length - 1] = new RDN(oid, BCStyle.INSTANCE.stringToValue(oid, text));
        value = new X500Name(rdns);
    }

    public byte[] getEncoded() {
        try {
            return DerCoder.encode(this);
        } catch (CodingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The name as text, e.g. "CN=Name", the RDNs in the order they are encoded. */
    public String getName() {
        return value.toString();
    }

    /** The name as text; reversed puts the last RDN first (RFC 2253 order). */
    public String toString(boolean reversed) {
        if (!reversed) {
            return getName();
        }
        RDN[] rdns = X500Name.getInstance(value).getRDNs();
        RDN[] reversedRdns = new RDN[rdns.length];
        for (int i = 0; i < rdns.length; i++) {
            reversedRdns[i] = rdns[rdns.length - 1 - i];
        }
        return new X500Name(reversedRdns).toString();
    }
}

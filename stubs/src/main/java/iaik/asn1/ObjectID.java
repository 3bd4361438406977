/*
 * Stand-in for the IAIK-JCE class iaik.asn1.ObjectID (no registry serves IAIK-JCE): an ASN.1
 * OBJECT IDENTIFIER, with the identifiers part 003 names.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectID extends ASN1Object {

    /** X.520 commonName. */
    public static final ObjectID commonName = new ObjectID("2.5.4.3");
    /** X.520 uniqueIdentifier (a BIT STRING). */
    public static final ObjectID uniqueIdentifier = new ObjectID("2.5.4.45");
    /** PKCS#9 attributes. */
    public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3");
    public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4");
    public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5");
    /** PKCS#7 content types. */
    public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1");
    public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2");
    public static final ObjectID pkcs7_envelopedData = new ObjectID("1.2.840.113549.1.7.3");

    public ObjectID(String id) {
        super(new ASN1ObjectIdentifier(id));
    }
}

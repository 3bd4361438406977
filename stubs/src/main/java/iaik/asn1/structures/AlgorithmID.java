/*
 * Stand-in for the IAIK-JCE class iaik.asn1.structures.AlgorithmID (no registry serves IAIK-JCE):
 * an algorithm identifier with its JCA name (getName) and the JCA transformation that implements it.
 */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID implements ASN1Type {

    public static final AlgorithmID rsaEncryption =
            new AlgorithmID("1.2.840.113549.1.1.1", "RSA", "RSA/ECB/PKCS1Padding");
    public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA-1", "SHA-1");
    public static final AlgorithmID sha1WithRSAEncryption =
            new AlgorithmID("1.2.840.113549.1.1.5", "SHA1withRSA", "SHA1withRSA");

    private final String id;
    private final String name;
    private final String implementationName;

    public AlgorithmID(String id, String name, String implementationName) {
        this.id = id;
        this.name = name;
        this.implementationName = implementationName;
    }

    /** The JCA name of the algorithm (key generator, key factory, digest). */
    public String getName() {
        return name;
    }

    /** The JCA transformation (cipher, signature) that implements the algorithm. */
    public String getImplementationName() {
        return implementationName;
    }

    /** AlgorithmIdentifier with NULL parameters. */
    public ASN1Object toASN1Object() {
        return new ASN1Object(new AlgorithmIdentifier(new ASN1ObjectIdentifier(id), DERNull.INSTANCE));
    }
}

/*
 * Stand-in for the IAIK-JCE class iaik.x509.V3Extension (no registry serves IAIK-JCE): the common
 * type of the X.509 v3 extensions that certificates and PKCS#10 extension requests carry.
 */
package iaik.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

public abstract class V3Extension {

    private final ASN1ObjectIdentifier type;
    private final ASN1Encodable value;

    protected V3Extension(ASN1ObjectIdentifier type, ASN1Encodable value) {
        this.type = type;
        this.value = value;
    }

    /** The BouncyCastle form of this extension, not critical (for the other stand-in classes). */
    public Extension toExtension() {
        try {
            return Extension.create(type, false, value);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}

/*
 * Stand-in for the IAIK-JCE class iaik.pkcs.pkcs9.ExtensionRequest (no registry serves IAIK-JCE):
 * the extensions a PKCS#10 request asks for; iaik.asn1.structures.Attribute wraps it into the
 * PKCS#9 extensionRequest attribute.
 */
package iaik.pkcs.pkcs9;

import iaik.asn1.ASN1Object;
import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

public class ExtensionRequest {

    private final List<Extension> extensions = new ArrayList<Extension>();

    public ExtensionRequest() {
    }

    public void addExtension(V3Extension extension) {
        extensions.add(extension.toExtension());
    }

    /** The Extensions SEQUENCE. */
    public ASN1Object toASN1Object() {
        return new ASN1Object(new Extensions(extensions.toArray(new Extension[0])));
    }
}

/*
 * Stand-in for the IAIK-JCE class iaik.x509.extensions.BasicConstraints (no registry serves
 * IAIK-JCE): the basic constraints extension, CA or end entity, without path length.
 */
package iaik.x509.extensions;

import iaik.x509.V3Extension;

import org.bouncycastle.asn1.x509.Extension;

public class BasicConstraints extends V3Extension {

    public BasicConstraints(boolean ca) {
        super(Extension.basicConstraints, new org.bouncycastle.asn1.x509.BasicConstraints(ca));
    }
}

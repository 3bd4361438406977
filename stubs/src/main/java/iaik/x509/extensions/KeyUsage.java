/*
 * Stand-in for the IAIK-JCE class iaik.x509.extensions.KeyUsage (no registry serves IAIK-JCE):
 * the key usage extension; bit i of the flags is key usage bit i (0 digitalSignature,
 * 1 nonRepudiation, 2 keyEncipherment, ...), as java.security.cert.X509Certificate.getKeyUsage()
 * gives them back.
 */
package iaik.x509.extensions;

import iaik.x509.V3Extension;

import org.bouncycastle.asn1.x509.Extension;

public class KeyUsage extends V3Extension {

    public KeyUsage(int flags) {
        super(Extension.keyUsage, new org.bouncycastle.asn1.x509.KeyUsage(toBouncyCastleUsage(flags)));
    }

    /** BouncyCastle numbers the bits as they lie in the bytes: bit i sits at 0x80 >> (i % 8) of byte i / 8. */
    private static int toBouncyCastleUsage(int flags) {
        int usage = 0;
        for (int i = 0; i < 9; i++) {
            if ((flags & (1 << i)) != 0) {
                usage |= (0x80 >> (i % 8)) << (8 * (i / 8));
            }
        }
        return usage;
    }
}

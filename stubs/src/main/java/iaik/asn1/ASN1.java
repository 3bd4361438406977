/*
 * Stand-in for the IAIK-JCE class iaik.asn1.ASN1 (no registry serves IAIK-JCE): reads one
 * DER/BER structure from a stream (BouncyCastle's ASN1InputStream), leaving what follows unread.
 */
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1 {

    private final ASN1Primitive object;

    public ASN1(InputStream in) throws CodingException, IOException {
        try {
            object = new ASN1InputStream(in).readObject();
        } catch (IOException | RuntimeException e) {
            throw new CodingException("no ASN.1 structure: " + e.getMessage());
        }
        if (object == null) {
            throw new IOException("end of stream");
        }
    }

    public ASN1Object toASN1Object() {
        return new ASN1Object(object);
    }
}

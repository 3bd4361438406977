/*
 * Stand-in for the IAIK-JCE class iaik.asn1.DerCoder (no registry serves IAIK-JCE): DER encoding
 * and decoding, on BouncyCastle.
 */
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerCoder {

    public static byte[] encode(ASN1Object object) throws CodingException {
        try {
            return object.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new CodingException("DER encoding failed: " + e.getMessage());
        }
    }

    public static void encodeTo(ASN1Object object, OutputStream out) throws IOException {
        out.write(object.toASN1Primitive().getEncoded(ASN1Encoding.DER));
    }

    public static ASN1Object decode(byte[] encoded) throws CodingException {
        try {
            return new ASN1Object(ASN1Primitive.fromByteArray(encoded));
        } catch (IOException | RuntimeException e) {
            throw new CodingException("DER decoding failed: " + e.getMessage());
        }
    }
}

/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class
 * iaik.pkcs.pkcs11.objects.ByteArrayAttribute (no registry serves that API): an attribute whose
 * value is a byte array.
 */
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute extends Attribute {

    public ByteArrayAttribute(long type) {
        super(type, byte[].class);
    }
}

/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.objects.Attribute
 * (no registry serves that API). One class for every kind of attribute: it holds a PKCS#11
 * attribute type (CKA_ values of ru.rutoken:pkcs11jna), the Java class of its value (Boolean, Long,
 * byte[] or char[]), the value and whether it is present; only present attributes go into a
 * template.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.util.HexFormat;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class Attribute {

    public static final long SUBJECT = Pkcs11Constants.CKA_SUBJECT;

    private final long type;
    private final Class<?> valueClass;
    private java.lang.Object value;
    private boolean present;

    public Attribute(long type, Class<?> valueClass) {
        this.type = type;
        this.valueClass = valueClass;
    }

    public long getType() {
        return type;
    }

    /** Boolean, Long, byte[] or char[]. */
    public Class<?> getValueClass() {
        return valueClass;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public java.lang.Object getValue() {
        return value;
    }

    /** Sets the value and makes the attribute present. */
    public void setValue(java.lang.Object value) {
        this.value = value;
        this.present = true;
    }

    public void setBooleanValue(Boolean value) {
        setValue(value);
    }

    public void setLongValue(Long value) {
        setValue(value);
    }

    public Long getLongValue() {
        return (Long) value;
    }

    public void setByteArrayValue(byte[] value) {
        setValue(value);
    }

    public byte[] getByteArrayValue() {
        return (byte[]) value;
    }

    public void setCharArrayValue(char[] value) {
        setValue(value);
    }

    /** The value as text (bytes in hex), with withName preceded by the CKA_ name. */
    public String toString(boolean withName) {
        String text = !present ? "<not present>"
                : value instanceof char[] ? new String((char[]) value)
                : value instanceof byte[] ? HexFormat.of().formatHex((byte[]) value)
                : String.valueOf(value);
        return withName ? PKCS11Constants.nameOf("CKA_", type) + ": " + text : text;
    }
}

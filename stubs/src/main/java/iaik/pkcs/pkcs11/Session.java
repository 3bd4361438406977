/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.Session (no
 * registry serves that API): a session with a token, through ru.rutoken:pkcs11jna. Objects found
 * come typed by their CKA_CLASS (and key or certificate type) with all attributes of their kind
 * read; an attribute the token does not have or keeps secret is not present.
 */
package iaik.pkcs.pkcs11;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.Data;
import iaik.pkcs.pkcs11.objects.DomainParameters;
import iaik.pkcs.pkcs11.objects.HardwareFeature;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.rutoken.pkcs11jna.CK_ATTRIBUTE;
import ru.rutoken.pkcs11jna.CK_MECHANISM;
import ru.rutoken.pkcs11jna.Pkcs11;
import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class Session {

    private final Token token;
    private final NativeLong sessionHandle;

    Session(Token token, NativeLong sessionHandle) {
        this.token = token;
        this.sessionHandle = sessionHandle;
    }

    private Pkcs11 pkcs11() {
        return token.getSlot().getModule().pkcs11;
    }

    /** A PIN as the module gets it: one byte per char (its low byte). */
    static byte[] pinBytes(char[] pin) {
        byte[] bytes = new byte[pin.length];
        for (int i = 0; i < pin.length; i++) {
            bytes[i] = (byte) pin[i];
        }
        return bytes;
    }

    public void closeSession() throws TokenException {
        PKCS11Exception.check(pkcs11().C_CloseSession(sessionHandle));
    }

    /** Logs in as user (userType true) or as security officer (false). */
    public void login(boolean userType, char[] pin) throws TokenException {
        byte[] pinBytes = pinBytes(pin);
        PKCS11Exception.check(pkcs11().C_Login(sessionHandle,
                new NativeLong(userType ? Pkcs11Constants.CKU_USER : Pkcs11Constants.CKU_SO),
                pinBytes, new NativeLong(pinBytes.length)));
    }

    public void logout() throws TokenException {
        PKCS11Exception.check(pkcs11().C_Logout(sessionHandle));
    }

    /** Sets the user PIN (as security officer). */
    public void initPIN(char[] pin) throws TokenException {
        byte[] pinBytes = pinBytes(pin);
        PKCS11Exception.check(pkcs11().C_InitPIN(sessionHandle, pinBytes, new NativeLong(pinBytes.length)));
    }

    /** Changes the PIN of the user logged in. */
    public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
        byte[] oldBytes = pinBytes(oldPin);
        byte[] newBytes = pinBytes(newPin);
        PKCS11Exception.check(pkcs11().C_SetPIN(sessionHandle, oldBytes, new NativeLong(oldBytes.length),
                newBytes, new NativeLong(newBytes.length)));
    }

    public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        CK_ATTRIBUTE[] attributes = template(template);
        PKCS11Exception.check(pkcs11().C_FindObjectsInit(sessionHandle, attributes, count(attributes)));
    }

    /** The next objects (at most maxObjectCount) of the search; none when it is done. */
    public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
        NativeLong[] handles = new NativeLong[maxObjectCount];
        NativeLongByReference found = new NativeLongByReference();
        PKCS11Exception.check(pkcs11().C_FindObjects(sessionHandle, handles, new NativeLong(maxObjectCount), found));
        iaik.pkcs.pkcs11.objects.Object[] objects = new iaik.pkcs.pkcs11.objects.Object[found.getValue().intValue()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = readObject(handles[i].longValue());
        }
        return objects;
    }

    public void findObjectsFinal() throws TokenException {
        PKCS11Exception.check(pkcs11().C_FindObjectsFinal(sessionHandle));
    }

    public void createObject(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        CK_ATTRIBUTE[] attributes = template(template);
        // The new object's handle is thrown away and nothing is returned, unlike the IAIK wrapper,
        // whose createObject returns the newly created object.
        PKCS11Exception.check(pkcs11().C_CreateObject(sessionHandle, attributes, count(attributes),
                new NativeLongByReference()));
    }

    public void destroyObject(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
        PKCS11Exception.check(pkcs11().C_DestroyObject(sessionHandle, new NativeLong(object.getObjectHandle())));
    }

    /** Sets the present attributes of the template on the object found. */
    public void setAttributeValues(iaik.pkcs.pkcs11.objects.Object object, iaik.pkcs.pkcs11.objects.Object template)
            throws TokenException {
        CK_ATTRIBUTE[] attributes = template(template);
        PKCS11Exception.check(pkcs11().C_SetAttributeValue(sessionHandle, new NativeLong(object.getObjectHandle()),
                attributes, count(attributes)));
    }

    public void generateKeyPair(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object publicKeyTemplate,
            iaik.pkcs.pkcs11.objects.Object privateKeyTemplate) throws TokenException {
        CK_ATTRIBUTE[] publicAttributes = template(publicKeyTemplate);
        CK_ATTRIBUTE[] privateAttributes = template(privateKeyTemplate);
        // Both new key handles are thrown away and nothing is returned, unlike the IAIK wrapper,
        // whose generateKeyPair returns the generated KeyPair.
        PKCS11Exception.check(pkcs11().C_GenerateKeyPair(sessionHandle, mechanism(mechanism),
                publicAttributes, count(publicAttributes), privateAttributes, count(privateAttributes),
                new NativeLongByReference(), new NativeLongByReference()));
    }

    public void signInit(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object key) throws TokenException {
        PKCS11Exception.check(pkcs11().C_SignInit(sessionHandle, mechanism(mechanism),
                new NativeLong(key.getObjectHandle())));
    }

    public byte[] sign(byte[] data) throws TokenException {
        NativeLongByReference length = new NativeLongByReference();
        PKCS11Exception.check(pkcs11().C_Sign(sessionHandle, data, new NativeLong(data.length), null, length));
        byte[] signature = new byte[length.getValue().intValue()];
        PKCS11Exception.check(pkcs11().C_Sign(sessionHandle, data, new NativeLong(data.length), signature, length));
        return Arrays.copyOf(signature, length.getValue().intValue());
    }

    public void decryptInit(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object key) throws TokenException {
        PKCS11Exception.check(pkcs11().C_DecryptInit(sessionHandle, mechanism(mechanism),
                new NativeLong(key.getObjectHandle())));
    }

    public byte[] decrypt(byte[] data) throws TokenException {
        NativeLongByReference length = new NativeLongByReference();
        PKCS11Exception.check(pkcs11().C_Decrypt(sessionHandle, data, new NativeLong(data.length), null, length));
        byte[] plaintext = new byte[length.getValue().intValue()];
        PKCS11Exception.check(pkcs11().C_Decrypt(sessionHandle, data, new NativeLong(data.length), plaintext, length));
        return Arrays.copyOf(plaintext, length.getValue().intValue());
    }

    private static CK_MECHANISM mechanism(Mechanism mechanism) {
        return new CK_MECHANISM(mechanism.getMechanismCode(), null, 0);
    }

    private static NativeLong count(CK_ATTRIBUTE[] attributes) {
        return new NativeLong(attributes == null ? 0 : attributes.length);
    }

    /** The present attributes of an object as a PKCS#11 template; null when there are none. */
    private static CK_ATTRIBUTE[] template(iaik.pkcs.pkcs11.objects.Object object) {
        List<Attribute> present = new ArrayList<>();
        for (Attribute attribute : object.getAttributes()) {
            if (attribute.isPresent()) {
                present.add(attribute);
            }
        }
        if (present.isEmpty()) {
            return null;
        }
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(present.size());
        for (int i = 0; i < template.length; i++) {
            Memory value = encode(present.get(i).getValue());
            template[i].setAttr(present.get(i).getType(), value, value == null ? 0 : value.size());
        }
        return template;
    }

    /** CK_BBOOL, CK_ULONG, bytes, or UTF-8 text; null for an empty value. */
    private static Memory encode(java.lang.Object value) {
        if (value instanceof Long) {
            Memory memory = new Memory(NativeLong.SIZE);
            memory.setNativeLong(0, new NativeLong((Long) value));
            return memory;
        }
        byte[] bytes = value instanceof Boolean ? new byte[] { (byte) (((Boolean) value) ? 1 : 0) }
                : value instanceof char[] ? new String((char[]) value).getBytes(StandardCharsets.UTF_8)
                : (byte[]) value;
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        Memory memory = new Memory(bytes.length);
        memory.write(0, bytes, 0, bytes.length);
        return memory;
    }

    /** The object of the handle, of the class its CKA_CLASS (and key or certificate type) names. */
    private iaik.pkcs.pkcs11.objects.Object readObject(long objectHandle) throws TokenException {
        Long objectClass = readLong(objectHandle, Pkcs11Constants.CKA_CLASS);
        long kind = (objectClass == null) ? -1 : objectClass.longValue();
        iaik.pkcs.pkcs11.objects.Object object;
        if (kind == Pkcs11Constants.CKO_CERTIFICATE
                && Long.valueOf(Pkcs11Constants.CKC_X_509).equals(readLong(objectHandle, Pkcs11Constants.CKA_CERTIFICATE_TYPE))) {
            object = new X509PublicKeyCertificate();
        } else if (kind == Pkcs11Constants.CKO_PUBLIC_KEY) {
            object = Long.valueOf(Pkcs11Constants.CKK_RSA).equals(readLong(objectHandle, Pkcs11Constants.CKA_KEY_TYPE))
                    ? new RSAPublicKey() : new PublicKey();
        } else if (kind == Pkcs11Constants.CKO_PRIVATE_KEY) {
            object = Long.valueOf(Pkcs11Constants.CKK_RSA).equals(readLong(objectHandle, Pkcs11Constants.CKA_KEY_TYPE))
                    ? new RSAPrivateKey() : new PrivateKey();
        } else if (kind == Pkcs11Constants.CKO_SECRET_KEY) {
            object = new SecretKey();
        } else if (kind == Pkcs11Constants.CKO_DATA) {
            object = new Data();
        } else if (kind == Pkcs11Constants.CKO_HW_FEATURE) {
            object = new HardwareFeature();
        } else if (kind == Pkcs11Constants.CKO_DOMAIN_PARAMETERS) {
            object = new DomainParameters();
        } else {
            object = new iaik.pkcs.pkcs11.objects.Object();
        }
        for (Attribute attribute : object.getAttributes()) {
            readAttribute(objectHandle, attribute);
        }
        object.setObjectHandle(objectHandle);
        return object;
    }

    private Long readLong(long objectHandle, long type) throws TokenException {
        Attribute attribute = new Attribute(type, Long.class);
        readAttribute(objectHandle, attribute);
        return attribute.isPresent() ? attribute.getLongValue() : null;
    }

    /** Reads the attribute's value from the object; absent or secret, it is not present. */
    private void readAttribute(long objectHandle, Attribute attribute) throws TokenException {
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(1);
        template[0].setAttr(attribute.getType(), null, 0);
        NativeLong rv = pkcs11().C_GetAttributeValue(sessionHandle, new NativeLong(objectHandle), template, new NativeLong(1));
        long length = template[0].ulValueLen.longValue();
        if (rv.longValue() == Pkcs11Constants.CKR_ATTRIBUTE_TYPE_INVALID
                || rv.longValue() == Pkcs11Constants.CKR_ATTRIBUTE_SENSITIVE || length == -1) {
            attribute.setPresent(false);
            return;
        }
        PKCS11Exception.check(rv);
        Memory memory = (length == 0) ? null : new Memory(length);
        template[0].setAttr(attribute.getType(), memory, length);
        PKCS11Exception.check(pkcs11().C_GetAttributeValue(sessionHandle, new NativeLong(objectHandle), template, new NativeLong(1)));
        byte[] bytes = (memory == null) ? new byte[0] : memory.getByteArray(0, (int) length);
        Class<?> valueClass = attribute.getValueClass();
        if (valueClass == Long.class) {
            attribute.setValue(memory.getNativeLong(0).longValue());
        } else if (valueClass == Boolean.class) {
            attribute.setValue(bytes[0] != 0);
        } else if (valueClass == char[].class) {
            attribute.setValue(new String(bytes, StandardCharsets.UTF_8).toCharArray());
        } else {
            attribute.setValue(bytes);
        }
    }
}

/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class iaik.pkcs.pkcs11.objects.Object
 * (no registry serves that API): a PKCS#11 object or template as one map of attributes. Each
 * subclass adds the attributes of its kind; Session reads all of them when it finds an object and
 * sends the present ones as a template. This class carries the attributes several kinds share.
 */
package iaik.pkcs.pkcs11.objects;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public class Object {

    protected final Map<Long, Attribute> attributes = new LinkedHashMap<>();

    private long objectHandle = -1;

    public Object() {
        add(Pkcs11Constants.CKA_CLASS, Long.class);
        add(Pkcs11Constants.CKA_TOKEN, Boolean.class);
        add(Pkcs11Constants.CKA_PRIVATE, Boolean.class);
        add(Pkcs11Constants.CKA_LABEL, char[].class);
        add(Pkcs11Constants.CKA_ID, byte[].class);
        add(Pkcs11Constants.CKA_SUBJECT, byte[].class);
        add(Pkcs11Constants.CKA_KEY_TYPE, Long.class);
        add(Pkcs11Constants.CKA_DERIVE, Boolean.class);
    }

    /** Registers an attribute (not present) of this kind of object. */
    protected void add(long type, Class<?> valueClass) {
        attributes.put(type, new Attribute(type, valueClass));
    }

    protected Attribute attribute(long type) {
        return attributes.get(type);
    }

    public Collection<Attribute> getAttributes() {
        return attributes.values();
    }

    /** The handle of an object found on a token; -1 for a template. */
    public long getObjectHandle() {
        return objectHandle;
    }

    public void setObjectHandle(long objectHandle) {
        this.objectHandle = objectHandle;
    }

    public Attribute getObjectClass() { return attribute(Pkcs11Constants.CKA_CLASS); }
    public Attribute getToken() { return attribute(Pkcs11Constants.CKA_TOKEN); }
    public Attribute getPrivate() { return attribute(Pkcs11Constants.CKA_PRIVATE); }
    public Attribute getLabel() { return attribute(Pkcs11Constants.CKA_LABEL); }
    public Attribute getId() { return attribute(Pkcs11Constants.CKA_ID); }
    public Attribute getSubject() { return attribute(Pkcs11Constants.CKA_SUBJECT); }
    public Attribute getKeyType() { return attribute(Pkcs11Constants.CKA_KEY_TYPE); }
    public Attribute getDerive() { return attribute(Pkcs11Constants.CKA_DERIVE); }
}

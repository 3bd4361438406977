/*
 * Stand-in for the IAIK PKCS#11 wrapper (version 1.2 API) class
 * iaik.pkcs.pkcs11.objects.GenericTemplate (no registry serves that API): a template of any
 * attributes; empty, it matches every object.
 */
package iaik.pkcs.pkcs11.objects;

public class GenericTemplate extends Object {

    public void addAttribute(Attribute attribute) {
        attributes.put(attribute.getType(), attribute);
    }
}

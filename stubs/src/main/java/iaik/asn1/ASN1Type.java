/*
 * Stand-in for the IAIK-JCE interface iaik.asn1.ASN1Type (no registry serves IAIK-JCE): a
 * structure that can give itself as an ASN.1 value.
 */
package iaik.asn1;

public interface ASN1Type {

    ASN1Object toASN1Object();
}

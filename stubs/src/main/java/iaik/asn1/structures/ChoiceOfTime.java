/*
 * Stand-in for the IAIK-JCE class iaik.asn1.structures.ChoiceOfTime (no registry serves
 * IAIK-JCE): a point in time as UTCTime (years 1950 to 2049) or GeneralizedTime.
 */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;

import java.util.Date;

import org.bouncycastle.asn1.x509.Time;

public class ChoiceOfTime {

    private final Date date;

    /** The current time. */
    public ChoiceOfTime() {
        date = new Date();
    }

    public ASN1Object toASN1Object() {
        return new ASN1Object(new Time(date).toASN1Primitive());
    }
}

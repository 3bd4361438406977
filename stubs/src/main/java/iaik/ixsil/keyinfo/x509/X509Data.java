/*
 * Stand-in for the IXSIL class iaik.ixsil.keyinfo.x509.X509Data (no registry serves IXSIL): the
 * certificates (hints) of one dsig:X509Data.
 */
package iaik.ixsil.keyinfo.x509;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class X509Data {

    private final List<X509Certificate> hints = new ArrayList<X509Certificate>();

    public void insertHintAt(X509Certificate certificate, int index) {
        hints.add(index, certificate);
    }

    public List<X509Certificate> getHints() {
        return hints;
    }
}

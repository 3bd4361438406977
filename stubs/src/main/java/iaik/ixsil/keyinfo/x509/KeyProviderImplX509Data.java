/*
 * Stand-in for the IXSIL class iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data (no registry
 * serves IXSIL): X509Data for the KeyInfo; the verifier key is the public key of the first
 * end-entity certificate among their hints.
 */
package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.exceptions.KeyProviderException;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class KeyProviderImplX509Data {

    private final List<X509Data> x509Data = new ArrayList<X509Data>();

    /** The KeyInfo is made in the signature's own document, so document is not kept. */
    public KeyProviderImplX509Data(Document document) {}

    public void insertX509DataAt(X509Data data, int index) throws KeyProviderException {
        try {
            x509Data.add(index, data);
        } catch (IndexOutOfBoundsException e) {
            throw new KeyProviderException("no X509Data index " + index, e);
        }
    }

    public List<X509Data> getX509Data() {
        return x509Data;
    }

    /**
     * @throws KeyProviderException when no hinted certificate is an end-entity certificate
     *     (basic constraints not CA)
     */
    public PublicKey getVerifierKey() throws KeyProviderException {
        for (X509Data data : x509Data) {
            for (X509Certificate certificate : data.getHints()) {
                if (certificate.getBasicConstraints() == -1) {
                    return certificate.getPublicKey();
                }
            }
        }
        throw new KeyProviderException("no end-entity certificate among the hints");
    }
}

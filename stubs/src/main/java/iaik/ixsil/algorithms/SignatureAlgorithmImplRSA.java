/*
 * Stand-in for the IXSIL class iaik.ixsil.algorithms.SignatureAlgorithmImplRSA (no registry
 * serves IXSIL): RSA-SHA1 with the key set here, on javax.xml.crypto.dsig.
 */
package iaik.ixsil.algorithms;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;

public class SignatureAlgorithmImplRSA {

    private PrivateKey signerKey;

    public void setSignerKey(PrivateKey signerKey) {
        this.signerKey = signerKey;
    }

    public PrivateKey getSignerKey() {
        return signerKey;
    }

    public SignatureMethod newSignatureMethod(XMLSignatureFactory factory)
            throws GeneralSecurityException {
        return factory.newSignatureMethod(SignatureMethod.RSA_SHA1, null);
    }
}

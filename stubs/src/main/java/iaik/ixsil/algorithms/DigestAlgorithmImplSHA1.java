/*
 * Stand-in for the IXSIL class iaik.ixsil.algorithms.DigestAlgorithmImplSHA1 (no registry serves
 * IXSIL): the SHA-1 digest of a reference, on javax.xml.crypto.dsig.
 */
package iaik.ixsil.algorithms;

import java.security.GeneralSecurityException;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;

public class DigestAlgorithmImplSHA1 {

    public DigestMethod newDigestMethod(XMLSignatureFactory factory) throws GeneralSecurityException {
        return factory.newDigestMethod(DigestMethod.SHA1, null);
    }
}

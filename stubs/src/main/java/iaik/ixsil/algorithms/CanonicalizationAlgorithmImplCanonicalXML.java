/*
 * Stand-in for the IXSIL class iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML
 * (no registry serves IXSIL): inclusive Canonical XML 1.0 for the SignedInfo, on
 * javax.xml.crypto.dsig.
 */
package iaik.ixsil.algorithms;

import java.security.GeneralSecurityException;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

public class CanonicalizationAlgorithmImplCanonicalXML {

    public CanonicalizationMethod newCanonicalizationMethod(XMLSignatureFactory factory)
            throws GeneralSecurityException {
        return factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                (C14NMethodParameterSpec) null);
    }
}

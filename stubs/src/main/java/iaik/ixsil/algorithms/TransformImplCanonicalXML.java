/*
 * Stand-in for the IXSIL class iaik.ixsil.algorithms.TransformImplCanonicalXML (no registry
 * serves IXSIL): the inclusive Canonical XML 1.0 transform, on javax.xml.crypto.dsig.
 */
package iaik.ixsil.algorithms;

import java.security.GeneralSecurityException;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

public class TransformImplCanonicalXML extends Transform {

    public javax.xml.crypto.dsig.Transform newTransform(XMLSignatureFactory factory)
            throws GeneralSecurityException {
        return factory.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null);
    }
}

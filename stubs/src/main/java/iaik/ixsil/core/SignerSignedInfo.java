/*
 * Stand-in for the IXSIL class iaik.ixsil.core.SignerSignedInfo (no registry serves IXSIL): the
 * SignedInfo (canonicalization, signature algorithm, references), made with
 * javax.xml.crypto.dsig.
 */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.exceptions.SignedInfoException;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;

public class SignerSignedInfo {

    private CanonicalizationAlgorithmImplCanonicalXML canonicalizationAlgorithm;

    SignatureAlgorithmImplRSA signatureAlgorithm;

    private final List<SignerReference> references = new ArrayList<SignerReference>();

    SignerSignedInfo() {}

    public void setCanonicalizationAlgorithm(CanonicalizationAlgorithmImplCanonicalXML algorithm)
            throws SignedInfoException {
        canonicalizationAlgorithm = algorithm;
    }

    public void setSignatureAlgorithm(SignatureAlgorithmImplRSA algorithm) throws SignedInfoException {
        signatureAlgorithm = algorithm;
    }

    /** A new reference; addReference puts it into this SignedInfo. */
    public SignerReference createReference() throws SignedInfoException {
        return new SignerReference();
    }

    public void addReference(SignerReference reference) throws SignedInfoException {
        references.add(reference);
    }

    SignedInfo newSignedInfo(XMLSignatureFactory factory) throws GeneralSecurityException {
        List<Reference> list = new ArrayList<Reference>();
        for (SignerReference reference : references) {
            list.add(reference.newReference(factory));
        }
        return factory.newSignedInfo(canonicalizationAlgorithm.newCanonicalizationMethod(factory),
                signatureAlgorithm.newSignatureMethod(factory), list);
    }
}

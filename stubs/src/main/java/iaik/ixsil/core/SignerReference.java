/*
 * Stand-in for the IXSIL class iaik.ixsil.core.SignerReference (no registry serves IXSIL): a
 * Reference (URI, transforms, digest), made with javax.xml.crypto.dsig.
 */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithmImplSHA1;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.util.URI;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureFactory;

public class SignerReference {

    private final List<Transform> transforms = new ArrayList<Transform>();

    private String uri;

    private DigestAlgorithmImplSHA1 digestAlgorithm;

    SignerReference() {}

    public int getTransformsNumber() {
        return transforms.size();
    }

    public void insertTransformAt(Transform transform, int index) throws ReferenceException {
        try {
            transforms.add(index, transform);
        } catch (IndexOutOfBoundsException e) {
            throw new ReferenceException("no transform index " + index, e);
        }
    }

    public void setURI(URI uri) {
        this.uri = uri.toString();
    }

    public void setDigestAlgorithm(DigestAlgorithmImplSHA1 digestAlgorithm) throws ReferenceException {
        this.digestAlgorithm = digestAlgorithm;
    }

    Reference newReference(XMLSignatureFactory factory) throws GeneralSecurityException {
        List<javax.xml.crypto.dsig.Transform> list = new ArrayList<javax.xml.crypto.dsig.Transform>();
        for (Transform transform : transforms) {
            list.add(transform.newTransform(factory));
        }
        return factory.newReference(uri, digestAlgorithm.newDigestMethod(factory), list, null, null);
    }
}

/*
 * Stand-in for the IXSIL class iaik.ixsil.algorithms.TransformImplXPath (no registry serves
 * IXSIL): the XPath filter transform with its namespace declarations, on javax.xml.crypto.dsig.
 */
package iaik.ixsil.algorithms;

import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

public class TransformImplXPath extends Transform {

    private String xPath;

    private final Map<String, String> nsDeclarations = new HashMap<String, String>();

    /** Binds prefix to namespace for the XPath expression. */
    public void addNSDeclaration(String prefix, URI namespace) {
        Utils.checkArgForNull(prefix, "prefix");
        nsDeclarations.put(prefix, namespace.toString());
    }

    public void setXPath(String xPath) {
        this.xPath = xPath;
    }

    public javax.xml.crypto.dsig.Transform newTransform(XMLSignatureFactory factory)
            throws GeneralSecurityException {
        return factory.newTransform(javax.xml.crypto.dsig.Transform.XPATH,
                new XPathFilterParameterSpec(xPath, nsDeclarations));
    }
}

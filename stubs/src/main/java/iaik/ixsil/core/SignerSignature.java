/*
 * Stand-in for the IXSIL class iaik.ixsil.core.SignerSignature (no registry serves IXSIL): the
 * Signature element (prefix dsig), made with javax.xml.crypto.dsig; setKeyManager afterwards adds
 * dsig:KeyInfo with a dsig:X509Data for each X509Data of the key providers.
 */
package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignerSignature {

    private static final String PREFIX = "dsig";

    private final Element parent;

    private final Node nextSibling;

    private final String baseURI;

    private final SignerSignedInfo signedInfo = new SignerSignedInfo();

    private String id;

    private Element signatureElement;

    /** The signature goes into parent before nextSibling (at the end when that is null). */
    SignerSignature(Element parent, Node nextSibling, String baseURI) {
        this.parent = parent;
        this.nextSibling = nextSibling;
        this.baseURI = baseURI;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SignerSignedInfo getSignerSignedInfo() {
        return signedInfo;
    }

    /** Makes the signature element at its position in the document. */
    public void sign() throws SignatureException {
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        DOMSignContext context = nextSibling == null
                ? new DOMSignContext(signedInfo.signatureAlgorithm.getSignerKey(), parent)
                : new DOMSignContext(signedInfo.signatureAlgorithm.getSignerKey(), parent, nextSibling);
        context.setDefaultNamespacePrefix(PREFIX);
        context.setBaseURI(baseURI);
        try {
            factory.newXMLSignature(signedInfo.newSignedInfo(factory), null, null, id, null).sign(context);
        } catch (GeneralSecurityException | MarshalException | XMLSignatureException e) {
            throw new SignatureException("signing failed: " + e.getMessage(), e);
        }
        signatureElement = (Element) (nextSibling == null ? parent.getLastChild()
                : nextSibling.getPreviousSibling());
    }

    /** The Signature element, once signed. */
    public Element getSignatureDOMElement() {
        return signatureElement;
    }

    /** Adds dsig:KeyInfo with the certificates the key manager's providers hint at. */
    public void setKeyManager(KeyManagerImpl keyManager) throws SignatureException {
        if (signatureElement == null) {
            throw new SignatureException("the signature is not made yet", null);
        }
        KeyInfoFactory keyInfoFactory = XMLSignatureFactory.getInstance("DOM").getKeyInfoFactory();
        List<XMLStructure> content = new ArrayList<XMLStructure>();
        for (KeyProviderImplX509Data keyProvider : keyManager.getKeyProviders()) {
            for (X509Data x509Data : keyProvider.getX509Data()) {
                content.add(keyInfoFactory.newX509Data(x509Data.getHints()));
            }
        }
        DOMCryptoContext context = new DOMCryptoContext() {};
        context.setDefaultNamespacePrefix(PREFIX);
        try {
            keyInfoFactory.newKeyInfo(content).marshal(new DOMStructure(signatureElement), context);
        } catch (MarshalException e) {
            throw new SignatureException("adding the KeyInfo failed: " + e.getMessage(), e);
        }
    }
}

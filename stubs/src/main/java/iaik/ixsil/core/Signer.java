/*
 * Stand-in for the IXSIL class iaik.ixsil.core.Signer (no registry serves IXSIL): one signature
 * made into a document at the given position; the position's XPath is evaluated through the
 * XPathUtilsInterface implementation that IXSILInit names.
 */
package iaik.ixsil.core;

import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.XPathUtilsException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.XPathUtilsInterface;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Signer {

    private final Document document;

    private final SignerSignature signature;

    /**
     * @param baseURI base of relative reference URIs, or null
     * @throws SignatureHandlerException when the position names no single element
     */
    public Signer(Document document, URI baseURI, Position position)
            throws SignatureHandlerException {
        Element parent;
        try {
            XPathUtilsInterface xPathUtils = IXSILInit.createXPathUtils();
            xPathUtils.setupContext(position.xPath, document.getDocumentElement(),
                    position.nsDeclarations, null);
            parent = xPathUtils.selectElement(document);
        } catch (InitException | XPathUtilsException e) {
            throw new SignatureHandlerException("no signature position " + position.xPath + ": " + e.getMessage(), e);
        }
        this.document = document;
        signature = new SignerSignature(parent, parent.getChildNodes().item(position.index),
                baseURI == null ? null : baseURI.toString());
    }

    public SignerSignature getSignature() {
        return signature;
    }

    /** The document with the signature. */
    public Document toDocument() {
        return document;
    }
}

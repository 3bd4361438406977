/*
 * Stand-in for the IXSIL class iaik.ixsil.util.XPathUtilsInterface (no registry serves IXSIL):
 * the XPath evaluation that IXSILInit loads by the class name in the init properties; the
 * signature position is found through it.
 */
package iaik.ixsil.util;

import iaik.ixsil.exceptions.XPathUtilsException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XPathUtilsInterface {

    /**
     * Prepares the evaluation of xPathExpr; prefixes are resolved at prefixBase and through
     * namespaces (pairs of prefix and namespace URI, separated by blanks); initialNodes is the
     * result of here().
     */
    public abstract void setupContext(String xPathExpr, Node prefixBase, String namespaces,
            NodeList initialNodes) throws XPathUtilsException;

    /** Evaluates the prepared expression at doc; the result must be exactly one element. */
    public abstract Element selectElement(Node doc) throws XPathUtilsException;
}

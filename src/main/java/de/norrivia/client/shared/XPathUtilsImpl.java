package de.norrivia.client.shared;

import com.sun.org.apache.xml.internal.utils.PrefixResolver;
import com.sun.org.apache.xml.internal.utils.PrefixResolverDefault;
import com.sun.org.apache.xpath.internal.ExtensionsProvider;
import com.sun.org.apache.xpath.internal.XPath;
import com.sun.org.apache.xpath.internal.XPathContext;
import com.sun.org.apache.xpath.internal.functions.FuncExtFunction;
import com.sun.org.apache.xpath.internal.objects.XObject;

import iaik.ixsil.exceptions.XPathUtilsException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * IXSIL-Implementierung der XPath-Utils,
 * die die XPath-Ausdruecke auswerten koennen.
 */
public class XPathUtilsImpl extends XPathUtilsInterface {
  public static final String VERSION = "$Id: //ExampleOrg/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/XPathUtilsImpl.java#1 $";

  /**
   * These three fields are set by setupContext, and every select method relies on them. Calling a
   * select method first fails inside its try block and is reported as XPathUtils.02.
   */
  private XPathContext xPathContext;

  private PrefixResolver prefixResolver;

  private XPath xPath;

  /**
   * Bereitet den Kontext fuer die Verarbeitung
   * eines XPath-Ausdrucks auf.
   *
   * @param xPathExpr XPath-Ausdruck, der ausgewertet werden soll.
   * @param prefixBase Knoten, der zur Auflösung der Prefixe verwendet wird.
   * @param namespaces weitere Namespaces, die zur Auflösung des Prefix
   *  verwendet werden sollen.
   * @param initialNodes Ergebnis der here()-Funktion.
   * @throws XPathUtilsException
   */
  public void setupContext(String xPathExpr, Node prefixBase,
                         String namespaces, NodeList initialNodes) throws XPathUtilsException {
    String expression = null;
    XPathUtilsXPathContextOwner owner = null;
    // A null expression is rejected before any state is replaced.
    Utils.checkArgForNull(xPathExpr, "xPathExpr");
    try {
      // here() auf die IXSIL-Extension umlenken
      expression = Utils.searchReplace(xPathExpr, "here()", "iaik-java-extension:here()");
      owner = new XPathUtilsXPathContextOwner();
      // Every call builds a new context, replacing the state from the previous call on this
      // instance.
      xPathContext = new XPathContext(owner);
      // Ggf. initialisieren
      if (initialNodes == null) {
        // With an empty list, here() yields an empty node-set instead of null.
        initialNodes = DOMUtils.listToNodeList(new ArrayList(1));
      }
      owner.setHereResult(XObject.create(initialNodes, xPathContext));
      prefixResolver = new IXSILPrefixResolver(prefixBase, namespaces);
      // The expression is compiled here in SELECT mode, so syntax errors surface as XPathUtils.01.
      xPath = new XPath(expression, null, prefixResolver, XPath.SELECT, null);
    } catch (Exception ex) {
      throw new XPathUtilsException("XPathUtils.01", ex);
    }
  }

  /**
   * Wertet den XPath-Ausdruck auf den uebergebenen Knoten aus.
   *
   * @param doc das Dokument, auf das der XPath-Ausdruck ausgewertet werden soll.
   *
   * @return die Knotenliste, die evtl. als Ergebnisse geliefert werden
   * @throws XPathUtilsException
   */
  public NodeList selectNodeSet(Node doc) throws XPathUtilsException {
    XObject xPathObj = null;
    try {
      xPathObj = xPath.execute(xPathContext, doc, prefixResolver);
    } catch (Exception ex) {
      // Berechnungsfehler.
      throw new XPathUtilsException("XPathUtils.02", ex);
    }
    try {
      // nodelist() fails when the expression evaluated to something other than a node-set, for
      // example a number.
      return xPathObj.nodelist();
    } catch (Exception ex) {
      // Evtl. kein Nodeset berechnet.
      throw new XPathUtilsException("XPathUtils.03", ex);
    }
  }

  /**
   * Wertet den XPath-Ausdruck fuer ein boolsches Ergebnis aus.
   *
   * @param doc das Dokument, auf das der XPath-Ausdruck ausgewertet werden soll.
   *
   * @return true/false, falls der XPath-Ausdruck ein boolsche Ergebnis geliefert hat.
   * @throws XPathUtilsException
   */
  public boolean selectBoolean(Node doc) throws XPathUtilsException {
    XObject xPathObj = null;
    try {
      xPathObj = xPath.execute(xPathContext, doc, prefixResolver);
    } catch (Exception ex) {
      // Berechnungsfehler.
      throw new XPathUtilsException("XPathUtils.02", ex);
    }
    try {
      return xPathObj.bool();
    } catch (Exception ex) {
      // Berechnungsfehler.
      throw new XPathUtilsException("XPathUtils.04", ex);
    }
  }

  /**
   * Wertet den XPath-Ausdruck fuer ein Element-Ergebnis aus.
   * Das Ergebnis muss genau ein Element sein.
   *
   * @param doc das Dokument, auf das der XPath-Ausdruck ausgewertet werden soll.
   *
   * @return das Element, dass der XPath-Ausdruck ausgewertet hat.
   * @throws XPathUtilsException
   */
  public org.w3c.dom.Element selectElement(Node doc) throws XPathUtilsException {
    NodeList nodeList = selectNodeSet(doc);
    // The result must contain exactly one node. The actual count is passed as an argument to the
    // message.
    if (nodeList.getLength() != 1) {
      Object[] args = {
          new Integer(nodeList.getLength())};
      throw new XPathUtilsException("XPathUtils.05", args);
    }
    // A single text or attribute node is rejected as well.
    if (!(nodeList.item(0) instanceof Element)) {
      throw new XPathUtilsException("XPathUtils.06");
    }
    return (Element) nodeList.item(0);
  }

  /**
   * Kontext, dem die IXSIL-Extensions zugeordnet werden.
   * Im Moment gibt es nur eine here()-Extension.
   */
  private class XPathUtilsXPathContextOwner implements ExtensionsProvider {

    /**
     * This holds the value returned for every here() call within one context.
     */
    private XObject hereResult;

    /**
     * Sorgt dafuer, dass here() das
     * gewuenschte Ergebnis liefert.
     *
     * @param result Wert fuer die here()-Funktion
     */
    public void setHereResult(XObject result) {
      hereResult = result;
    }

    /** @see ExtensionsProvider */
    public boolean functionAvailable(String ns, String funcName) throws TransformerException {
      // Hier werden nur die IXSIL-Extensions konkret beruecksichtigt
      return "http://www.iaik.at/#iaik-java-extension".equals(ns) && "here".equals(funcName);
    }

    /** @see ExtensionsProvider */
    public boolean elementAvailable(String ns, String elemName) throws TransformerException {
      // No extension elements are provided.
      return false;
    }

    /** @see ExtensionsProvider */
    public Object extFunction(String ns, String funcName, java.util.List<XObject> args, Object methodKey)
        throws TransformerException {
      // Arguments and methodKey are ignored, and here() always returns the stored result.
      if (functionAvailable(ns, funcName)) {
        return hereResult;
      } else {
        throw new TransformerException("Function {" + ns + "}:" + funcName + " not available.");
      }
    }

    /** @see ExtensionsProvider */
    public Object extFunction(FuncExtFunction extFunction, java.util.List<XObject> args)
        throws TransformerException {
      // Null arguments are safe to pass, because the four-argument overload ignores them.
      return extFunction(
          extFunction.getNamespace(),
          extFunction.getFunctionName(),
          null,
          null);
    }
  }

  /**
   * Klasse fuer die IXSIL-Implementierung des Standard-Prefix-Resolvers.
   * In der Implementierung wird ein Standard-Mapping
   * fuer den ixsil-NS angelegt. Außerdem kann das Mapping
   * ergaenzt werden.
   */
  private class IXSILPrefixResolver extends PrefixResolverDefault {

    /**
     * Maps prefix to namespace URI. It is consulted before the node-based lookup of the parent
     * class.
     */
    private HashMap<String, String> additionalNSPrefixesMap = new HashMap<String, String>();

    /**
     * Legt einen IXSIL-Prefix-Resolver an.
     * Wertet die Eintraege in additionalNSPrefixes
     * aus um zusaetzliche Mappings an die Default-Mappings der
     * Elternklasse anzuhaengen.
     *
     * @param node node that should be used for the prefix resolution using the PrefixResolverDefault.
     * @param additionalNSPrefixes weitere Namespaces als durch Leerzeichen getrennte
     *  Paare aus Prefix und Namespace.
     */
    public IXSILPrefixResolver(Node node, String additionalNSPrefixes) {
      // The prefix is the part after '#': "iaik-java-extension", which is exactly the prefix
      // inserted by setupContext.
      super(node);
      // Mapping fuer den ixsil-NS anlegen
      additionalNSPrefixesMap.put(
          "http://www.iaik.at/#iaik-java-extension".substring(
              "http://www.iaik.at/#iaik-java-extension".indexOf('#') + 1),
          "http://www.iaik.at/#iaik-java-extension");
      if (additionalNSPrefixes != null) {
        StringTokenizer st = new StringTokenizer(additionalNSPrefixes, " ");
        while (st.hasMoreTokens()) {
          String prefix = st.nextToken();
          // This branch is reached when the token count is odd, leaving a prefix without a
          // namespace.
          if (!st.hasMoreTokens()) {
            Utils.checkArgForCondition("additionalNSPrefixes", true);
          }
          String ns = st.nextToken();
          additionalNSPrefixesMap.put(prefix, ns);
        } // while
      } // if
    } // IXSILPrefixResolver()

    /**
     * Ermittelt uber das Prefix-Mapping den NS zum uebergebenen Prefix.
     *
     * @param prefix new prefix string
     */
    @Override
    public String getNamespaceForPrefix(String prefix) {
      // Entries in the map take precedence over namespace declarations found on the node.
      String ns = additionalNSPrefixesMap.get(prefix);
      if (ns == null) {
        ns = super.getNamespaceForPrefix(prefix);
      }
      return ns;
    }
  }
}

package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.XMLDecodingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * <p>Titel: Kryptographische Funktionen in Java</p>
 * <p>Beschreibung: Utility-Funktionen fuer Smart-Cards</p>
 */
public class Util_v5 {

  public static final String VERSION = "$Id: //ExampleOrg/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/Util_v5.java#1 $";

  private Util_v5() {} // no instance


  /**
   * In diesem Dokument werden etwaige Default-Namensraum-Deklarationen entfernt.
   *
   * @param doc : Das Xml-Dokument
   * @return ns : Der URI des ehemaligen Default Namespaces
   */
  protected static String docRemoveDefaultNs(Document doc) {
    // This is null when the root element has no namespace, and in that case nothing is changed.
    String ns = doc.getDocumentElement().getNamespaceURI();
    // The document is only changed when the root's namespace is the default one rather than one
    // bound to a prefix.
    if ((ns != null) && doc.isDefaultNamespace(ns)) {
      removeDefaultNs(doc, doc, ns);
      // normalizeDocument runs once after all renames, instead of after each single node.
      doc.normalizeDocument();
    }
    // The URI is returned even when no removal happened, for example for a prefixed root. It is
    // null for a root without a namespace.
    return ns;
  }

  /**
   * Rekursives Ersetzen des Default-NS.
   *
   * @param doc : Das Dokument
   * @param node : Der Knoten in dem gearbeitet werden soll.
   * @param ns : Der zu entfernende Default Namespace.
   * @return ns : Der wieder zurückgelieferte URI des Default Namespaces
   */
  protected static String removeDefaultNs(Document doc, Node node, String ns) {
    // Only direct children are visited here. Element children are handled recursively, so the
    // whole subtree below node is covered.
    Node child = node.getFirstChild();
    while (child != null) {
      if ((child.getNodeType() == Node.ELEMENT_NODE) ||
          (child.getNodeType() == Node.ATTRIBUTE_NODE)) {
        if (child.isDefaultNamespace(ns)) {
          // Passing a null namespace URI leaves the element without a namespace and keeps its
          // local name.
          doc.renameNode(child, null, child.getLocalName());
        }
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          removeDefaultNs(doc, child, ns);
        }
      }
      child = child.getNextSibling();
    }
    return ns;
  }

  /**
   * überprüft, ob der Inhalt und die bereits ermittelte Kodierung übereinstimmen
   *
   * @param doc      DOM
   * @param enc      die ermittelte Kodierung
   * @param toParse  das als String kodierte Dokument
   * @param docBuild Parser
   * @return richtiges Encoding im Fall des Falles
   * @throws XMLDecodingException im Fehlerfall
   */
  protected static String getXmlEncoding(Document doc, String enc, String toParse,
                                         DocumentBuilder docBuild)
      throws XMLDecodingException {
    // This is the encoding from the XML declaration, or null if the document declares none.
    String newEnc = doc.getXmlEncoding();

    // Without a parser, the declared encoding is returned unchecked and may be null.
    if (docBuild == null) {
      return newEnc;
    } else if (newEnc != null && !newEnc.equals("")) {
      // enc must not be null at this point. The comparison ignores case, so "utf-8" and "UTF-8"
      // count as equal and cause no reparse.
      if (!enc.equalsIgnoreCase(newEnc)) {
        // Die ermittelte und die im Dokument angegebene Kodierung stimmen nicht
        // ueberein: die angegebene wird uebernommen und durch Parsen geprueft.
        enc = newEnc;
        try {
          // The parse result is discarded, because the parse only checks that the bytes decode. An
          // unsupported encoding name raises an IOException here, which is also wrapped.
          docBuild.parse(new ByteArrayInputStream(toParse.getBytes(enc)));
        } catch (SAXException e) {
          throw new XMLDecodingException("parsing document failed", e);
        } catch (IOException e) {
          throw new XMLDecodingException("parsing document failed", e);
        }
      }
    }
    // Without a declaration, or when the declaration matches, the passed-in enc is returned
    // unchanged.
    return enc;
  }
}

package de.norrivia.client.shared;

import java.io.OutputStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * <p>Titel: DOM-Hilfsfunktionen</p>
 */
public class DOMUtilsImpl {

  private DOMUtilsImpl() {} // no instance

  /**
   * Schreibt ein Dokument in einen Strom.
   *
   * @param doc Das Xml-Dokument
   * @param out Ziel der Ausgabe
   * @throws TransformerException falls das Dokument nicht geschrieben werden kann
   */
  public static void serializeDocument(Document doc, OutputStream out) throws TransformerException {
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
  }
}

package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.XMLDecodingException;

import iaik.security.rsa.RSAPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Titel: Kryptographische Funktionen in Java</p>
 * <p>Beschreibung: Utility-Funktionen fuer die Datentraeger und die XML-Signatur</p>
 */
public class Util {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  /**
   * A name test with a prefix, e.g. "n:Nutzdaten"; an axis ("ancestor-or-self::") is no prefix.
   */
  private static final Pattern XPATH_PREFIX = Pattern.compile("(?<![\\w.:-])([A-Za-z_][\\w.-]*):(?!:)");

  /**
   * The software key IXSIL signs with; made once, the device re-signs the digest.
   */
  private static RSAPrivateKey rsaKey = null;

  private Util() {} // no instance

  /**
   * Hexadezimale Darstellung fuer die Protokollierung.
   *
   * @param data Daten
   * @return die Bytes als Hex-Ziffern, je Byte durch ein Leerzeichen getrennt
   */
  public static String toString(byte[] data) {
    if (data == null) {
      return "null";
    }
    StringBuilder result = new StringBuilder(data.length * 3);
    for (int i = 0; i < data.length; i++) {
      if (i > 0) {
        result.append(' ');
      }
      result.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
    }
    return result.toString();
  }

  /**
   * Fuellt die Daten mit Nullbytes bis zur naechsten Blockgrenze auf.
   *
   * @param data Daten
   * @param blockSize Blockgroesse
   * @return die Daten, deren Laenge ein Vielfaches der Blockgroesse ist
   */
  public static byte[] doZeroPadding(byte[] data, int blockSize) {
    int paddedLength = ((data.length + blockSize - 1) / blockSize) * blockSize;
    byte[] padded = new byte[paddedLength];
    System.arraycopy(data, 0, padded, 0, data.length);
    return padded;
  }

  /**
   * Verteilt die 56 Schluesselbits auf 8 Bytes zu je 7 Bits und setzt das
   * niederwertigste Bit jedes Bytes auf ungerade Paritaet (DES).
   *
   * @param rawKey 7 Bytes Schluesselmaterial
   * @return 8 Bytes DES-Schluessel
   */
  public static byte[] addParity(byte[] rawKey) {
    byte[] key = new byte[8];
    for (int i = 0; i < 8; i++) {
      int bits = 0;
      for (int j = 0; j < 7; j++) {
        int bit = i * 7 + j;
        bits = (bits << 1) | ((rawKey[bit / 8] >> (7 - bit % 8)) & 1);
      }
      int value = bits << 1;
      if (Integer.bitCount(value) % 2 == 0) {
        value |= 1;
      }
      key[i] = (byte) value;
    }
    return key;
  }

  /**
   * @return ein Namensraum-faehiger Parser
   * @throws XMLDecodingException falls kein Parser erzeugt werden kann
   */
  public static DocumentBuilder getDocumentBuilder() throws XMLDecodingException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    try {
      return factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new XMLDecodingException("creating document builder failed", e);
    }
  }

  /**
   * @param xml Dokument
   * @return die in der XML-Deklaration angegebene Kodierung oder null
   */
  public static String getXmlEncoding(byte[] xml) {
    XMLStreamReader reader = null;
    try {
      reader = XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(xml));
      return reader.getCharacterEncodingScheme();
    } catch (XMLStreamException e) {
      return null;
    } finally {
      close(reader);
    }
  }

  /**
   * @param xml Dokument
   * @return der URI des Default-Namensraums des Wurzelelements oder null
   */
  public static String getDefaultNsUri(byte[] xml) {
    XMLStreamReader reader = null;
    try {
      reader = XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(xml));
      while (reader.hasNext() && reader.next() != XMLStreamReader.START_ELEMENT) {
        // skip the prolog
      }
      if (!reader.isStartElement()) {
        return null;
      }
      for (int i = 0; i < reader.getNamespaceCount(); i++) {
        String prefix = reader.getNamespacePrefix(i);
        String uri = reader.getNamespaceURI(i);
        if ((prefix == null || prefix.length() == 0) && uri != null && uri.length() != 0) {
          return uri;
        }
      }
      return null;
    } catch (XMLStreamException e) {
      return null;
    } finally {
      close(reader);
    }
  }

  private static void close(XMLStreamReader reader) {
    if (reader != null) {
      try {
        reader.close();
      } catch (XMLStreamException ignore) {}
    }
  }

  /**
   * @param xPath XPath-Ausdruck
   * @return der Prefix, den der Ausdruck verwendet, oder null, wenn er keinen verwendet
   */
  public static String getDefaultNs(String xPath) {
    Matcher matcher = XPATH_PREFIX.matcher(xPath);
    return matcher.find() ? matcher.group(1) : null;
  }

  /**
   * Liefert den absoluten XPath zum ersten Element mit dem gegebenen Namen.
   *
   * @param doc Das Xml-Dokument
   * @param element lokaler Name des Elements
   * @param prefix Prefix fuer Elemente im Namensraum des Wurzelelements, oder null
   * @return z.B. /Norrivia[1]/DatenTeil[1]/Nutzdatenblock[1]/NutzdatenHeader[1]/Sig[1]
   * @throws XMLDecodingException falls das Dokument kein solches Element enthaelt
   */
  public static String getSigPath(Document doc, String element, String prefix) throws XMLDecodingException {
    NodeList nodes = doc.getElementsByTagNameNS("*", element);
    if (nodes.getLength() == 0) {
      throw new XMLDecodingException("element " + element + " not found");
    }
    String rootNamespace = doc.getDocumentElement().getNamespaceURI();
    StringBuilder path = new StringBuilder();
    for (Node node = nodes.item(0); node instanceof Element; node = node.getParentNode()) {
      int index = 1;
      for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
        if (sibling.getNodeType() == Node.ELEMENT_NODE && sibling.getNodeName().equals(node.getNodeName())) {
          index++;
        }
      }
      String name = node.getNodeName();
      if (prefix != null && node.getPrefix() == null && rootNamespace != null
          && rootNamespace.equals(node.getNamespaceURI())) {
        name = prefix + ":" + name;
      }
      path.insert(0, "/" + name + "[" + index + "]");
    }
    return path.toString();
  }

  /**
   * Liefert den Software-Schluessel, mit dem IXSIL die Signatur zunaechst
   * erzeugt; der Datentraeger signiert den Hashwert danach neu.
   *
   * @return RSA-Schluessel
   * @throws CryptoProviderException falls kein Schluessel erzeugt werden kann
   */
  public static synchronized RSAPrivateKey getRsaKey() throws CryptoProviderException {
    if (rsaKey == null) {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(Constants.RSA_KEY_SIZE);
        rsaKey = new RSAPrivateKey(generator.generateKeyPair());
      } catch (GeneralSecurityException e) {
        throw new CryptoProviderException("generating RSA key failed", e);
      }
    }
    return rsaKey;
  }

  /**
   * Setzt den Default-Namensraum wieder in das Wurzelelement ein; eine dort
   * vorhandene Default-Namensraum-Deklaration wird ersetzt.
   *
   * @param xml serialisiertes Dokument
   * @param uri URI des Default-Namensraums
   * @return das Dokument mit xmlns="uri" am Wurzelelement
   */
  public static byte[] insertDefaultNs(byte[] xml, String uri) {
    try {
      // ISO-8859-1 keeps every byte, and the markup searched for is ASCII
      String text = new String(xml, "ISO-8859-1");
      int start = 0;
      // skip declaration, processing instructions, comments and doctype
      while ((start = text.indexOf('<', start)) != -1
             && (text.startsWith("<?", start) || text.startsWith("<!", start))) {
        start = text.startsWith("<!--", start) ? text.indexOf("-->", start) : text.indexOf('>', start);
      }
      if (start == -1) {
        return xml;
      }
      int end = text.indexOf('>', start);
      Matcher declaration = Pattern.compile("\\sxmlns\\s*=\\s*(\"[^\"]*\"|'[^']*')").matcher(text).region(start, end);
      String attribute = " xmlns=\"" + uri + "\"";
      if (declaration.find()) {
        text = text.substring(0, declaration.start()) + attribute + text.substring(declaration.end());
      } else {
        Matcher name = Pattern.compile("<[^\\s/>]+").matcher(text);
        name.find(start);
        text = text.substring(0, name.end()) + attribute + text.substring(name.end());
      }
      return text.getBytes("ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      return xml;
    }
  }
}

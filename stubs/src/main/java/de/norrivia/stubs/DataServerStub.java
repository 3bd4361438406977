/*
 * Stand-in for the Norrivia data server (its servlets are not rebuilt): a plain HTTP server on
 * 127.0.0.1 that answers each POST with a small Norrivia-style XML answer made from the request:
 * the TransferHeader's Verfahren, DatenArt and Vorgang come back, and the Zusatz names the request
 * URI the document was posted to, so a caller can see which URL answered. Used as an HTTP proxy, it
 * receives the absolute URI (which the answer repeats) and names the Proxy-Authorization header.
 * It reads the posted document in ISO-8859-1, the encoding RequestHandler sends in.
 * Start: java -cp <classes> de.norrivia.stubs.DataServerStub <port>
 */
package de.norrivia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DataServerStub {

    private static final String ENCODING = "ISO-8859-1";

    /** Starts the stand-in on 127.0.0.1 and the given port (0 = a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", DataServerStub::answer);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("DataServerStub: http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String antwort;
        try {
            byte[] anfrage = exchange.getRequestBody().readAllBytes();
            if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
                antwort = "POST only";
            } else {
                antwort = antwort(anfrage, exchange.getRequestURI().toString(),
                                  exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
            }
        } catch (Exception e) {
            status = 400;
            antwort = "Dokument nicht lesbar: " + e;
        }
        byte[] bytes = antwort.getBytes(ENCODING);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=" + ENCODING);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String antwort(byte[] anfrage, String uri, String proxyAuthorization) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document dom = factory.newDocumentBuilder().parse(new InputSource(new StringReader(new String(anfrage, ENCODING))));
        Element transferHeader = (Element) dom.getElementsByTagNameNS("*", "TransferHeader").item(0);
        String namespace = dom.getDocumentElement().getNamespaceURI();
        String verfahren = text(transferHeader, "Verfahren");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + ENCODING + "\"?>");
        xml.append("<Norrivia xmlns=\"").append(escape(namespace == null ? "" : namespace)).append("\">");
        xml.append("<TransferHeader version=\"").append(escape(transferHeader == null ? "" : transferHeader.getAttribute("version"))).append("\">");
        xml.append("<Verfahren>").append(escape(verfahren)).append("</Verfahren>");
        xml.append("<DatenArt>").append(escape(text(transferHeader, "DatenArt"))).append("</DatenArt>");
        xml.append("<Vorgang>").append(escape(text(transferHeader, "Vorgang"))).append("</Vorgang>");
        xml.append("<Testmerker>0</Testmerker><HerstellerID></HerstellerID><DatenLieferant></DatenLieferant>");
        xml.append("<Rc><Rueckgabe><Code>0</Code><Text>Verfahren ").append(escape(verfahren))
           .append(" angenommen</Text></Rueckgabe><Stack><Code>0</Code><Text></Text></Stack></Rc>");
        xml.append("<VersionClient></VersionClient><Zusatz><Info>Pfad: ").append(escape(uri)).append("</Info>");
        if (proxyAuthorization != null) {
            xml.append("<Info>Proxy-Authorization: ").append(escape(proxyAuthorization)).append("</Info>");
        }
        xml.append("</Zusatz></TransferHeader><DatenTeil></DatenTeil></Norrivia>");
        return xml.toString();
    }

    private static String text(Element parent, String name) {
        NodeList list = parent == null ? null : parent.getElementsByTagNameNS("*", name);
        return list == null || list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

package de.norrivia.clientlib.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.norrivia.client.NorriviaCOALA;
import de.norrivia.stubs.DataServerStub;
import de.norrivia.util.xml.Norrivia_NHeader;
import de.norrivia.util.xml.Norrivia_THeader;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: sending a document to the data server (the stand-in DataServerStub). */
class RequestHandlerTest {

	@TempDir
	Path home;

	private String userHome;
	private HttpServer server;
	private String basis;

	@BeforeEach
	void start() throws Exception {
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		server = DataServerStub.start(0);
		basis = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		server.stop(0);
		System.setProperty("user.home", userHome);
	}

	@Test
	void eachVerfahrenIsPostedToItsServlet() throws Exception {
		config(basis + "/coala");
		String[][] faelle = {
			{"NorriviaAnmeldung", "/coala/NorriviaAnmeldung"},
			{"NorriviaLohn", "/coala/NorriviaLohn"},
			{"NorriviaExtern", "/coala/NorriviaExtern"},
			{"NorriviaKontoabfrage", "/coala/NorriviaKontoabfrage"},
			{"NorriviaAuskunft", "/coala"}};
		for (String[] fall : faelle) {
			String antwort = (String) RequestHandler.executeOperation(dokument(fall[0]));
			assertTrue(antwort.contains("<Verfahren>" + fall[0] + "</Verfahren>"), antwort);
			assertTrue(antwort.contains("<Info>Pfad: " + fall[1] + "</Info>"), antwort);
		}
	}

	@Test
	void everyUrlIsTriedFromARandomStart() throws Exception {
		// two dead URLs before and after the live one: whatever the start, the live one answers
		config(dead() + "/tot;" + basis + "/lebt;" + dead() + "/tot");
		for (int i = 0; i < 20; i++) {
			assertTrue(send().contains("<Info>Pfad: /lebt/NorriviaLohn</Info>"));
		}
		// two live URLs: the random start lets both answer
		config(basis + "/a;" + basis + "/b");
		Set<String> pfade = new HashSet<>();
		for (int i = 0; i < 40; i++) {
			String antwort = send();
			pfade.add(antwort.substring(antwort.indexOf("<Info>Pfad: ")));
		}
		assertEquals(2, pfade.size(), pfade.toString());
	}

	@Test
	void noReachableUrlGivesFehlerBeimDatentransfer() throws Exception {
		config(dead() + ";" + dead());
		RuntimeException e = assertThrows(RuntimeException.class, this::send);
		assertTrue(e.getMessage().startsWith("Fehler beim Datentransfer: Servlet not reachable: "), e.getMessage());
		// a server that takes the request and never answers: the ReadTimeout ends the wait
		try (ServerSocket still = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread annehmen = new Thread(() -> {
				List<Socket> offen = new ArrayList<>();
				try {
					while (true) offen.add(still.accept());
				} catch (Exception ende) {
				}
			});
			annehmen.setDaemon(true);
			annehmen.start();
			Files.writeString(home.resolve("coala.config"), "[Verbindung]\nURL=http://127.0.0.1:" + still.getLocalPort() + "\nReadTimeout=500\n");
			e = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(RuntimeException.class, this::send));
			assertTrue(e.getMessage().startsWith("Fehler beim Datentransfer: Servlet not reachable: ")
					&& e.getMessage().endsWith("java.net.SocketTimeoutException: Read timed out"), e.getMessage());
		}
		// no coala.config at all: no URL to try
		Files.delete(home.resolve("coala.config"));
		e = assertThrows(RuntimeException.class, this::send);
		assertTrue(e.getMessage().startsWith("Fehler beim Datentransfer: "), e.getMessage());
	}

	@Test
	void proxySettingsSendTheRequestThroughTheProxy() throws Exception {
		// the server name resolves nowhere; only the proxy (this stand-in instance) sees it
		config("http://norrivia.invalid/coala");
		String port = String.valueOf(server.getAddress().getPort());
		try {
			String antwort = (String) RequestHandler.executeOperation(dokument("NorriviaLohn"), "127.0.0.1", port);
			assertTrue(antwort.contains("<Info>Pfad: http://norrivia.invalid/coala/NorriviaLohn</Info>"), antwort);
			assertFalse(antwort.contains("Proxy-Authorization"), antwort);

			antwort = (String) RequestHandler.executeOperation(dokument("NorriviaLohn"), "127.0.0.1", port, "anwender", "geheim");
			assertTrue(antwort.contains("<Info>Pfad: http://norrivia.invalid/coala/NorriviaLohn</Info>"), antwort);
			assertTrue(antwort.contains("<Info>Proxy-Authorization: Basic YW53ZW5kZXI6Z2VoZWlt</Info>"), antwort);
		} finally {
			// RequestHandler leaves the proxy set for the whole JVM
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	private String send() {
		return (String) RequestHandler.executeOperation(dokument("NorriviaLohn"));
	}

	/** A document as a caller builds it (without XML declaration, with an umlaut), with the given Verfahren. */
	private static String dokument(String verfahren) {
		Norrivia_THeader th = new Norrivia_THeader();
		th.setVerfahren(verfahren);
		th.setDatenart("Test");
		th.setVorgang("send");
		return new NorriviaCOALA().makeNorriviaXML(th, new Norrivia_NHeader(), "<Nutzdaten><Wert>\u00e4 1</Wert></Nutzdaten>");
	}

	private void config(String urls) throws Exception {
		Files.writeString(home.resolve("coala.config"),
				"[Verbindung]\nURL=" + urls + "\nConnectTimeout=5000\nReadTimeout=60000\n", StandardCharsets.ISO_8859_1);
	}

	/** A URL on 127.0.0.1 where nothing listens. */
	private static String dead() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}
}

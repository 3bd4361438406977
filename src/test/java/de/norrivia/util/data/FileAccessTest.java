/*
 * Exercises the static FileAccess helpers on files in a temporary folder. One test sets and reads
 * INI values and checks the file's final lines. The other writes a file, reads it back two ways
 * and copies it into a folder that does not exist yet.
 */
package de.norrivia.util.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileAccessTest {

	@Test
	void iniValuesAreSetAndRead(@TempDir Path dir) throws Exception {
		String ini = dir.resolve("coala.config").toString();
		// With no file present, reading gives the default while setting throws
		// FileNotFoundException, so setIniValue never creates the file.
		assertEquals("30000", FileAccess.getIniValue("Verbindung", "ConnectTimeout", "30000", ini));
		assertThrows(FileNotFoundException.class, () -> FileAccess.setIniValue("Verbindung", "Url", "x", ini));

		// An empty file is enough for setIniValue to add sections and keys.
		FileAccess.writeStringToFile(ini, "");
		assertEquals("30000", FileAccess.getIniValue("Verbindung", "ConnectTimeout", "30000", ini));
		FileAccess.setIniValue("Verbindung", "ConnectTimeout", "20000", ini);
		FileAccess.setIniValue("Info", "Status", "0", ini);
		FileAccess.setIniValue("Verbindung", "Url", "http://127.0.0.1:8080/a", ini);
		// Setting a key that exists replaces its line instead of adding a second Status line.
		FileAccess.setIniValue("Info", "Status", "01008000", ini);
		// Section and key match ignoring case, so this rewrites the Url line of [Verbindung].
		FileAccess.setIniValue("verbindung", "URL", "http://127.0.0.1:8080/b", ini);

		assertEquals("http://127.0.0.1:8080/b", FileAccess.getIniValue("Verbindung", "url", "", ini));
		assertEquals("20000", FileAccess.getIniValue("VERBINDUNG", "ConnectTimeout", "30000", ini));
		assertEquals("-", FileAccess.getIniValue("Info", "Fehlt", "-", ini));
		// URL comes before ConnectTimeout although it was added later, so a new key is inserted
		// right after its section header. The rewritten line takes this call's spelling "URL",
		// while the header keeps "[Verbindung]".
		assertEquals(List.of("[Verbindung]", "URL=http://127.0.0.1:8080/b", "ConnectTimeout=20000", "[Info]", "Status=01008000"),
				FileAccess.readFileToVector(ini));

		// A key line before any section header makes both getIniValue and setIniValue throw.
		FileAccess.writeStringToFile(ini, "Url=x" + FileAccess.m_LINESEP + "[Verbindung]");
		assertThrows(Exception.class, () -> FileAccess.getIniValue("Verbindung", "Url", "", ini));
		assertThrows(Exception.class, () -> FileAccess.setIniValue("Verbindung", "Url", "y", ini));
	}

	@Test
	void filesAreWrittenReadAndCopied(@TempDir Path dir) throws Exception {
		String src = dir.resolve("quelle.txt").toString();
		String text = "Zeile 1" + FileAccess.m_LINESEP + "Zeile 2";
		FileAccess.writeStringToFile(src, text);
		assertEquals(text, FileAccess.readFileToString(src));
		// readFileToString2 joins the lines with no separator between them.
		assertEquals("Zeile 1Zeile 2", FileAccess.readFileToString2(src));

		String destDir = dir.resolve("neu").resolve("ziel").toString();
		// The folder "neu/ziel" is missing here, and copyFile must create it.
		FileAccess.copyFile(src, destDir, "kopie.txt");
		assertEquals(text, FileAccess.readFileToString(destDir + FileAccess.m_FILESEP + "kopie.txt"));
		assertThrows(IOException.class, () -> FileAccess.copyFile(dir.resolve("fehlt").toString(), destDir, "x.txt"));
	}
}

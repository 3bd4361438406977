/*
 * Checks that CoalaLogger output goes to a stream handed over in a PropertyChangeEvent, and only
 * while the static NorriviaCOALA.m_DEBUG_ON is true. Records must not reach the root logger's
 * handlers. A reset event ends the redirection.
 */
package de.norrivia.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norrivia.client.NorriviaCOALA;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;

class CoalaLogManagerTest {

	private static final String SOURCE = NorriviaCOALA.class.getName();

	@Test
	void classLoggersPrintOnlyInDebugModeIntoTheRedirectedStream() throws Exception {
		CoalaLogManager manager = CoalaLogManager.getLogManager();
		CoalaLogger other = (CoalaLogger) manager.getClassLogger(CoalaLogger.class.getName(), "de.norrivia.Other");
		CoalaLogger classLogger = (CoalaLogger) manager.getClassLogger(CoalaLogger.class.getName(), getClass().getName());
		// The clone carries a function name, so its lines read "<class> testFunc: <message>". The
		// redirect is sent only to classLogger, yet the clone and the other logger are expected to
		// write to out too.
		CoalaLogger logger = (CoalaLogger) classLogger.clone();
		logger.setFunctionToBeLogged("testFunc");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream parentOut = new ByteArrayOutputStream();
		StreamHandler parentHandler = new StreamHandler(parentOut, new SimpleFormatter());
		// This root handler would catch any record passed up to parent handlers. The test expects
		// it to stay empty.
		Logger.getLogger("").addHandler(parentHandler);
		// m_DEBUG_ON is shared static state, so it is saved here and restored in finally.
		boolean debug = NorriviaCOALA.m_DEBUG_ON;
		classLogger.propertyChange(new PropertyChangeEvent(SOURCE, SysConsoleHandler.OUTPUTSTREAM_PROPERTY, null, out));
		try {
			NorriviaCOALA.m_DEBUG_ON = false;
			logger.severe("ohne Debug");
			// Without debug, even a severe record prints nothing.
			assertEquals("", out.toString("ISO-8859-1"));

			NorriviaCOALA.m_DEBUG_ON = true;
			// With debug on, a finest record is printed, so the level does not filter it out.
			logger.finest("mit Debug");
			other.warning("anderer Logger");
			String text = out.toString("ISO-8859-1");
			assertTrue(text.contains(getClass().getName() + " testFunc: mit Debug"), text);
			assertTrue(text.contains("de.norrivia.Other"), text);
			parentHandler.flush();
			assertEquals("", parentOut.toString("ISO-8859-1"));

			classLogger.propertyChange(new PropertyChangeEvent(SOURCE, SysConsoleHandler.RESET_OUTPUTSTREAM_PROPERTY, null, null));
			// Only the size is compared: after the reset nothing more may reach out.
			int redirected = out.size();
			logger.severe("wieder auf der Konsole");
			assertEquals(redirected, out.size());
		} finally {
			NorriviaCOALA.m_DEBUG_ON = debug;
			Logger.getLogger("").removeHandler(parentHandler);
		}
	}
}

package de.norrivia.util.logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * CoalaLogManager hands out the loggers of COALA. There is one CoalaLogManager per JVM.
 * It builds the one base CoalaLogger with a SysConsoleHandler; every class gets a clone of
 * it that logs under the class name of its owner.
 */
public class CoalaLogManager {

	/** the one instance of this JVM */
	private static CoalaLogManager logManager = null;

	/** the base logger, built on the first call of getClassLogger */
	private CoalaLogger baseLogger = null;

	private CoalaLogManager() {
	}

	/**
	 * @return the CoalaLogManager of this JVM
	 */
	public static synchronized CoalaLogManager getLogManager() {
		if (logManager == null) {
			logManager = new CoalaLogManager();
		}
		return logManager;
	}

	/**
	 * Returns a new class logger for the owner class, derived from the base logger.
	 * Methods of the owner clone it and set their function name on the clone.
	 *
	 * @param loggerClass name of the logger class (CoalaLogger), names the base logger
	 * @param ownerClass  name of the class that logs
	 * @return the class logger, a CoalaLogger
	 */
	public synchronized Logger getClassLogger(String loggerClass, String ownerClass) {
		if (baseLogger == null) {
			baseLogger = new CoalaLogger(loggerClass, null);
			// clone() copies the parent, and Logger.setParent refuses null
			baseLogger.setParent(LogManager.getLogManager().getLogger(""));
			// only the SysConsoleHandler prints, not the handlers of the parent
			baseLogger.setUseParentHandlers(false);
			// every level passes; SysConsoleHandler prints only while NorriviaCOALA.m_DEBUG_ON
			baseLogger.setLevel(Level.ALL);
			SysConsoleHandler handler = new SysConsoleHandler();
			handler.setLevel(Level.ALL);
			baseLogger.addHandler(handler);
		}
		baseLogger.setCloneName(ownerClass);
		CoalaLogger classLogger = baseLogger.cloneInternal();
		classLogger.setClassToBeLogged(ownerClass);
		return classLogger;
	}
}

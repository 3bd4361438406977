package de.norrivia.client.shared.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Titel: Protokollierung der Klassen des kryptographischen Datentraegers</p>
 * <p>Beschreibung: Gibt die Meldungen an einen java.util.logging.Logger weiter.
 * debug entspricht FINE, trace FINEST, error SEVERE.</p>
 */
public class ClientLog {

  private final Logger logger;

  /**
   * Konstruktor, wird von ClientLogFactory aufgerufen.
   *
   * @param logger Logger, an den die Meldungen gehen
   */
  ClientLog(Logger logger) {
    this.logger = logger;
  }

  public void trace(String message) {
    logger.finest(message);
  }

  public void debug(String message) {
    logger.fine(message);
  }

  public void info(String message) {
    logger.info(message);
  }

  public void error(String message) {
    logger.severe(message);
  }

  public void error(String message, Throwable throwable) {
    logger.log(Level.SEVERE, message, throwable);
  }
}

package de.norrivia.client.shared.log;

import java.util.logging.Logger;

/**
 * <p>Titel: Erzeugt die ClientLog-Objekte</p>
 * <p>Beschreibung: Jede Klasse protokolliert unter ihrem Klassennamen.</p>
 */
public class ClientLogFactory {

  private ClientLogFactory() {} // no instance

  /**
   * Liefert das Protokoll fuer eine Klasse.
   *
   * @param loggingClass Klasse, unter deren Namen protokolliert wird
   * @return ClientLog der Klasse
   */
  public static ClientLog getLog(Class loggingClass) {
    return new ClientLog(Logger.getLogger(loggingClass.getName()));
  }
}

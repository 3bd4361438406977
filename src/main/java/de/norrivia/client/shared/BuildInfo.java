package de.norrivia.client.shared;

/**
 * <p>Titel: Versionsangaben des kryptographischen Datentraegers</p>
 */
public class BuildInfo {

  /**
   * The release named by every file of this package. Callers parse it as a float; below 17 they
   * select the XPath-axis targets for ofdXmlSign.
   */
  private static final String VERSION_NUMBER = "11.0";

  private BuildInfo() {} // no instance

  /**
   * @return die Versionsnummer, z.B. "11.0"
   */
  public static String getVersion() {
    return VERSION_NUMBER;
  }

  /**
   * @return Versionsnummer und Release-Kennung fuer die Protokollierung
   */
  public static String getFullVersionInformation() {
    return VERSION_NUMBER + " (" + SecurityDevice.debugFlag + ")";
  }
}

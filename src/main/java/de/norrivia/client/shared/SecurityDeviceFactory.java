/*
 * Maps a token type code, plus a subtype code for ELSTERHARDTOKEN, to a new SecurityDevice
 * instance. The two entry points differ only in the boolean passed to three of the constructors.
 * Unknown types or subtypes, and EXTERNMOBILTOKEN, raise NoSuchSecurityDeviceException instead of
 * returning null, so a returned device is never null.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.NoSuchSecurityDeviceException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

/**
 * <p>Titel: Klasse zum Oeffnen des kryptographischen Datentraegers</p>
 */
public class SecurityDeviceFactory {

  public final static String VERSION = "$Id: //ExampleOrg/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/SecurityDeviceFactory.java#1 $";

  /**
   * Token type codes accepted as the first argument of both factory methods; each value selects
   * one branch of their if-chain.
   */
  public final static int ELSTERSOFTTOKEN = 0;
  public final static int ELSTERHARDTOKEN = 1;
  public static final int EXTERNHARDTOKEN = 2;
  public static final int EXTERNMOBILTOKEN = 3;

  /**
   * Subtype codes read only when the type is ELSTERHARDTOKEN; ST_NOSUBTYPE matches no branch
   * there, so passing it with that type throws.
   */
  public final static int ST_NOSUBTYPE = 0;
  public final static int ST_ELSTERSTICK = 1;
  public final static int ST_ALADDINSTICK = 2;

  // subtype wird nur bei ELSTERHARDTOKEN ausgewertet
  public static SecurityDevice openSecurityDevice(int type, int subtype)
      throws SecurityDeviceException {
    // The only difference from createSecurityDevice is the false passed to the SoftToken,
    // NorriviaStick and AladdinStick constructors. ExternalToken is built the same way by both
    // methods.
    SecurityDevice sd = null;
    // The nested if has no braces, so the else branches bind to the inner subtype check; for
    // example type 1 with subtype 0 reaches the inner else and throws instead of falling into the
    // outer chain.
    if (type == ELSTERSOFTTOKEN)
      sd = new SoftToken(false);
    else if (type == ELSTERHARDTOKEN)
      if (subtype == ST_ELSTERSTICK)
        sd = new NorriviaStick(false);
      else if (subtype == ST_ALADDINSTICK)
        sd = new AladdinStick(false);
      else
        throw new NoSuchSecurityDeviceException("Invalid parameter.");
    else if (type == EXTERNHARDTOKEN)
      sd = new ExternalToken();
    else if (type == EXTERNMOBILTOKEN)
      throw new NoSuchSecurityDeviceException(
          "Mobile Signatur wird momentan nicht unterst\u00fctzt.");
    else
      throw new NoSuchSecurityDeviceException("Invalid parameter.");
    return sd;
  }

  /**
   * Same dispatch as openSecurityDevice but passes true to the three token constructors; for
   * example type 1 with subtype 2 yields new AladdinStick(true).
   */
  public static SecurityDevice createSecurityDevice(int type, int subtype)
      throws SecurityDeviceException {
    SecurityDevice sd = null;

    if (type == ELSTERSOFTTOKEN)
      sd = new SoftToken(true);
    else if (type == ELSTERHARDTOKEN)
      if (subtype == ST_ELSTERSTICK)
        sd = new NorriviaStick(true);
      else if (subtype == ST_ALADDINSTICK)
        sd = new AladdinStick(true);
      else
        throw new NoSuchSecurityDeviceException("Invalid parameter.");
    else if (type == EXTERNHARDTOKEN)
      sd = new ExternalToken();
    else if (type == EXTERNMOBILTOKEN)
      throw new NoSuchSecurityDeviceException(
          "Mobile Signatur wird momentan nicht unterst\u00fctzt.");
    else
      throw new NoSuchSecurityDeviceException("Invalid parameter");
    return sd;
  }
}

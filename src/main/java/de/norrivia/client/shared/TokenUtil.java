/*
 * Translates a TokenException from the PKCS#11 wrapper into the client's own
 * SecurityDeviceException subclasses, so callers can react to PIN, access and initialization
 * failures by type. A PKCS11Exception is classified by its numeric error code, and any other
 * TokenException becomes InvalidDeviceException. The given message is passed on, and the original
 * exception is kept as the cause.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InitializationErrorException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinInvalidException;
import de.norrivia.client.shared.exceptions.PinLenRangeException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.PinNotInitializedException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.TokenAccessException;
import de.norrivia.client.shared.exceptions.UserErrorException;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * <p>Titel: Kryptographische Funktionen in Java</p>
 * <p>Beschreibung: Utility-Funktionen fuer diverse Smart-Cards und Tokens</p>
 */
public class TokenUtil {
  public final static String VERSION = "$Id: //ExampleOrg/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/TokenUtil.java#1 $";

  /**
   * The protected constructor blocks instantiation from outside the package and subclasses; the
   * class's one method is static.
   */
  protected TokenUtil() {}

  /**
   * Erstellt eine neue Exception aus der TokenException und deren
   * Fehlercode (PKCS#11-Rueckgabewert).
   */
  protected static SecurityDeviceException newException(
      TokenException te, String localizedMsg) {
    SecurityDeviceException ex = null;
    // Only PKCS11Exception carries an error code; other TokenException subtypes skip the switch
    // entirely.
    if( te instanceof PKCS11Exception) {
      // The long error code is cast to int, keeping only its low 32 bits, so the case labels are
      // compared against that truncated value.
      switch( (int)((PKCS11Exception)te).getErrorCode()) {
        // These codes produce the same CryptoProviderException that the default branch gives any
        // unlisted code.
        case -2147483648:
        case 2:
        case 3:
        case 5:
        case 6:
        case 8:
        case 9:
        case 64:
        case 65:
        case 80:
        case 81:
        case 84:
        case 96:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 112:
        case 113:
        case 130:
        case 144:
        case 145:
        case 176:
        case 177:
        case 180:
        case 181:
        case 182:
        case 183:
        case 184:
        case 192:
        case 193:
        case 208:
        case 209:
        case 240:
        case 241:
        case 242:
        case 259:
        case 261:
        case 272:
        case 274:
        case 275:
        case 276:
        case 277:
        case 288:
        case 289:
        case 304:
        case 352:
        case 368:
        case 384:
        case 416:
        case 417:
          ex = new CryptoProviderException(localizedMsg, te);
          break;
        // For these three codes ex stays null and the method returns null, so callers must check
        // the result before throwing it.
        case 0:
        case 256:
        case 401:
          break; // damit wird weitergemacht, wie bisher
        // Codes 1, 7, 10, 16 to 19, 32, 33, 49 and 336, and further down 400, all map to
        // InitializationErrorException.
        case 1:
        case 7:
        case 10:
        case 16:
        case 17:
        case 18:
        case 19:
        case 32:
        case 33:
        case 49:
        case 336:
          ex = new InitializationErrorException(localizedMsg, te);
          break;
        case 48:
        case 50:
        case 179:
        case 224:
        case 225:
        case 226:
          ex = new TokenAccessException(localizedMsg, te);
          break;
        // Each code from 160 to 164 gets its own PIN exception type, so callers can tell 164
        // (PinLockedException) apart from 160 (PinIncorrectException).
        case 160:
          ex = new PinIncorrectException(localizedMsg, te);
          break;
        case 161:
          ex = new PinInvalidException(localizedMsg, te);
          break;
        case 162:
          ex = new PinLenRangeException(localizedMsg, te);
          break;
        case 163:
          ex = new PinErrorException(localizedMsg, te);
          break;
        case 164:
          ex = new PinLockedException(localizedMsg, te);
          break;
        // Codes 257 and 260 share UserErrorException, while 258, between them, becomes
        // PinNotInitializedException.
        case 257:
        case 260:
          ex = new UserErrorException(localizedMsg, te);
          break;
        case 258:
          ex = new PinNotInitializedException(localizedMsg, te);
          break;
        case 400:
          ex = new InitializationErrorException(localizedMsg, te);
          break;
        default:
          ex = new CryptoProviderException(localizedMsg, te);
          break;
      }
    } else {
      // Any TokenException that is not a PKCS11Exception, and so has no error code to inspect, is
      // reported as InvalidDeviceException.
      ex = new InvalidDeviceException(localizedMsg, te);
    }
    return ex;
  }

}

/*
 * Stand-in for the IAIK-JCE class iaik.utils.Util (no registry serves IAIK-JCE): the Base64
 * helpers, on java.util.Base64 (MIME decoding, so line breaks are accepted).
 */
package iaik.utils;

import java.util.Base64;

public class Util {

    public static byte[] Base64Encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] Base64Decode(byte[] data) throws Base64Exception {
        try {
            return Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new Base64Exception(e.getMessage());
        }
    }
}

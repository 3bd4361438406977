/*
 * Stand-in for the IXSIL class iaik.ixsil.util.Utils (no registry serves IXSIL): argument checks
 * and text replacement.
 */
package iaik.ixsil.util;

public class Utils {

    /** Throws an IllegalArgumentException when arg is null. */
    public static void checkArgForNull(Object arg, String argName) {
        if (arg == null) {
            throw new IllegalArgumentException(argName + " must not be null");
        }
    }

    /** Throws an IllegalArgumentException when the argument is invalid. */
    public static void checkArgForCondition(String argName, boolean invalid) {
        if (invalid) {
            throw new IllegalArgumentException("invalid argument " + argName);
        }
    }

    /** Replaces every occurrence of search in text. */
    public static String searchReplace(String text, String search, String replacement) {
        return text.replace(search, replacement);
    }
}

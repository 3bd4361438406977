/*
 * Stand-in for the IXSIL class iaik.ixsil.init.IXSILInit (no registry serves IXSIL): reads the
 * init properties, whose one key XPathUtilsImplementation names the XPathUtilsInterface
 * implementation that finds the signature position.
 */
package iaik.ixsil.init;

import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Properties;

public class IXSILInit {

    private static final String XPATH_UTILS_KEY = "XPathUtilsImplementation";

    private static boolean printDebugLog;

    private static URI initPropertiesURI;

    private static Class<? extends XPathUtilsInterface> xPathUtilsClass;

    public static void setPrintDebugLog(boolean print) {
        printDebugLog = print;
    }

    /**
     * Reads the init properties at uri; a relative URI is taken from the working directory.
     *
     * @throws InitException when they cannot be read or name no XPathUtilsInterface class
     */
    public static synchronized void init(URI uri) throws InitException {
        Properties properties = new Properties();
        try {
            java.net.URI location = new java.net.URI(uri.toString());
            if (!location.isAbsolute()) {
                location = Paths.get("").toAbsolutePath().toUri().resolve(location);
            }
            try (InputStream in = location.toURL().openStream()) {
                properties.load(in);
            }
        } catch (Exception e) {
            throw new InitException("cannot read the init properties " + uri + ": " + e, e);
        }
        String className = properties.getProperty(XPATH_UTILS_KEY);
        if (className == null) {
            throw new InitException(XPATH_UTILS_KEY + " missing in " + uri);
        }
        try {
            xPathUtilsClass = Class.forName(className.trim()).asSubclass(XPathUtilsInterface.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new InitException("no XPathUtilsInterface class: " + className, e);
        }
        initPropertiesURI = uri;
        if (printDebugLog) {
            System.err.println("IXSIL initialised with " + uri);
        }
    }

    public static URI getInitPropertiesURI() {
        return initPropertiesURI;
    }

    /** A new instance of the XPathUtilsInterface implementation named in the init properties. */
    public static XPathUtilsInterface createXPathUtils() throws InitException {
        if (xPathUtilsClass == null) {
            throw new InitException("IXSIL is not initialised");
        }
        try {
            return xPathUtilsClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new InitException("cannot create " + xPathUtilsClass.getName(), e);
        }
    }
}

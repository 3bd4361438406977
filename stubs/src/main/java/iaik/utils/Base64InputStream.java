/*
 * Stand-in for the IAIK-JCE class iaik.utils.Base64InputStream (no registry serves IAIK-JCE):
 * decodes the Base64 text read from the wrapped stream, line breaks accepted (java.util.Base64 MIME).
 */
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

public class Base64InputStream extends FilterInputStream {

    public Base64InputStream(InputStream in) {
        super(Base64.getMimeDecoder().wrap(in));
    }
}

/*
 * Stand-in for the IAIK-JCE class iaik.utils.Base64OutputStream (no registry serves IAIK-JCE):
 * collects the bytes written and writes their Base64 coding (java.util.Base64) to the wrapped
 * stream on flush or close.
 */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class Base64OutputStream extends FilterOutputStream {

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public Base64OutputStream(OutputStream out) {
        super(out);
    }

    public void write(int b) {
        pending.write(b);
    }

    public void write(byte[] b, int off, int len) {
        pending.write(b, off, len);
    }

    public void flush() throws IOException {
        if (pending.size() > 0) {
            out.write(Base64.getEncoder().encode(pending.toByteArray()));
            pending.reset();
        }
        out.flush();
    }
}

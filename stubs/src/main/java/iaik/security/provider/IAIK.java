/*
 * Stand-in for the IAIK-JCE provider iaik.security.provider.IAIK (no registry serves IAIK-JCE): a
 * Provider named "IAIK" that registers no services, so the JDK's providers keep doing the work.
 */
package iaik.security.provider;

import java.security.Provider;

public class IAIK extends Provider {

    public IAIK() {
        super("IAIK", "1.0", "Stand-in for the IAIK provider, registers no services");
    }
}

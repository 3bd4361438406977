/*
 * Stand-in for the IXSIL class iaik.ixsil.keyinfo.KeyManagerImpl (no registry serves IXSIL): the
 * key providers whose data SignerSignature.setKeyManager writes into dsig:KeyInfo.
 */
package iaik.ixsil.keyinfo;

import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class KeyManagerImpl {

    private final List<KeyProviderImplX509Data> keyProviders = new ArrayList<KeyProviderImplX509Data>();

    /** The KeyInfo is made in the signature's own document, so document is not kept. */
    public KeyManagerImpl(Document document) {}

    public void addKeyProvider(KeyProviderImplX509Data keyProvider) {
        keyProviders.add(keyProvider);
    }

    public List<KeyProviderImplX509Data> getKeyProviders() {
        return keyProviders;
    }
}

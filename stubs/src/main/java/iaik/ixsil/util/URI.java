/*
 * Stand-in for the IXSIL class iaik.ixsil.util.URI (no registry serves IXSIL): a URI text,
 * checked with java.net.URI.
 */
package iaik.ixsil.util;

import iaik.ixsil.exceptions.URIException;

import java.net.URISyntaxException;

public class URI {

    private final String uri;

    public URI(String uri) throws URIException {
        try {
            new java.net.URI(uri);
        } catch (URISyntaxException e) {
            throw new URIException("no URI: " + uri, e);
        }
        this.uri = uri;
    }

    public String toString() {
        return uri;
    }
}

/*
 * Stand-in for the IXSIL class iaik.ixsil.core.Position (no registry serves IXSIL): where a new
 * signature goes - the parent element (an XPath with its namespace declarations, pairs of prefix
 * and namespace URI separated by blanks) and the index among its child nodes.
 */
package iaik.ixsil.core;

public class Position {

    final String xPath;

    final String nsDeclarations;

    final int index;

    public Position(String xPath, String nsDeclarations, int index) {
        this.xPath = xPath;
        this.nsDeclarations = nsDeclarations;
        this.index = index;
    }
}

/*
 * Stand-in for the IXSIL class iaik.ixsil.util.DOMUtils (no registry serves IXSIL): a list of
 * nodes seen as a DOM NodeList.
 */
package iaik.ixsil.util;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMUtils {

    public static NodeList listToNodeList(final List<? extends Node> list) {
        return new NodeList() {
            public Node item(int index) {
                return index >= 0 && index < list.size() ? list.get(index) : null;
            }

            public int getLength() {
                return list.size();
            }
        };
    }
}

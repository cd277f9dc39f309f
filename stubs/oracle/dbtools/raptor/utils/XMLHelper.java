/* Stand-in for the host's DOM helpers: find a named element and read a child element's text
   (written from this project's callers). */
package oracle.dbtools.raptor.utils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLHelper {

    /** First element named name among node and its descendants (depth first), or null. */
    public static Node getChildNode(Node node, String name) {
        if (node == null) {
            return null;
        }
        if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
            return node;
        }
        NodeList kids = node.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node found = getChildNode(kids.item(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Text (CDATA included) of the first child element of node named name; "" when there is none. */
    public static String getNodeValue(Node node, String name) {
        NodeList kids = node.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node kid = kids.item(i);
            if (kid.getNodeType() == Node.ELEMENT_NODE && name.equals(kid.getNodeName())) {
                String text = kid.getTextContent();
                return text == null ? "" : text;
            }
        }
        return "";
    }
}

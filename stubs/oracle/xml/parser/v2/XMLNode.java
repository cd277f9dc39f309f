/* Stand-in for the XML parser library's DOM node: hands on to the JDK's DOM (written from this project's callers). */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * A node over a JDK DOM node. Elements and documents are handed out as XMLElement / XMLDocument
 * (one wrapper per node, so identity holds); other nodes (text, CDATA, attributes) are the JDK's own.
 */
public abstract class XMLNode implements Node {

    private static final String KEY = XMLNode.class.getName();

    final Node node;

    XMLNode(Node node) {
        this.node = node;
        node.setUserData(KEY, this, null);
    }

    /** The wrapper of a JDK node (elements and documents), or the node itself. */
    static Node wrap(Node n) {
        if (n == null || n instanceof XMLNode) {
            return n;
        }
        Object wrapper = n.getUserData(KEY);
        if (wrapper != null) {
            return (Node) wrapper;
        }
        if (n instanceof Element) {
            return new XMLElement((Element) n);
        }
        return n instanceof Document ? new XMLDocument((Document) n) : n;
    }

    static NodeList wrap(NodeList list) {
        return new NodeList() {
            public Node item(int index) {
                return wrap(list.item(index));
            }

            public int getLength() {
                return list.getLength();
            }
        };
    }

    static Node unwrap(Node n) {
        return n instanceof XMLNode ? ((XMLNode) n).node : n;
    }

    /** Writes the node as XML text (with a declaration for a document). */
    public void print(PrintWriter out) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
            t.transform(new DOMSource(node), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
        out.flush();
    }

    @Override
    public String toString() {
        return node.toString();
    }

    public String getNodeName() { return node.getNodeName(); }
    public String getNodeValue() { return node.getNodeValue(); }
    public void setNodeValue(String a) { node.setNodeValue(a); }
    public short getNodeType() { return node.getNodeType(); }
    public Node getParentNode() { return wrap(node.getParentNode()); }
    public NodeList getChildNodes() { return wrap(node.getChildNodes()); }
    public Node getFirstChild() { return wrap(node.getFirstChild()); }
    public Node getLastChild() { return wrap(node.getLastChild()); }
    public Node getPreviousSibling() { return wrap(node.getPreviousSibling()); }
    public Node getNextSibling() { return wrap(node.getNextSibling()); }
    public NamedNodeMap getAttributes() { return node.getAttributes(); }
    public Document getOwnerDocument() { return (Document) wrap(node.getOwnerDocument()); }
    public Node insertBefore(Node a, Node b) { return wrap(node.insertBefore(unwrap(a), unwrap(b))); }
    public Node replaceChild(Node a, Node b) { return wrap(node.replaceChild(unwrap(a), unwrap(b))); }
    public Node removeChild(Node a) { return wrap(node.removeChild(unwrap(a))); }
    public Node appendChild(Node a) { return wrap(node.appendChild(unwrap(a))); }
    public boolean hasChildNodes() { return node.hasChildNodes(); }
    public Node cloneNode(boolean a) { return wrap(node.cloneNode(a)); }
    public void normalize() { node.normalize(); }
    public boolean isSupported(String a, String b) { return node.isSupported(a, b); }
    public String getNamespaceURI() { return node.getNamespaceURI(); }
    public String getPrefix() { return node.getPrefix(); }
    public void setPrefix(String a) { node.setPrefix(a); }
    public String getLocalName() { return node.getLocalName(); }
    public boolean hasAttributes() { return node.hasAttributes(); }
    public String getBaseURI() { return node.getBaseURI(); }
    public short compareDocumentPosition(Node a) { return node.compareDocumentPosition(unwrap(a)); }
    public String getTextContent() { return node.getTextContent(); }
    public void setTextContent(String a) { node.setTextContent(a); }
    public boolean isSameNode(Node a) { return node.isSameNode(unwrap(a)); }
    public String lookupPrefix(String a) { return node.lookupPrefix(a); }
    public boolean isDefaultNamespace(String a) { return node.isDefaultNamespace(a); }
    public String lookupNamespaceURI(String a) { return node.lookupNamespaceURI(a); }
    public boolean isEqualNode(Node a) { return node.isEqualNode(unwrap(a)); }
    public Object getFeature(String a, String b) { return node.getFeature(a, b); }
    public Object setUserData(String a, Object b, UserDataHandler c) { return node.setUserData(a, b, c); }
    public Object getUserData(String a) { return node.getUserData(a); }
}

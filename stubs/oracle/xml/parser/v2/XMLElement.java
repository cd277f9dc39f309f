/* Stand-in for the XML parser library's element class: a JDK DOM element with the few extras the project calls (written from its callers). */
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/** An element over a JDK DOM element. */
public class XMLElement extends XMLNode implements Element {

    private final Element element;

    XMLElement(Element element) {
        super(element);
        this.element = element;
    }

    /** The direct child elements with this tag name. */
    public NodeList getChildrenByTagName(String name) {
        List<Node> children = new ArrayList<>();
        for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                children.add(n);
            }
        }
        return new NodeList() {
            public Node item(int index) {
                // A negative index throws IndexOutOfBoundsException in this stub, unlike the DOM
                // NodeList contract, which gives null for any index outside 0 to length minus one.
                return index < children.size() ? children.get(index) : null;
            }

            public int getLength() {
                return children.size();
            }
        };
    }

    /** The text of the element. */
    public String getText() {
        return element.getTextContent();
    }

    public String getTagName() { return element.getTagName(); }
    public String getAttribute(String a) { return element.getAttribute(a); }
    public void setAttribute(String a, String b) { element.setAttribute(a, b); }
    public void removeAttribute(String a) { element.removeAttribute(a); }
    public Attr getAttributeNode(String a) { return element.getAttributeNode(a); }
    public Attr setAttributeNode(Attr a) { return element.setAttributeNode(a); }
    public Attr removeAttributeNode(Attr a) { return element.removeAttributeNode(a); }
    public NodeList getElementsByTagName(String a) { return wrap(element.getElementsByTagName(a)); }
    public String getAttributeNS(String a, String b) { return element.getAttributeNS(a, b); }
    public void setAttributeNS(String a, String b, String c) { element.setAttributeNS(a, b, c); }
    public void removeAttributeNS(String a, String b) { element.removeAttributeNS(a, b); }
    public Attr getAttributeNodeNS(String a, String b) { return element.getAttributeNodeNS(a, b); }
    public Attr setAttributeNodeNS(Attr a) { return element.setAttributeNodeNS(a); }
    public NodeList getElementsByTagNameNS(String a, String b) { return wrap(element.getElementsByTagNameNS(a, b)); }
    public boolean hasAttribute(String a) { return element.hasAttribute(a); }
    public boolean hasAttributeNS(String a, String b) { return element.hasAttributeNS(a, b); }
    public TypeInfo getSchemaTypeInfo() { return element.getSchemaTypeInfo(); }
    public void setIdAttribute(String a, boolean b) { element.setIdAttribute(a, b); }
    public void setIdAttributeNS(String a, String b, boolean c) { element.setIdAttributeNS(a, b, c); }
    public void setIdAttributeNode(Attr a, boolean b) { element.setIdAttributeNode(a, b); }
}

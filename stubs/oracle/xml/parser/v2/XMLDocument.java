/* Stand-in for the XML parser library's document class: a JDK DOM document (written from this project's callers). */
package oracle.xml.parser.v2;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/** A document over a JDK DOM document; its elements are XMLElements. */
public class XMLDocument extends XMLNode implements Document {

    private final Document document;

    /** A new empty document. */
    public XMLDocument() {
        this(newDocument());
    }

    XMLDocument(Document document) {
        super(document);
        this.document = document;
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public DocumentType getDoctype() { return document.getDoctype(); }
    public DOMImplementation getImplementation() { return document.getImplementation(); }
    public Element getDocumentElement() { return (Element) wrap(document.getDocumentElement()); }
    public Element createElement(String a) { return (Element) wrap(document.createElement(a)); }
    /**
     * This stub returns the fragment, text, comment, CDATA, processing-instruction, attribute and
     * entity-reference nodes made by the JDK document directly, without wrap, whereas the
     * library's own document creates each of them as one of its own node classes.
     */
    public DocumentFragment createDocumentFragment() { return document.createDocumentFragment(); }
    public Text createTextNode(String a) { return document.createTextNode(a); }
    public Comment createComment(String a) { return document.createComment(a); }
    public CDATASection createCDATASection(String a) { return document.createCDATASection(a); }
    public ProcessingInstruction createProcessingInstruction(String a, String b) { return document.createProcessingInstruction(a, b); }
    public Attr createAttribute(String a) { return document.createAttribute(a); }
    public EntityReference createEntityReference(String a) { return document.createEntityReference(a); }
    public NodeList getElementsByTagName(String a) { return wrap(document.getElementsByTagName(a)); }
    public Node importNode(Node a, boolean b) { return wrap(document.importNode(unwrap(a), b)); }
    public Element createElementNS(String a, String b) { return (Element) wrap(document.createElementNS(a, b)); }
    public Attr createAttributeNS(String a, String b) { return document.createAttributeNS(a, b); }
    public NodeList getElementsByTagNameNS(String a, String b) { return wrap(document.getElementsByTagNameNS(a, b)); }
    public Element getElementById(String a) { return (Element) wrap(document.getElementById(a)); }
    public String getInputEncoding() { return document.getInputEncoding(); }
    public String getXmlEncoding() { return document.getXmlEncoding(); }
    public boolean getXmlStandalone() { return document.getXmlStandalone(); }
    public void setXmlStandalone(boolean a) { document.setXmlStandalone(a); }
    public String getXmlVersion() { return document.getXmlVersion(); }
    public void setXmlVersion(String a) { document.setXmlVersion(a); }
    public boolean getStrictErrorChecking() { return document.getStrictErrorChecking(); }
    public void setStrictErrorChecking(boolean a) { document.setStrictErrorChecking(a); }
    public String getDocumentURI() { return document.getDocumentURI(); }
    public void setDocumentURI(String a) { document.setDocumentURI(a); }
    public Node adoptNode(Node a) { return wrap(document.adoptNode(unwrap(a))); }
    public DOMConfiguration getDomConfig() { return document.getDomConfig(); }
    public void normalizeDocument() { document.normalizeDocument(); }
    public Node renameNode(Node a, String b, String c) { return wrap(document.renameNode(unwrap(a), b, c)); }
}

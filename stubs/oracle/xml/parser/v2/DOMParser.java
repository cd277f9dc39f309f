/* Stand-in for the XML parser library's DOM parser: parses with the JDK (written from this project's callers). */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML text into an XMLDocument; CDATA sections are kept as they are. A parse error comes
 * back only as the thrown exception (nothing is printed).
 */
public class DOMParser {

    private boolean preserveWhitespace = true;
    private EntityResolver entityResolver;
    private XMLDocument document;

    /** false: whitespace-only text between elements is dropped. */
    public void setPreserveWhitespace(boolean preserve) {
        this.preserveWhitespace = preserve;
    }

    public void setEntityResolver(EntityResolver resolver) {
        this.entityResolver = resolver;
    }

    public void parse(Reader reader) throws IOException, SAXException {
        parse(new InputSource(reader));
    }

    public void parse(InputSource source) throws IOException, SAXException {
        document = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setCoalescing(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            if (entityResolver != null) {
                builder.setEntityResolver(entityResolver);
            }
            builder.setErrorHandler(new DefaultHandler() {
                @Override
                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            Document parsed = builder.parse(source);
            if (!preserveWhitespace) {
                dropWhitespace(parsed);
            }
            document = (XMLDocument) XMLNode.wrap(parsed);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    /** The last parsed document (null if parsing failed). */
    public XMLDocument getDocument() {
        return document;
    }

    private static void dropWhitespace(Node parent) {
        Node child = parent.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                parent.removeChild(child);
            } else {
                dropWhitespace(child);
            }
            child = next;
        }
    }
}

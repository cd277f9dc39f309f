/* Stand-in for the host's query-file reader (written from this project's callers). */
package oracle.dbtools.raptor.query;

import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The queries of a classpath resource of the form
 * {@code <queries><query id="KEY"><![CDATA[ select ... :BIND ... ]]></query>...</queries>}.
 * One text per key serves every connection.
 */
public class QueryXMLSupport {

    private static final Map<String, QueryXMLSupport> FILES = new HashMap<>();

    private final Map<String, Query> queries = new HashMap<>();

    private QueryXMLSupport(String path) throws Exception {
        try (InputStream in = QueryXMLSupport.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no query file " + path);
            }
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getElementsByTagName("query");
            for (int i = 0; i < list.getLength(); i++) {
                Element query = (Element) list.item(i);
                queries.put(query.getAttribute("id"), new Query(query.getTextContent().trim()));
            }
        }
    }

    /** The query file at a classpath path (read once); null when it is missing or unreadable. */
    public static synchronized QueryXMLSupport getQueryXMLSupport(String path) {
        QueryXMLSupport support = FILES.get(path);
        if (support == null) {
            try {
                support = new QueryXMLSupport(path);
                FILES.put(path, support);
            } catch (Exception e) {
                java.util.logging.Logger.getLogger(QueryXMLSupport.class.getName())
                    .log(java.util.logging.Level.SEVERE, "cannot read query file " + path, e);
            }
        }
        return support;
    }

    /** The query of a key (null if there is none). */
    public Query getQuery(String key, Connection connection) {
        return queries.get(key);
    }
}

/* Stand-in for the host IDE's XML form of data values, as stored in the repository's CLOB columns (written from this project's callers). */
package oracle.dbtools.raptor.datatypes.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.values.NamedDataValue;

/**
 * A value is one element: {@code <value type="NUMBER" name="P1">42</value>}, a NULL is
 * {@code <value type="NUMBER" null="true"/>}. The text is locale free: numbers plain, dates
 * "yyyy-MM-dd HH:mm:ss[.f]", booleans true/false. Output is ASCII (other characters as references).
 * Empty input reads as NULL.
 */
public final class XMLUtil {
    private XMLUtil() {
    }

    /** The XML text of a value. */
    public static String toXml(DataValue value, String name) {
        StringBuilder sb = new StringBuilder("<value type=\"");
        escape(sb, value.getDataType().getDataTypeString(), true);
        sb.append('"');
        if (name != null) {
            sb.append(" name=\"");
            escape(sb, name, true);
            sb.append('"');
        }
        Object typed = value.getTypedValue();
        if (typed == null) {
            return sb.append(" null=\"true\"/>").toString();
        }
        sb.append('>');
        escape(sb, canonical(typed), false);
        return sb.append("</value>").toString();
    }

    /** Reads a value of the given type from XML text; the stored type name is not needed. */
    public static DataValue fromXml(String xml, DataType type, String name) throws Exception {
        DataValue value;
        if (xml == null || xml.trim().isEmpty()) {
            value = type.getDataValue(null);
        } else {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            if ("true".equals(root.getAttribute("null"))) {
                value = type.getDataValue(null);
            } else {
                value = type.getDataValue(fromCanonical(type, root.getTextContent()));
            }
            if (name == null && !root.getAttribute("name").isEmpty()) {
                name = root.getAttribute("name");
            }
        }
        return name == null ? value : NamedDataValue.getNamedDataValue(name, value);
    }

    public static void marshallDataValue(OutputStream out, DataValue value) throws IOException {
        out.write(toXml(value, value.getName()).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Writes the value into the CLOB, replacing its content. */
    public static void marshallDataValue(Clob clob, DataValue value, String name) throws SQLException {
        String xml = toXml(value, name);
        if (clob.length() > 0) {
            clob.truncate(0);
        }
        clob.setString(1, xml);
    }

    /** A new CLOB of the connection holding the value (to bind into an insert or merge). */
    public static Clob marshallDataValue(Connection conn, DataValue value) throws SQLException {
        Clob clob = conn.createClob();
        clob.setString(1, toXml(value, value.getName()));
        return clob;
    }

    public static DataValue unmarshallDataValue(InputStream in, DataType type) throws Exception {
        return unmarshallDataValue(in, type, null);
    }

    public static DataValue unmarshallDataValue(InputStream in, DataType type, String name) throws Exception {
        return fromXml(new String(in.readAllBytes(), StandardCharsets.UTF_8), type, name);
    }

    public static DataValue unmarshallDataValue(Clob clob, DataType type) throws Exception {
        return unmarshallDataValue(clob, type, null);
    }

    public static DataValue unmarshallDataValue(Clob clob, DataType type, String name) throws Exception {
        if (clob == null) {
            return fromXml(null, type, name);
        }
        StringBuilder sb = new StringBuilder();
        try (Reader r = clob.getCharacterStream()) {
            char[] buf = new char[4096];
            for (int n; (n = r.read(buf)) > 0; ) {
                sb.append(buf, 0, n);
            }
        }
        return fromXml(sb.toString(), type, name);
    }

    private static String canonical(Object typed) {
        if (typed instanceof java.math.BigDecimal) {
            java.math.BigDecimal n = (java.math.BigDecimal) typed;
            return n.signum() == 0 ? "0" : n.stripTrailingZeros().toPlainString();
        }
        if (typed instanceof java.sql.Timestamp && ((java.sql.Timestamp) typed).getNanos() == 0) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(typed);
        }
        return String.valueOf(typed);
    }

    private static Object fromCanonical(DataType type, String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String base = type.getBaseDataTypeString();
        if ("NUMBER".equals(base)) {
            return new java.math.BigDecimal(text.trim());
        }
        if ("DATE".equals(base)) {
            return java.sql.Timestamp.valueOf(text.trim());
        }
        return text;
    }

    private static void escape(StringBuilder sb, String s, boolean attribute) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                case '\r': sb.append("&#13;"); break;
                default:
                    if (c > 126 || (attribute && c < 32)) {
                        int cp = s.codePointAt(i);
                        sb.append("&#").append(cp).append(';');
                        i += Character.charCount(cp) - 1;
                    } else {
                        sb.append(c);
                    }
            }
        }
    }
}

/* Stand-in for the host IDE's report definition reader (written from this project's callers).
 *
 * Report definition files (*.xml in a report package) use this plain format:
 *
 *   <report>
 *     <name>Tests by status</name>
 *     <sql><![CDATA[ select ... from ... ]]></sql>
 *   </report>
 *
 * A file may also hold several: <reports><report>...</report><report>...</report></reports>.
 * The SQL is run as is on the connection the report is opened with.
 */
package oracle.dbtools.raptor.report.navigatorV2;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import oracle.dbtools.raptor.utils.XLIFFHelper;
import oracle.ide.model.DefaultContainer;

/** Reads report definition files into ReportNodes. */
public class ReportXMLUtil {

    /**
     * Adds a ReportNode to parent for each report of the file. userDefined, packageName and the
     * translation helper do not change how this format is read.
     */
    public void parseXML(DefaultContainer parent, Reader reader, boolean userDefined, String packageName,
            XLIFFHelper xliff) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
        NodeList reports = doc.getElementsByTagName("report");
        for (int i = 0; i < reports.getLength(); i++) {
            org.w3c.dom.Element report = (org.w3c.dom.Element) reports.item(i);
            parent.add(new ReportNode(new Report(text(report, "name"), text(report, "sql"))));
        }
    }

    private static String text(org.w3c.dom.Element report, String tag) {
        NodeList nodes = report.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}

/*
 * Exports tests, suites and library items from the navigator to XML files and compares the names
 * written with the expected sets. export queues the file chooser answer, runs the Export to File
 * menu on the given paths, waits for a new Exported message and then reads the object names back
 * out of the file. A test export also carries its library items, and a suite export also carries
 * its test.
 */
package oracle.dbtools.unit_test.impexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.TreePath;

import oracle.dbtools.unit_test.UtTestSupport;

import org.junit.jupiter.api.Test;

/** Export to File... from the navigator for a test, a suite, each library item kind and several items. */
public class NavigatorExportTest {
    @Test
    public void exportFromNavigator() throws Exception {
        UtTestSupport.openNewRepository();
        ImpExpFixture.objects();
        UtTestSupport.startIde();

        // Each path is exported alone to its own file and compared with the string at the same
        // index in expected.
        String[][] nodes = {
            {"Tests", "T_TWICE"}, {"Suites", "S_INNER"},
            {"Library", "Startups", "User PL/SQL Code", "LIB_START"},
            {"Library", "Teardowns", "User PL/SQL Code", "LIB_TEAR"},
            {"Library", "Validations", "Query returning rows", "LIB_ROWS"},
            {"Library", "Dynamic Value Queries", "LIB_DVQ"}};
        // A test brings in the four library items it uses, and the suite adds S_INNER to those; a
        // single library item exports only itself.
        String[] expected = {
            "LIB_DVQ LIB_ROWS LIB_START LIB_TEAR T_TWICE", "LIB_DVQ LIB_ROWS LIB_START LIB_TEAR S_INNER T_TWICE",
            "LIB_START", "LIB_TEAR", "LIB_ROWS", "LIB_DVQ"};
        File dir = UtTestSupport.home();
        for (int i = 0; i < nodes.length; i++) {
            File file = new File(dir, "export" + i + ".xml");
            assertEquals(expected[i], export(file, UtTestSupport.navigatorPath(nodes[i])));
        }
        // Selecting T_TWICE, S_INNER and LIB_TEAR together must give each name once, since the
        // regex would list a repeated element twice.
        File several = new File(dir, "several.xml");
        assertEquals("LIB_DVQ LIB_ROWS LIB_START LIB_TEAR S_INNER T_TWICE", export(several,
            UtTestSupport.navigatorPath(nodes[0]), UtTestSupport.navigatorPath(nodes[1]), UtTestSupport.navigatorPath(nodes[3])));
        // SEEN keeps every message, so the first export, of T_TWICE, is still there listing its
        // names one per line.
        assertTrue(UtTestSupport.SEEN.toString().contains("Exported:\n  LIB_DVQ\n  LIB_ROWS\n  LIB_START\n  LIB_TEAR\n  T_TWICE"),
            UtTestSupport.SEEN.toString());
    }

    /** Exports the selected nodes to the file (chosen in the file chooser); the sorted names of the objects written. */
    private static String export(File file, TreePath... paths) throws Exception {
        // The message count before the click lets seen look only at messages that arrive after it.
        int seen = UtTestSupport.SEEN.size();
        UtTestSupport.answer(ImpExpFixture.choose(file));
        UtTestSupport.clickNavigatorMenu("Export to File...", paths);
        ImpExpFixture.seen(seen, "Exported:");
        List<String> names = new ArrayList<String>();
        // Takes the name attribute of each test, suite or libitem opening tag; for the LIB_START
        // export that yields just LIB_START.
        Matcher m = Pattern.compile("<(test|suite|libitem) [^>]*?name=\"([^\"]*)\"").matcher(ImpExpFixture.read(file));
        while (m.find()) {
            names.add(m.group(2));
        }
        // Natural ordering makes the result independent of the order in which the elements appear
        // in the file.
        names.sort(null);
        return String.join(" ", names);
    }
}

/*
 * Builds the library items, test and suites in one repository, and writes the export of S_OUTER
 * and a non-XML file to the home folder. It then opens an empty second repository and starts the
 * IDE on it. Each import runs through the Tools menu, with the file chooser answered in advance,
 * and its result is read from the next dialog text seen after a recorded index. The navigator
 * paths at the end fail unless the imported objects are shown.
 */
package oracle.dbtools.unit_test.impexp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import oracle.dbtools.unit_test.UtTestSupport;
import oracle.ide.controller.MenuManager;

import org.junit.jupiter.api.Test;

/**
 * Tools > Unit Test > Import from File... into an empty repository: the navigator then shows
 * the tests, suites and library items of the file; a file that is not XML gives the code's message.
 */
public class ImportFileTest {
    @Test
    public void importFromToolsMenu() throws Exception {
        UtTestSupport.openNewRepository();
        ImpExpFixture.objects();
        File file = new File(UtTestSupport.home(), "suite.xml");
        Files.writeString(file.toPath(), ImpExpFixture.exportOuter());
        File bad = new File(UtTestSupport.home(), "bad.xml");
        Files.writeString(bad.toPath(), "not xml");
        UtTestSupport.openNewRepository("UT_REPO2");
        UtTestSupport.startIde();
        TreePath tests = UtTestSupport.navigatorPath("Tests");
        SwingUtilities.invokeAndWait(() -> UtTestSupport.navigator().expandPath(tests));
        // Waits while the Tests node still has any child, a loading placeholder included, so the
        // second repository is known to be empty before any import.
        UtTestSupport.waitFor("Tests loaded",
            () -> ((TreeNode) tests.getLastPathComponent()).getChildCount() == 0 ? "" : null);

        // Recording how many texts have been seen so far lets seen match only dialogs that appear
        // after this point.
        int seen = UtTestSupport.SEEN.size();
        importFile(bad);
        String failed = ImpExpFixture.seen(seen, "The import failed.");
        assertTrue(failed.contains("The import failed.\n  Content is not allowed in prolog."), failed);

        seen = UtTestSupport.SEEN.size();
        importFile(file);
        // The imported names are listed one per line in alphabetical order: four library items,
        // two suites and the test.
        String imported = ImpExpFixture.seen(seen, "Imported:");
        assertTrue(imported.contains("Imported:\n  LIB_DVQ\n  LIB_ROWS\n  LIB_START\n  LIB_TEAR\n  S_INNER\n  S_OUTER\n  T_TWICE"),
            imported);
        UtTestSupport.navigatorPath("Tests", "T_TWICE");
        UtTestSupport.navigatorPath("Suites", "S_OUTER", "Suites", "S_INNER");
        UtTestSupport.navigatorPath("Library", "Teardowns", "User PL/SQL Code", "LIB_TEAR");
        UtTestSupport.navigatorPath("Library", "Dynamic Value Queries", "LIB_DVQ");
    }

    /** Clicks Tools > Unit Test > Import from File... and chooses the file. */
    private static void importFile(File file) throws Exception {
        // The chooser answer is queued before the click that opens the chooser.
        UtTestSupport.answer(ImpExpFixture.choose(file));
        SwingUtilities.invokeAndWait(() -> {
            JMenu tools = MenuManager.getJMenu("Tools");
            for (int i = 0; i < tools.getItemCount(); i++) {
                if (tools.getItem(i) instanceof JMenu && "Unit Test".equals(tools.getItem(i).getText())) {
                    JMenu unitTest = (JMenu) tools.getItem(i);
                    for (int j = 0; j < unitTest.getItemCount(); j++) {
                        JMenuItem item = unitTest.getItem(j);
                        if (item != null && "Import from File...".equals(item.getText())) {
                            // invokeLater lets this block return before the click opens the
                            // chooser, so the calling thread is not held up by it.
                            SwingUtilities.invokeLater(item::doClick);
                        }
                    }
                }
            }
        });
    }
}

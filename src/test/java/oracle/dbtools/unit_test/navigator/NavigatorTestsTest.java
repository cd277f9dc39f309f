/*
 * Checks test nodes in the navigator: opening tests, suites and library items in their editors,
 * renaming, copying and deleting tests, managing implementations, and purging results. Rows are
 * made through Nav helpers or direct SQL, a refresh makes them visible, and each command runs with
 * its dialog answers queued first. Outcomes are read back from the tree, the open editors, the
 * repository tables and the UtTest model. impls() turns a test's implementations into a sorted
 * string, so a copy can be compared with its source.
 */
package oracle.dbtools.unit_test.navigator;

import static oracle.dbtools.unit_test.UtTestSupport.answer;
import static oracle.dbtools.unit_test.UtTestSupport.click;
import static oracle.dbtools.unit_test.UtTestSupport.one;
import static oracle.dbtools.unit_test.UtTestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTabbedPane;

import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.editor.DynamicValueQuery;
import oracle.dbtools.unit_test.editor.UtLibraryEditor;
import oracle.dbtools.unit_test.editor.UtSuiteEditor;
import oracle.dbtools.unit_test.editor.UtTestEditor;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tests in the navigator: open, rename / copy / delete, implementations, purge results. */
public class NavigatorTestsTest {
    private static final String REPO = UtTestSupport.REPO;

    @BeforeAll
    public static void start() throws Exception {
        Nav.start();
    }

    @Test
    public void openTestSuiteAndLibraryItemInTheirEditors() throws Exception {
        String test = Nav.newTest("T14", "I1");
        String suite = Nav.newSuite("S14", new String[] {test});
        // Each folder is refreshed before its node is opened, because the rows were written
        // outside the navigator.
        Nav.command("Refresh", "Tests");
        Nav.command("Open", "Tests", "T14");
        Nav.command("Refresh", "Suites");
        Nav.command("Open", "Suites", "S14");
        // The library item is merged with the XML of a new DynamicValueQuery, so it opens in the
        // library editor without user input.
        Map<String, Object> binds = new HashMap<String, Object>();
        binds.put("LIB_ID", "L14");
        binds.put("NAME", "L14");
        binds.put("CLASS", DynamicValueQuery.class.getName());
        binds.put("XML", new DynamicValueQuery().getXml());
        Nav.update("mergeLibDynQuery", binds);
        Nav.command("Open", "Library", "Dynamic Value Queries", "L14");
        // Each editor is matched by type and by the id it holds, not by title.
        List<Editor> editors = EditorManager.getEditorManager().getAllEditors();
        assertTrue(editors.stream().anyMatch(e -> e instanceof UtTestEditor && test.equals(((UtTestEditor)e).getUtId())),
            editors.toString());
        assertTrue(editors.stream().anyMatch(e -> e instanceof UtSuiteEditor
            && suite.equals(((UtSuiteEditor)e).getElementId())), editors.toString());
        assertTrue(editors.stream().anyMatch(e -> e instanceof UtLibraryEditor
            && "L14".equals(((UtLibraryEditor)e).getElementId())), editors.toString());
    }

    @Test
    public void renameCopyAndDeleteATest() throws Exception {
        Nav.newTest("T16", "I1");
        Nav.command("Refresh", "Tests");
        // The test is opened before the rename, so the check below proves that the open editor's
        // tab follows the new name.
        Nav.command("Open", "Tests", "T16");
        // Five answers: empty name, OK on its error, the unchanged name T16 refused as a
        // duplicate, OK on that error, then the new name.
        answer(type("", "OK"), click("OK"), type("T16", "OK"), click("OK"), type("T16 renamed", "OK"));
        Nav.command("Rename Test...", "Tests", "T16");
        Nav.shows(true, "T16 renamed", "Tests");
        Nav.shows(false, "T16", "Tests");
        // Polls on the event thread until some editor tab's text starts with the new name followed
        // by a newline.
        UtTestSupport.waitOnEventThread("editor tab T16 renamed", () -> {
            JTabbedPane tabs = EditorManager.getEditorArea();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (UtTestSupport.texts((Container)tabs.getTabComponentAt(i)).startsWith("T16 renamed\n")) {
                    return true;
                }
            }
            return false;
        });
        String seen = String.join("\n", UtTestSupport.SEEN);
        assertTrue(seen.contains("Missing Name: Enter a name."), seen);
        assertTrue(seen.contains("Duplicate Name: This name is already in use."), seen);

        answer(type("T16 copy", "OK"));
        Nav.command("Copy Test...", "Tests", "T16 renamed");
        Nav.shows(true, "T16 copy", "Tests");
        // The copy carries implementation I1 under it.
        Nav.shows(true, "I1", "Tests", "T16 copy");

        answer(click("Yes"));
        Nav.command("Delete Test", "Tests", "T16 copy");
        Nav.shows(false, "T16 copy", "Tests");
        assertEquals("0", one(REPO, "select count(*) from UT_TEST where NAME = 'T16 copy'"));
    }

    @Test
    public void copiedTestKeepsItsImplementations() throws Exception {
        String original = Nav.newTest("TC", "A", "B");
        Nav.command("Refresh", "Tests");
        answer(type("TC copy", "OK"));
        Nav.command("Copy Test...", "Tests", "TC");
        Nav.shows(true, "TC copy", "Tests");
        String copy = one(REPO, "select UT_ID from UT_TEST where NAME = 'TC copy'");
        // Each implementation of TC has two parameters; the sorted strings make the comparison
        // independent of load order.
        assertEquals("[A: 2 parameters, B: 2 parameters]", impls(original));
        assertEquals(impls(original), impls(copy));
    }

    /**
     * Collects "name: count parameters" for each implementation of the test and sorts them
     * naturally, for example [A: 2 parameters, B: 2 parameters].
     */
    private static String impls(String testId) {
        List<String> impls = new ArrayList<String>();
        for (UtTestImpl impl : new UtTest(testId).getImpls()) {
            impls.add(impl.getName() + ": " + impl.getParameters().size() + " parameters");
        }
        impls.sort(null);
        return impls.toString();
    }

    @Test
    public void addRenameAndDeleteImplementations() throws Exception {
        Nav.newTest("T17", "I1");
        Nav.command("Refresh", "Tests");
        // I1 already exists and is refused, OK closes that error, and I2 is then added.
        answer(type("I1", "OK"), click("OK"), type("I2", "OK"));
        Nav.command("Add Implementation...", "Tests", "T17");
        Nav.shows(true, "I2", "Tests", "T17");
        // The dialog count is noted, so the next check looks only at dialogs that the following
        // rename opens.
        int seen = UtTestSupport.SEEN.size();
        answer(type("I1", "OK"));
        Nav.command("Rename Implementation...", "Tests", "T17", "I2");
        assertTrue(String.join("\n", UtTestSupport.seenSince(seen)).contains("This name is already in use."),
            UtTestSupport.SEEN.toString());
        answer(type("I2 renamed", "OK"));
        // The refused rename left I2 in place, so it is renamed again, this time to a free name.
        Nav.command("Rename Implementation...", "Tests", "T17", "I2");
        Nav.shows(true, "I2 renamed", "Tests", "T17");
        // The parameter P_N stays under the renamed implementation.
        Nav.shows(true, "P_N", "Tests", "T17", "I2 renamed");
        answer(click("Yes"));
        Nav.command("Delete Implementation", "Tests", "T17", "I2 renamed");
        Nav.expectChildren(List.of("I1"), "Tests", "T17");
    }

    @Test
    public void purgeResultsOfOneTestAndOneSuite() throws Exception {
        // The second test's result row, R2, is what must survive the purge of T21's results.
        String test = Nav.newTest("T21", "I1");
        String other = Nav.newTest("T21 other", "I1");
        String suite = Nav.newSuite("S21", new String[] {test});
        UtTestSupport.sql(REPO,
            "insert into UT_TEST_RESULTS (UTR_ID, UT_ID, NAME, STATUS) values ('R1', '" + test + "', 'T21', 'UT_SUCCESS')",
            "insert into UT_TEST_RESULTS (UTR_ID, UT_ID, NAME, STATUS) values ('R2', '" + other + "', 'T21', 'UT_SUCCESS')",
            "insert into UT_SUITE_RESULTS (UTSR_ID, UT_SID, NAME, STATUS) values ('SR1', '" + suite + "', 'S21', 'UT_SUCCESS')");
        Nav.command("Refresh", "Tests");
        answer(click("OK"));
        Nav.command("Purge Test Results...", "Tests", "T21");
        // Only R2 is left, so the purge removed just the rows of the chosen test.
        assertEquals("R2", one(REPO, "select listagg(UTR_ID, ',') from UT_TEST_RESULTS"));
        Nav.command("Refresh", "Suites");
        answer(click("OK"));
        Nav.command("Purge Suite Results...", "Suites", "S21");
        // The suite purge empties UT_SUITE_RESULTS, whose only row belonged to S21.
        assertEquals("0", one(REPO, "select count(*) from UT_SUITE_RESULTS"));
    }
}

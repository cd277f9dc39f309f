/*
 * Runs PAY_TEST from the navigator and checks the stored implementation results and the Results
 * tab. It then runs the test again through the Run action of the editor that the first run opened.
 * The second run is confirmed by the Right success row appearing twice in the tab and by two
 * UT_ERROR test results in the repository.
 */
package oracle.dbtools.unit_test.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.SwingUtilities;

import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.editor.UtEditor;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.ide.editor.EditorManager;

import org.junit.jupiter.api.Test;

/** A test run from the navigator and from its editor; the Results tab shows each implementation. */
public class RunTestJobTest {
    @Test
    public void runFromNavigatorAndEditor() throws Exception {
        RunFixture.repositoryWithDemo();
        UtTest test = RunFixture.test("PAY_TEST", "UT_DEMO_ANNUAL_PAY", "Right", "13200", "Wrong", "99");
        UtTestSupport.startIde();

        UtTestSupport.clickNavigatorMenu("Run Test", "Tests", "PAY_TEST");
        // Waiting for the Wrong failure row ensures the run has reached the tab before anything is
        // read.
        UtTestSupport.waitFor("the run in the Results tab",
            () -> RunFixture.resultsTab().contains("Implementation: Wrong: Failure") ? "" : null);
        assertEquals(List.of("Right UT_SUCCESS", "Wrong UT_ERROR"), RunFixture.implResults(test));
        List<String> tab = RunFixture.resultsTab();
        assertTrue(tab.contains("Implementation: Right: Success"), tab.toString());

        // the run opened the test's editor: its Run button
        UtEditor editor = (UtEditor) EditorManager.getEditorManager().getAllEditors().iterator().next();
        // invokeLater runs the action on the event thread without blocking, so this thread stays
        // free to poll the tab.
        SwingUtilities.invokeLater(() -> editor.getRunAction().performAction());
        // Two matching rows show the tab keeps the first run's rows and adds the second run's.
        UtTestSupport.waitFor("the second run in the Results tab", () -> RunFixture.resultsTab().stream()
            .filter(r -> r.equals("Implementation: Right: Success")).count() == 2 ? "" : null);
        // Each run fails because of "Wrong", so both runs are stored as UT_ERROR.
        assertEquals("2", UtTestSupport.one(UtTestSupport.REPO,
            "select count(*) from UT_TEST_RESULTS where UT_ID = '" + test.getId() + "' and STATUS = 'UT_ERROR'"));
    }
}

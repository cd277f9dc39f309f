/*
 * Drives the create-test wizard and the synchronize wizard through the real dialogs on the shared
 * EditorFixture setup, then checks the repository tables with count queries. Wizard dialogs are
 * marked with leave so that the dialog robot doesn't answer them. The hook dialogs and message
 * boxes get answers queued just before the action that opens them. The first test is ordered
 * first; the others carry no @Order and so run after it.
 */
package oracle.dbtools.unit_test.create_wizard;

import static javax.swing.SwingUtilities.invokeAndWait;
import static oracle.dbtools.unit_test.UtTestSupport.button;
import static oracle.dbtools.unit_test.UtTestSupport.clickButton;
import static oracle.dbtools.unit_test.UtTestSupport.onEventThread;
import static oracle.dbtools.unit_test.editor.EditorFixture.cell;
import static oracle.dbtools.unit_test.editor.EditorFixture.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.editor.EditorFixture;
import oracle.dbtools.unit_test.testObjects.UtTest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The create-test wizard (from the Tests folder and from the object action in View > Connections); the sync wizard. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class WizardsTest {
    private static final String DEMO = EditorFixture.DEMO;

    @BeforeAll
    public static void start() throws Exception {
        EditorFixture.start();
    }

    /** First, as for a new user: no connection chosen yet. */
    @Test
    @Order(1)
    public void wizardFromTestsFolderSavesTestWithHooksAndValues() throws Exception {
        // Marked before the menu click, or the robot would close the wizard as an unanswered modal
        // dialog.
        UtTestSupport.leave("Create Unit Test");
        UtTestSupport.clickNavigatorMenu("Create Test...", "Tests");
        JDialog wiz = UtTestSupport.dialog("Create Unit Test");

        JComboBox<?> conn = shown(wiz, JComboBox.class, c -> "ConnectionComboBox".equals(c.getName()));
        // Choosing the DEMO connection fills the object tree, and path then selects the function
        // in it.
        invokeAndWait(() -> conn.setSelectedItem(UtTestSupport.qualified(DEMO)));
        UtTestSupport.path(shown(wiz, JTree.class, t -> true), "Functions", "UT_DEMO_ANNUAL_PAY");
        clickButton(wiz, "Next");

        // an empty name is refused: Next and Finish go off until a name is typed
        JTextField name = shown(wiz, JTextField.class, f -> true);
        // The name page starts from the chosen object's name.
        assertEquals("UT_DEMO_ANNUAL_PAY", onEventThread(name::getText));
        typeName(name, "");
        // Both buttons are off while the name is empty; Next comes back once a name is typed.
        assertFalse(onEventThread(() -> button(wiz, "Next").isEnabled() || button(wiz, "Finish").isEnabled()));
        typeName(name, "PAY_TEST");
        assertTrue(onEventThread(() -> button(wiz, "Next").isEnabled()));
        clickButton(wiz, "Next");

        hook(wiz, "User PL/SQL Code", "begin update UT_DEMO_EMPLOYEES set SALARY = 1; end;");
        clickButton(wiz, "Next");
        // Waits for the arguments page's table, picked by its three rows; 1000 and 0.1 go into
        // column 3 and 13200 into row 0, column 4.
        JTable params = shown(wiz, JTable.class, t -> t.getRowCount() == 3);
        cell(params, 1, 3, "1000");
        cell(params, 2, 3, "0.1");
        cell(params, 0, 4, "13200");
        clickButton(wiz, "Next");
        hook(wiz, "Query returning rows", "select 1 from DUAL where 13200 = {RETURNS$}");
        clickButton(wiz, "Next");
        hook(wiz, "User PL/SQL Code", "begin update UT_DEMO_EMPLOYEES set SALARY = 2; end;");
        clickButton(wiz, "Next");
        clickButton(wiz, "Finish");
        UtTestSupport.waitOnEventThread("wizard closed", () -> !wiz.isShowing());
        // The robot records every dialog it answered in SEEN, so an error message raised during
        // saving shows up here.
        assertTrue(UtTestSupport.SEEN.stream().noneMatch(d -> d.startsWith("Error")), UtTestSupport.SEEN.toString());

        String id = UtTestSupport.one(UtTestSupport.REPO, "select UT_ID from UT_TEST where NAME = 'PAY_TEST'");
        // Two of the stored arguments have P_ names. The checks below find each hook's code, and
        // 0.1 saved as an input value.
        assertEquals("2", count("UT_TEST_ARGUMENTS where ARGUMENT_NAME like 'P_%' and UT_ID = '" + id + "'"));
        assertEquals("1", count("UT_STARTUPS where UT_ID = '" + id + "' and STARTUP like '%SALARY = 1%'"));
        assertEquals("1", count("UT_TEARDOWNS where UT_ID = '" + id + "' and TEARDOWN like '%SALARY = 2%'"));
        assertEquals("1", count("UT_VALIDATIONS v join UT_TEST_IMPL i on i.UTI_ID = v.UTI_ID where i.UT_ID = '"
            + id + "' and v.VALIDATION like '%13200 = {RETURNS$}%'"));
        assertEquals("1", count("UT_TEST_IMPL_ARGS a join UT_TEST_IMPL i on i.UTI_ID = a.UTI_ID where i.UT_ID = '"
            + id + "' and a.INPUT_VALUE like '%>0.1<%'"));
    }

    @Test
    public void createUnitTestFromConnectionsViewOpensWizardOnTheFunction() throws Exception {
        // UT_GONE exists when the Connections view first lists Functions, so it can still be
        // right-clicked after the drop below.
        UtTestSupport.sql(DEMO, "create or replace function UT_GONE (P_A in number) return number is begin return P_A; end;");
        JMenuItem item = UtTestSupport.connectionsMenuItem("Create Unit Test...", DEMO, "Functions", "UT_DEMO_ANNUAL_PAY");
        assertTrue(item.isEnabled());
        UtTestSupport.leave("Create Unit Test");
        clickButton(item);
        JDialog wiz = UtTestSupport.dialog("Create Unit Test");
        // When opened from an object, the wizard starts on the name page.
        assertTrue(UtTestSupport.texts(wiz).contains("Specify Test Name"), UtTestSupport.texts(wiz));
        JTextField name = shown(wiz, JTextField.class, f -> true);
        typeName(name, "PAY_FROM_ACTION");
        clickButton(wiz, "Finish");
        UtTestSupport.waitOnEventThread("wizard closed", () -> !wiz.isShowing());
        assertEquals("1", count("UT_TEST where NAME = 'PAY_FROM_ACTION' and OBJECT_NAME = 'UT_DEMO_ANNUAL_PAY'"));

        // an object dropped since the view listed it: the code's own message, no wizard
        UtTestSupport.sql(DEMO, "drop function UT_GONE");
        JMenuItem gone = UtTestSupport.connectionsMenuItem("Create Unit Test...", DEMO, "Functions", "UT_GONE");
        UtTestSupport.answer(UtTestSupport.click("OK"));
        // invokeAndWait returns only after the message box is answered, and the robot adds the
        // box's text to SEEN before answering it, so the last entry is that message.
        invokeAndWait(gone::doClick);
        String seen = UtTestSupport.SEEN.get(UtTestSupport.SEEN.size() - 1);
        assertTrue(seen.contains("The selected operation cannot be tested."), seen);
    }

    @Test
    public void syncWizardFollowsChangedSignature() throws Exception {
        UtTestSupport.sql(DEMO, "create or replace function UT_SYNC_ME (P_A in number) return number is begin return P_A; end;");
        // Saved directly with the one-argument signature; the function then gains P_B, so the
        // stored test no longer matches it.
        new UtTest("SYNC_ME", "UT_SYNC_ME", null, "FUNCTION", DEMO, null, UtTestSupport.qualified(DEMO)).save(true);
        UtTestSupport.sql(DEMO, "create or replace function UT_SYNC_ME (P_A in number, P_B in varchar2) return number"
            + " is begin return P_A; end;");
        // Refresh makes the navigator list the test that was saved outside it.
        UtTestSupport.clickNavigatorMenu("Refresh", "Tests");
        UtTestSupport.leave("Synchronize Test");
        UtTestSupport.clickNavigatorMenu("Synchronize Test...", "Tests", "SYNC_ME");
        JDialog wiz = UtTestSupport.dialog("Synchronize Test");
        // Next turns on once the wizard has found the changed signature.
        UtTestSupport.waitOnEventThread("changed signature found", () -> button(wiz, "Next").isEnabled());
        clickButton(wiz, "Next");
        // texts joins every label and text with newlines, so the spacing before P_B must match
        // exactly.
        assertTrue(onEventThread(() -> UtTestSupport.texts(wiz))
            .contains("These new parameters will be added:\n               P_B"));
        clickButton(wiz, "Finish");
        UtTestSupport.waitOnEventThread("wizard closed", () -> !wiz.isShowing());
        assertEquals("1", count("UT_TEST_ARGUMENTS a join UT_TEST t on t.UT_ID = a.UT_ID where t.NAME = 'SYNC_ME'"
            + " and a.ARGUMENT_NAME = 'P_B'"));
    }

    private static void typeName(JTextField field, String text) throws Exception {
        invokeAndWait(() -> UtTestSupport.typeText(field, text));
    }

    /** Adds a row to the page's list and picks a hook kind; its dialog takes the code. */
    private static void hook(JDialog wiz, String kind, String code) throws Exception {
        // The Add button and the table are found by their component names.
        AbstractButton add = shown(wiz, AbstractButton.class, b -> "ListTable.Add".equals(b.getName()));
        invokeAndWait(add::doClick);
        JTable table = shown(wiz, JTable.class, t -> "ListTable".equals(t.getName()));
        // Queued before editing, because picking the kind in the combo box opens a modal dialog
        // that takes the code and OK.
        UtTestSupport.answer(UtTestSupport.type(code, "OK"));
        // Editing column 1 of the new last row puts the subtype combo box into the table.
        invokeAndWait(() -> table.editCellAt(table.getRowCount() - 1, 1));
        JComboBox<?> subtype = shown(table, JComboBox.class, c -> c.getName().endsWith("SubtypeComboBox"));
        invokeAndWait(() -> subtype.setSelectedItem(kind));
        // Done when the robot has used the answer and the row's hook XML holds the code.
        UtTestSupport.waitOnEventThread("hook dialog answered", () -> UtTestSupport.pendingAnswers() == 0
            && ((ICodeHook)table.getValueAt(table.getRowCount() - 1, 1)).getXml().contains(code));
    }

    private static String count(String from) throws Exception {
        // Gives the count as text, since one reads the first column as a string.
        return UtTestSupport.one(UtTestSupport.REPO, "select count(*) from " + from);
    }
}

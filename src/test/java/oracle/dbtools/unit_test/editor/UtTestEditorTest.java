/*
 * Drives the unit-test editor through user gestures against a repository set up once for the
 * class, then checks the editor's state and the repository rows it writes. Each test opens an
 * editor by clicking the navigator, types into its parameter table with cell, and presses toolbar
 * buttons with tool. Values are read back through params and text on the event thread. A dialog
 * that a step raises is answered by queuing UtTestSupport.answer before that step. A test created
 * inside a method is followed by a navigator Refresh of Tests before it is opened.
 */
package oracle.dbtools.unit_test.editor;

import static javax.swing.SwingUtilities.invokeAndWait;
import static oracle.dbtools.unit_test.UtTestSupport.onEventThread;
import static oracle.dbtools.unit_test.editor.EditorFixture.cell;
import static oracle.dbtools.unit_test.editor.EditorFixture.open;
import static oracle.dbtools.unit_test.editor.EditorFixture.tool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListModel;

import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.locking.LockManager;
import oracle.dbtools.unit_test.manage_user.UserPanel;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The test editor with its edit lock, and the values it stores. */
public class UtTestEditorTest {
    /**
     * Runs once for the class, so EDIT_ME and OTHER, each with one implementation of
     * UT_DEMO_ANNUAL_PAY, are shared by the methods; the later methods make their own tests under
     * other names.
     */
    @BeforeAll
    public static void start() throws Exception {
        EditorFixture.start();
        EditorFixture.newTest("EDIT_ME");
        EditorFixture.newTest("OTHER");
    }

    @Test
    public void editCommitRollbackRefreshAndPin() throws Exception {
        UtTestEditor ed = open(UtTestEditor.class, "Tests", "EDIT_ME");
        // Column 3 takes P_SALARY 2000 and P_COMMISSION_PCT 0.5, and row 0, column 4 takes the
        // expected result 36000, which matches the function: 2000 × 12 × (1 + 0.5) = 36000.
        cell(params(ed), 1, 3, "2000");
        cell(params(ed), 2, 3, "0.5");
        cell(params(ed), 0, 4, "36000");
        assertTrue(onEventThread(ed::isDirty));
        tool(ed, "Commit");
        assertFalse(onEventThread(ed::isDirty));
        // The pattern looks for 2000 between > and <, since the input value is stored inside
        // markup; exactly one argument row of EDIT_ME must carry it after the commit.
        assertEquals("1", UtTestSupport.one(UtTestSupport.REPO, "select count(*) from UT_TEST_IMPL_ARGS a join UT_TEST t"
            + " on t.NAME = 'EDIT_ME' join UT_TEST_IMPL i on i.UT_ID = t.UT_ID and i.UTI_ID = a.UTI_ID"
            + " where a.INPUT_VALUE like '%>2000<%'"));

        // Rollback discards the unsaved 3000 and shows the committed 2000 again; Refresh then
        // reloads the committed row, so both cells keep their committed values.
        cell(params(ed), 1, 3, "3000");
        tool(ed, "Rollback");
        assertEquals("2000", text(params(ed), 1, 3));
        tool(ed, "Refresh");
        assertEquals("2000", text(params(ed), 1, 3));
        assertEquals("36000", text(params(ed), 0, 4));
        // With an unsaved 4000, Refresh asks what to do, and the queued Cancel keeps the edit; the
        // final Rollback drops it so the editor is clean before it is pinned.
        cell(params(ed), 1, 3, "4000");
        UtTestSupport.answer(UtTestSupport.click("Cancel"));
        tool(ed, "Refresh");
        // The pending answer count reaching zero shows the dialog was shown and answered before
        // the cell is read.
        UtTestSupport.waitFor("Refresh asking what to do with the unsaved edit", () -> UtTestSupport.pendingAnswers() == 0);
        assertEquals("4000", text(params(ed), 1, 3));
        tool(ed, "Rollback");

        // A pinned editor is not reused: opening OTHER gives a second editor while the first one
        // still shows EDIT_ME.
        tool(ed, "Pin");
        UtTestEditor other = open(UtTestEditor.class, "Tests", "OTHER");
        assertNotSame(ed, other);
        assertEquals("EDIT_ME", onEventThread(ed::getElementName));
    }

    @Test
    public void implChosenInNavigatorIsEditedAndCommitted() throws Exception {
        // TWO_IMPLS gets its default implementation from newTest plus a second one named Wrong,
        // stored on the same test.
        String id = EditorFixture.newTest("TWO_IMPLS");
        UtTest test = new UtTest(id);
        test.createTestImpl("Wrong", null, null);
        test.save(false);
        UtTestSupport.clickNavigatorMenu("Refresh", "Tests");
        UtTestEditor ed = open(UtTestEditor.class, "Tests", "TWO_IMPLS");
        // Clicking the implementation node under the test switches the already open editor to
        // Wrong, so the committed 99 must land in Wrong's argument rows and not in the first
        // implementation's.
        open(UtTestEditor.class, "Tests", "TWO_IMPLS", "Wrong");
        assertEquals("Wrong", onEventThread(ed::getImplName));
        cell(params(ed), 0, 4, "99");
        assertTrue(onEventThread(ed::isDirty));
        tool(ed, "Commit");
        assertEquals("1", UtTestSupport.one(UtTestSupport.REPO, "select count(*) from UT_TEST_IMPL i join UT_TEST t"
            + " on t.UT_ID = i.UT_ID and t.NAME = 'TWO_IMPLS' join UT_TEST_IMPL_ARGS a on a.UTI_ID = i.UTI_ID"
            + " where i.NAME = 'Wrong' and a.OUTPUT_VALUE like '%>99<%'"));
    }

    @Test
    public void editorCannotTakeLockHeldBySomeoneElse() throws Exception {
        String id = EditorFixture.newTest("LOCKED");
        UtTestSupport.clickNavigatorMenu("Refresh", "Tests");
        // A separate unique connection to the repository acts as another session holding the
        // test's lock.
        Connection elsewhere = Connections.getInstance().getUniqueConnection(UtTestSupport.qualified(UtTestSupport.REPO));
        assertTrue(LockManager.getInstance().lock(elsewhere, id));
        // OK is queued for the message shown when the locked test is opened; the last text the
        // robot saw must contain CANT_GET_LOCK, and the table stays read-only.
        UtTestSupport.answer(UtTestSupport.click("OK"));
        UtTestEditor ed = open(UtTestEditor.class, "Tests", "LOCKED");
        String seen = UtTestSupport.SEEN.get(UtTestSupport.SEEN.size() - 1);
        assertTrue(seen.contains(UiArb.getString("CANT_GET_LOCK")), seen);
        assertFalse(onEventThread(() -> params(ed).isCellEditable(1, 3)));

        // Once the other session lets go, Edit takes the lock and the cell becomes editable, so
        // the other session's next lock attempt fails.
        assertTrue(LockManager.getInstance().unlock(elsewhere, id));
        tool(ed, "Edit");
        assertTrue(onEventThread(() -> params(ed).isCellEditable(1, 3)));
        assertFalse(LockManager.getInstance().lock(elsewhere, id));
        elsewhere.close();
    }

    @Test
    public void valuesOfEachTypeSurviveSaveAndReload() throws Exception {
        // The function has one text, one date, one large-object and one boolean parameter, so each
        // kind of value the editor converts is covered.
        UtTestSupport.sql(EditorFixture.DEMO, "create or replace function UT_KINDS (P_TEXT in varchar2, P_DAY in date,"
            + " P_DOC in clob, P_FLAG in boolean) return number is begin return 1; end;");
        UtTest test = new UtTest("KINDS", "UT_KINDS", null, "FUNCTION", EditorFixture.DEMO, null,
                                 UtTestSupport.qualified(EditorFixture.DEMO));
        test.createTestImpl(null, null, null);
        test.save(true);
        UtTestSupport.clickNavigatorMenu("Refresh", "Tests");
        UtTestEditor ed = open(UtTestEditor.class, "Tests", "KINDS");
        // Row 0, column 4 gets the result 42. Rows 1 to 3 get text with a quote, a date with
        // seconds, and markup with an ampersand and a non-ASCII letter. Row 4 gets the boolean.
        String[] values = {"42", "it's", "2024-02-29 13:45:07", "<doc>\u00e9 & more</doc>", "TRUE"};
        cell(params(ed), 0, 4, values[0]);
        for (int row = 1; row < 4; row++) {
            cell(params(ed), row, 3, values[row]);
        }
        // The boolean cell edits through a combo box, so the item TRUE is picked rather than
        // typed.
        invokeAndWait(() -> {
            JTable t = params(ed);
            t.editCellAt(4, 3);
            JComboBox<?> box = (JComboBox<?>)t.getEditorComponent();
            for (int i = 0; i < box.getItemCount(); i++) {
                if (box.getItemAt(i).toString().equals("TRUE")) {
                    box.setSelectedIndex(i); // a pick ends the edit
                }
            }
        });
        tool(ed, "Commit");
        tool(ed, "Refresh");
        // After the commit and refresh, each row must read back exactly the text that was entered:
        // row 0 from column 4 and the others from column 3.
        for (int row = 0; row < 5; row++) {
            assertEquals(values[row], text(params(ed), row, row == 0 ? 4 : 3));
        }
        // Typing the same date and time in day-month-year form leaves the editor clean, because
        // the value compares equal to the one read back.
        cell(params(ed), 2, 3, "29-FEB-2024 13:45:07");
        assertFalse(onEventThread(ed::isDirty), "the same date read back compares equal");
    }

    /** Manage Users after an editor has switched the repository connection to raise its errors: the dialog still opens. */
    @Test
    public void manageUsersOpensAfterAnEditor() throws Exception {
        EditorFixture.newTest("USERS");
        UtTestSupport.clickNavigatorMenu("Refresh", "Tests");
        open(UtTestEditor.class, "Tests", "USERS");
        // The answer callback fills this list and waitFor polls it, so the list is synchronized.
        List<Object> admins = Collections.synchronizedList(new ArrayList<Object>());
        // the chooser, then the code's notes: ADMIN is no repository administrator yet, the roles get their privileges
        UtTestSupport.answer(UtTestSupport.choose(UtTestSupport.ADMIN, "OK"), UtTestSupport.click("OK"),
            UtTestSupport.click("OK"), w -> {
            // Takes the second UserPanel in the dialog and the second JList inside it, and copies
            // its entries before the Close button ends the dialog.
            List<Component> panels = UtTestSupport.all(w).stream().filter(c -> c instanceof UserPanel)
                .collect(Collectors.toList());
            List<Component> lists = UtTestSupport.all((Container)panels.get(1)).stream()
                .filter(c -> c instanceof JList).collect(Collectors.toList());
            ListModel<?> granted = ((JList<?>)lists.get(1)).getModel();
            for (int i = 0; i < granted.getSize(); i++) {
                admins.add(granted.getElementAt(i));
            }
            UtTestSupport.button(w, "Close").doClick();
        });
        // The Manage Users command is fired directly on the event thread; the test passes once
        // REPO appears among the copied entries, which shows the dialog opened and loaded.
        IdeAction action = IdeAction.get(Ide.findOrCreateCmdID("ManageUsers"), null, null);
        invokeAndWait(() -> action.actionPerformed(null));
        UtTestSupport.waitFor("administrators", () -> admins.contains(UtTestSupport.REPO));
    }

    /**
     * Looks up the parameter table each time by its model type among the editor's showing
     * components, so a table on a hidden page is not picked.
     */
    static JTable params(UtEditor ed) {
        return UtTestSupport.find((Container)ed.getGUI(), JTable.class,
                                  t -> t.isShowing() && t.getModel() instanceof TestDetailTableModel);
    }

    /**
     * Reads the cell on the event thread; a DataValue gives its string value, and anything else
     * goes through String.valueOf, so a null cell reads as "null".
     */
    static String text(JTable t, int row, int column) throws Exception {
        return onEventThread(() -> {
            Object v = t.getValueAt(row, column);
            return v instanceof DataValue ? ((DataValue)v).getStringValue().toString() : String.valueOf(v);
        });
    }
}

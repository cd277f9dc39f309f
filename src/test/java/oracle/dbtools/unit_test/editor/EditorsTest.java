/*
 * Drives the unit-test editors through the running IDE and checks each edit afterwards by querying
 * the repository. Dialogs are answered by handlers queued with UtTestSupport.answer before the
 * action that opens them, and editors are reached by their navigator path through
 * EditorFixture.open. All methods share one repository and the test IN_SUITE made in start.
 * OrderAnnotation runs the two @Order methods first, so the lookup category SALARIES exists before
 * the wizard test picks it as a preference; the unordered methods then follow under JUnit's
 * default order value.
 */
package oracle.dbtools.unit_test.editor;

import static javax.swing.SwingUtilities.invokeAndWait;
import static oracle.dbtools.unit_test.UtTestSupport.clickButton;
import static oracle.dbtools.unit_test.UtTestSupport.clickNavigatorMenu;
import static oracle.dbtools.unit_test.UtTestSupport.onEventThread;
import static oracle.dbtools.unit_test.editor.EditorFixture.cell;
import static oracle.dbtools.unit_test.editor.EditorFixture.open;
import static oracle.dbtools.unit_test.editor.EditorFixture.shown;
import static oracle.dbtools.unit_test.editor.EditorFixture.tool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import oracle.dbtools.unit_test.UtTestSupport;
import oracle.ide.config.PreferencesDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The suite editor, the library editor and usages, the lookup editor, and the preferences used by the wizard. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class EditorsTest {
    @BeforeAll
    public static void start() throws Exception {
        EditorFixture.start();
        // IN_SUITE is created once for the class, and both the suite method and the library method
        // attach their items to it.
        EditorFixture.newTest("IN_SUITE");
    }

    @Test
    public void suiteEditorAddsTestAndCoverage() throws Exception {
        // Queued first, so that typing S1 and pressing OK answers the name prompt that the Add
        // Suite menu opens.
        UtTestSupport.answer(UtTestSupport.type("S1", "OK"));
        clickNavigatorMenu("Add Suite...", "Suites");
        UtSuiteEditor ed = open(UtSuiteEditor.class, "Suites", "S1");
        Container gui = (Container)ed.getGUI();
        ListTablePanel<?> items = shown(gui, ListTablePanel.class, p -> "ListTablePanel".equals(p.getName()));
        // This answer is used by the Add click below: it picks IN_SUITE in the list and confirms,
        // which should leave exactly one row in the item table.
        UtTestSupport.answer(w -> {
            UtTestSupport.find(w, JList.class, l -> true).setSelectedValue("IN_SUITE", false);
            UtTestSupport.button(w, "OK").doClick();
        });
        clickButton(UtTestSupport.find(items, AbstractButton.class, b -> "ListTable.Add".equals(b.getName())));
        // The row only appears once the dialog answer has run, so the count is polled on the event
        // thread rather than read at once.
        UtTestSupport.waitOnEventThread("item added", () -> items.getTable().getRowCount() == 1);
        // The first visible checkbox is the one that sets COVERAGE, which the query below requires
        // to be 1.
        invokeAndWait(() -> UtTestSupport.find(gui, JCheckBox.class, c -> c.isShowing()).doClick());
        tool(ed, "Commit");
        // The count comes from joined rows, so it is 1 only if a suite item links S1, with
        // coverage on, to IN_SUITE.
        assertEquals("1", UtTestSupport.one(UtTestSupport.REPO, "select count(*) from UT_SUITE_ITEMS i join UT_SUITE s"
            + " on s.UT_SID = i.UT_SID join UT_TEST t on t.UT_ID = i.UT_ID where s.NAME = 'S1' and s.COVERAGE = 1"
            + " and t.NAME = 'IN_SUITE'"));
    }

    @Test
    public void libraryItemPublishedFromTestIsEditedAndShowsItsUsage() throws Exception {
        UtTestEditor te = open(UtTestEditor.class, "Tests", "IN_SUITE");
        JTable startups = shown((Container)te.getGUI(), JTable.class,
                                t -> t.getModel() instanceof StartupListTableModel);
        // Add sits in the ListTablePanel that encloses the startup table; the click only adds a
        // row, whose subtype is chosen below.
        invokeAndWait(() -> UtTestSupport.find(SwingUtilities.getAncestorOfClass(ListTablePanel.class, startups),
                                     AbstractButton.class, b -> "ListTable.Add".equals(b.getName())).doClick());
        // Fills the dialog that the subtype choice opens: the code goes in the editable text area
        // that is not a text field, then LIB_START is entered with an action event before Publish,
        // so the startup is stored as that library item.
        UtTestSupport.answer(w -> {
            UtTestSupport.find(w, JTextComponent.class, a -> a.isEditable() && !(a instanceof JTextField))
                .setText("begin null; end;");
            JTextField publish = UtTestSupport.find(w, JTextField.class, f -> f.isEditable());
            publish.setText("LIB_START");
            publish.postActionEvent();
            UtTestSupport.button(w, "Publish").doClick();
            UtTestSupport.button(w, "OK").doClick();
        });
        // Editing column 1 of row 0 puts the subtype combo box into the table, and choosing User
        // PL/SQL Code in it opens the dialog answered above.
        invokeAndWait(() -> startups.editCellAt(0, 1));
        JComboBox<?> kind = shown(startups, JComboBox.class, c -> c.getName().endsWith("SubtypeComboBox"));
        invokeAndWait(() -> kind.setSelectedItem("User PL/SQL Code"));
        // Commit waits until no answer is pending and the editor is dirty, meaning the dialog has
        // run and its change is held by the test editor.
        UtTestSupport.waitOnEventThread("hook published", () -> UtTestSupport.pendingAnswers() == 0 && te.isDirty());
        tool(te, "Commit");

        // The published item is reached under its kind and subtype in the Library node; the typed
        // text must reach LIB_STARTUP, as the LIKE on put_line(1) checks.
        UtLibraryEditor le = open(UtLibraryEditor.class, "Library", "Startups", "User PL/SQL Code", "LIB_START");
        Container gui = (Container)le.getGUI();
        invokeAndWait(() -> UtTestSupport.typeText(UtTestSupport.find(gui, JTextComponent.class, a -> a.isShowing()
            && a.isFocusable() && a.isEditable()), "begin dbms_output.put_line(1); end;"));
        tool(le, "Commit");
        assertEquals("1", UtTestSupport.one(UtTestSupport.REPO, "select count(*) from UT_LIB_STARTUPS"
            + " where LIB_STARTUP_NAME = 'LIB_START' and LIB_STARTUP like '%put_line(1)%'"));
        // Tab 1 shows the usages tree, and the first child of its root must be IN_SUITE, the test
        // that published the item.
        invokeAndWait(() -> UtTestSupport.find(gui, javax.swing.JTabbedPane.class, p -> true).setSelectedIndex(1));
        JTree usages = shown(gui, JTree.class, t -> true);
        assertEquals("IN_SUITE",
            onEventThread(() -> usages.getModel().getChild(usages.getModel().getRoot(), 0).toString()));

        // Reset after a publish takes the new startup back to unsubscribed, as its checkbox shows.
        open(UtTestEditor.class, "Tests", "IN_SUITE");
        // te is reused, so the startup table is looked up again in the same test editor's GUI.
        JTable rows = shown((Container)te.getGUI(), JTable.class, t -> t.getModel() instanceof StartupListTableModel);
        invokeAndWait(() -> UtTestSupport.find(SwingUtilities.getAncestorOfClass(ListTablePanel.class, rows),
                                     AbstractButton.class, b -> "ListTable.Add".equals(b.getName())).doClick());
        // Same publish flow with LIB_RESET, except that Reset is pressed after Publish and before
        // OK.
        UtTestSupport.answer(w -> {
            JTextField publish = UtTestSupport.find(w, JTextField.class, f -> f.isEditable());
            publish.setText("LIB_RESET");
            publish.postActionEvent();
            UtTestSupport.button(w, "Publish").doClick();
            UtTestSupport.button(w, "Reset").doClick();
            UtTestSupport.button(w, "OK").doClick();
        });
        // The new startup is the last row, after the one linked to LIB_START from the first half.
        invokeAndWait(() -> rows.editCellAt(rows.getRowCount() - 1, 1));
        JComboBox<?> added = shown(rows, JComboBox.class, c -> c.getName().endsWith("SubtypeComboBox"));
        invokeAndWait(() -> added.setSelectedItem("User PL/SQL Code"));
        UtTestSupport.waitOnEventThread("hook reset", () -> UtTestSupport.pendingAnswers() == 0 && te.isDirty());
        tool(te, "Commit");
        // Worked case: IN_SUITE has two startups, so count(*) is 2; the left join matches only a
        // startup linked to LIB_RESET, and none is, so the count of LIB_STARTUP_ID is 0, giving "2
        // 0".
        assertEquals("2 0", UtTestSupport.one(UtTestSupport.REPO, "select count(*) || ' ' || count(l.LIB_STARTUP_ID)"
            + " from UT_STARTUPS s join UT_TEST t on t.UT_ID = s.UT_ID left join UT_LIB_STARTUPS l"
            + " on l.LIB_STARTUP_ID = s.LIB_STARTUP_ID and l.LIB_STARTUP_NAME = 'LIB_RESET' where t.NAME = 'IN_SUITE'"));
    }

    @Test
    @Order(1)
    public void lookupEditorStoresValues() throws Exception {
        // The category name prompt is answered first; the data type dialog that follows is
        // answered by picking NUMBER by its text.
        UtTestSupport.answer(UtTestSupport.type("SALARIES", "OK"));
        clickNavigatorMenu("Add Category...", "Lookups");
        UtTestSupport.answer(w -> {
            UtTestSupport.find(w, JComboBox.class, c -> true).setSelectedItem(find(
                UtTestSupport.find(w, JComboBox.class, c -> true), "NUMBER"));
            UtTestSupport.button(w, "OK").doClick();
        });
        clickNavigatorMenu("Add Data Type...", "Lookups", "SALARIES");
        UtLookupEditor ed = open(UtLookupEditor.class, "Lookups", "SALARIES", "NUMBER");
        Container gui = (Container)ed.getGUI();
        // Each Add click appends a row, and cell writes the value into column 0 of that last row,
        // so 1000 lands in row 0 and 2500 in row 1.
        AbstractButton add = shown(gui, AbstractButton.class, b -> "ListTable.Add".equals(b.getName()));
        JTable values = shown(gui, JTable.class, t -> true);
        for (String v : new String[] {"1000", "2500"}) {
            invokeAndWait(add::doClick);
            cell(values, values.getRowCount() - 1, 0, v);
        }
        tool(ed, "Commit");
        // VALUE is matched with > and < around each number, so the values are stored wrapped in
        // markup; 2 means both rows reached the SALARIES category.
        assertEquals("2", UtTestSupport.one(UtTestSupport.REPO, "select count(*) from UT_LOOKUP_VALUES v"
            + " join UT_LOOKUP_DATATYPES d on d.ID = v.DATA_ID join UT_LOOKUP_CATEGORIES c on c.ID = d.CAT_ID"
            + " where c.NAME = 'SALARIES' and (v.VALUE like '%>1000<%' or v.VALUE like '%>2500<%')"));
    }

    @Test
    @Order(2)
    public void preferredLookupCategorySeedsWizardImplementations() throws Exception {
        // Answers the preferences dialog by choosing SALARIES as the lookup category, which the
        // wizard should then offer by default.
        UtTestSupport.answer(w -> {
            JComboBox<?> box = UtTestSupport.find(w, JComboBox.class, c -> true);
            box.setSelectedItem(find(box, "SALARIES"));
            UtTestSupport.button(w, "OK").doClick();
        });
        invokeAndWait(() -> PreferencesDialog.show(oracle.ide.Ide.getMainWindow()));

        UtTestSupport.leave("Create Unit Test");
        clickButton(UtTestSupport.connectionsMenuItem("Create Unit Test...", EditorFixture.DEMO, "Functions",
                                                      "UT_DEMO_ANNUAL_PAY"));
        JDialog wiz = UtTestSupport.dialog("Create Unit Test");
        // reduce keeps the last showing radio button, so the wizard takes the last option it
        // offers.
        invokeAndWait(() -> UtTestSupport.all(wiz).stream()
            .filter(c -> c instanceof javax.swing.JRadioButton && c.isShowing())
            .map(c -> (javax.swing.JRadioButton)c).reduce((a, b) -> b).get().doClick());
        clickButton(wiz, "Next");
        clickButton(wiz, "Next");
        // Two Next clicks reach the parameter page, whose combo box must already show SALARIES,
        // taken from the preference set above.
        assertEquals("SALARIES", onEventThread(() -> String.valueOf(UtTestSupport.find(UtTestSupport.find(wiz,
            ParamPanel.class, p -> p.isShowing()), JComboBox.class, c -> true).getSelectedItem())));
        clickButton(wiz, "Finish");
        UtTestSupport.waitOnEventThread("wizard closed", () -> !wiz.isShowing());
        // After the wizard closes, four implementations must exist for tests whose names start
        // with UT_DEMO_ANNUAL_PAY.
        assertEquals("4", UtTestSupport.one(UtTestSupport.REPO, "select count(*) from UT_TEST_IMPL i join UT_TEST t"
            + " on t.UT_ID = i.UT_ID where t.NAME like 'UT_DEMO_ANNUAL_PAY%'"));
    }

    /**
     * Matches by string form and returns the box's own item, because an uneditable JComboBox
     * ignores setSelectedItem for an object not in its list; with no match the test fails with an
     * AssertionError naming the box.
     */
    private static Object find(JComboBox<?> box, String text) {
        for (int i = 0; i < box.getItemCount(); i++) {
            if (String.valueOf(box.getItemAt(i)).equals(text)) {
                return box.getItemAt(i);
            }
        }
        throw new AssertionError("no " + text + " in " + box);
    }
}

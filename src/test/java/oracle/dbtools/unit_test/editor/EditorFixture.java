package oracle.dbtools.unit_test.editor;

import static javax.swing.SwingUtilities.invokeAndWait;

import java.awt.Component;
import java.awt.Container;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;

/**
 * The host started with a repository open and a user DEMO owning UT_DEMO_ANNUAL_PAY, as a user
 * sets it up; and the user's gestures: clicks in the navigator, in editors and in pages of dialogs.
 */
public final class EditorFixture {
    public static final String DEMO = "DEMO";
    /**
     * With P_SALARY 2000 and P_COMMISSION_PCT 0.5 this returns 2000 * 12 * 1.5 = 36000, the result
     * the editor tests use. A null commission counts as 0.
     */
    public static final String PAY = "create or replace function UT_DEMO_ANNUAL_PAY (P_SALARY in number,"
        + " P_COMMISSION_PCT in number) return number is begin return P_SALARY * 12 * (1 + nvl(P_COMMISSION_PCT, 0)); end;";

    private EditorFixture() {
    }

    /**
     * Order matters: the user must exist before its connection is added and the function is
     * compiled as that user. The IDE starts last, once all of these exist.
     */
    public static void start() throws Exception {
        UtTestSupport.openNewRepository();
        UtTestSupport.sql(UtTestSupport.ADMIN, "CREATE USER DEMO IDENTIFIED BY DEMO");
        UtTestSupport.addConnection(DEMO, DEMO, DEMO);
        UtTestSupport.sql(DEMO, PAY);
        UtTestSupport.startIde();
    }

    /** A component of this type now showing in the container. */
    public static <T extends Component> T shown(Container c, Class<T> type, Predicate<T> test) throws Exception {
        return UtTestSupport.onEventThread(() -> UtTestSupport.find(c, type, x -> x.isShowing() && test.test(x)));
    }

    /** Types text into a cell's editor as a user does and ends the edit. */
    public static void cell(JTable table, int row, int column, String text) throws Exception {
        invokeAndWait(() -> {
            table.editCellAt(row, column);
            Component editor = table.getEditorComponent();
            // A combo-box cell editor keeps its text field inside, so the text is set there.
            if (editor instanceof JComboBox) {
                editor = ((JComboBox<?>)editor).getEditor().getEditorComponent();
            }
            ((JTextComponent)editor).setText(text);
            // Without this the typed text stays in the editor and never reaches the table model.
            table.getCellEditor().stopCellEditing();
        });
    }

    /** Clicks the navigator's node as a user does to open it, returning the editor in front. */
    public static <E extends Editor> E open(Class<E> type, String... labels) throws Exception {
        UtTestSupport.clickNavigatorNode(labels);
        return UtTestSupport.onEventThread(() -> {
            E shown = null;
            // Keeps the last matching editor, or null if none matches. Only the last label is
            // compared with the element name.
            for (Editor e : EditorManager.getEditorManager().getAllEditors()) {
                if (type.isInstance(e) && ((UtEditor)e).getElementName().equals(labels[labels.length - 1])) {
                    shown = type.cast(e);
                }
            }
            return shown;
        });
    }

    /** A test of UT_DEMO_ANNUAL_PAY with one implementation, made as the wizard makes it. */
    public static String newTest(String name) throws Exception {
        UtTest test = new UtTest(name, "UT_DEMO_ANNUAL_PAY", null, "FUNCTION", DEMO, null,
                                 UtTestSupport.qualified(DEMO));
        test.createTestImpl(null, null, null);
        test.save(true);
        return test.getId();
    }

    /** Clicks an editor's toolbar button of a command (Pin, Refresh, Edit, Commit, Rollback, Run). */
    public static void tool(Editor editor, String command) throws Exception {
        Container gui = (Container)editor.getGUI();
        // String.valueOf turns a null name into "null", so unnamed buttons do not throw. Only the
        // name's suffix is matched.
        UtTestSupport.clickButton(shown(gui, AbstractButton.class, b -> String.valueOf(b.getName())
            .endsWith("UnitTestEditor-" + command + "Button")));
    }
}

package oracle.dbtools.unit_test.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.ide.Ide;
import oracle.ide.IdeMain;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.ide.explorer.TNode;

/**
 * The host started with a repository open and a user DEMO owning UT_DEMO_ANNUAL_PAY, as a user
 * sets it up; and the user's gestures: popup menus and clicks in the navigator, pages of dialogs.
 */
public final class EditorFixture {
    public static final String DEMO = "DEMO";
    public static final String PAY = "create or replace function UT_DEMO_ANNUAL_PAY (P_SALARY in number,"
        + " P_COMMISSION_PCT in number) return number is begin return P_SALARY * 12 * (1 + nvl(P_COMMISSION_PCT, 0)); end;";

    private EditorFixture() {
    }

    public static void start() throws Exception {
        UtTestSupport.openNewRepository();
        UtTestSupport.sql(UtTestSupport.ADMIN, "CREATE USER DEMO IDENTIFIED BY DEMO");
        UtTestSupport.addConnection(DEMO, DEMO, DEMO);
        UtTestSupport.sql(DEMO, PAY);
        IdeMain.main(new String[0]);
    }

    public static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    public static <T> T get(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (get(() -> condition.getAsBoolean())) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The modal dialog showing now whose title starts with title. */
    public static JDialog dialog(String title) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<JDialog>();
        waitFor("dialog " + title, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && String.valueOf(((JDialog)w).getTitle()).startsWith(title)) {
                    found.set((JDialog)w);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Clicks a button of a container (on the event thread; a modal dialog it opens is left open). */
    public static void click(Container c, String text) throws Exception {
        AbstractButton b = get(() -> UtTestSupport.button(c, text));
        SwingUtilities.invokeLater(b::doClick);
        edt(() -> { });
    }

    /** A component of this type now showing in the container. */
    public static <T extends Component> T shown(Container c, Class<T> type, Predicate<T> test) throws Exception {
        return get(() -> UtTestSupport.find(c, type, x -> x.isShowing() && test.test(x)));
    }

    /** Types text into a cell's editor as a user does and ends the edit. */
    public static void cell(JTable table, int row, int column, String text) throws Exception {
        edt(() -> {
            table.editCellAt(row, column);
            Component editor = table.getEditorComponent();
            if (editor instanceof JComboBox) {
                editor = ((JComboBox<?>)editor).getEditor().getEditorComponent();
            }
            ((JTextComponent)editor).setText(text);
            table.getCellEditor().stopCellEditing();
        });
    }

    /** Replaces a text's content as typing does (listeners hear the key go up). */
    public static void type(JTextComponent text, String value) {
        text.setText(value);
        text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                                        KeyEvent.VK_SPACE, ' '));
    }

    public static JTree navigator() throws Exception {
        return get(() -> UtTestSupport.find(Ide.getMainWindow().getDockPane(), JTree.class, t -> true));
    }

    /** The path of a tree's nodes with these labels, from below the root, expanding on the way. */
    public static TreePath path(JTree tree, String... labels) throws Exception {
        TreeModel m = tree.getModel();
        AtomicReference<TreePath> p = new AtomicReference<TreePath>(get(() -> new TreePath(m.getRoot())));
        for (String label : labels) {
            waitFor(label + " under " + p.get(), () -> {
                tree.expandPath(p.get());
                for (int i = 0; i < m.getChildCount(p.get().getLastPathComponent()); i++) {
                    Object child = m.getChild(p.get().getLastPathComponent(), i);
                    String text = child instanceof TNode ? ((TNode)child).getData().getShortLabel() : child.toString();
                    if (label.equals(text)) {
                        p.set(p.get().pathByAddingChild(child));
                        return true;
                    }
                }
                return false;
            });
        }
        edt(() -> {
            tree.setSelectionPath(p.get());
            tree.scrollPathToVisible(p.get());
        });
        return p.get();
    }

    /** Right-clicks the navigator's node and chooses the menu item (later: it may open a dialog). */
    public static void menu(String item, String... labels) throws Exception {
        JTree tree = navigator();
        TreePath p = path(tree, labels);
        edt(() -> press(tree, p, MouseEvent.BUTTON3, true));
        JMenuItem menuItem = get(() -> {
            for (Window w : Window.getWindows()) {
                for (Component c : UtTestSupport.all(w)) {
                    if (c instanceof JPopupMenu && c.isShowing()) {
                        JPopupMenu popup = (JPopupMenu)c;
                        popup.setVisible(false);
                        return UtTestSupport.find(popup, JMenuItem.class, i -> item.equals(i.getText()));
                    }
                }
            }
            throw new AssertionError("no popup menu");
        });
        SwingUtilities.invokeLater(menuItem::doClick);
        edt(() -> { });
    }

    /** Clicks the navigator's node as a user does to open it, returning the editor in front. */
    public static <E extends Editor> E open(Class<E> type, String... labels) throws Exception {
        JTree tree = navigator();
        TreePath p = path(tree, labels);
        edt(() -> press(tree, p, MouseEvent.BUTTON1, false));
        return get(() -> {
            E shown = null;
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
        click(gui, shown(gui, AbstractButton.class, b -> String.valueOf(b.getName())
            .endsWith("UnitTestEditor-" + command + "Button")));
    }

    public static void click(Container gui, AbstractButton b) throws Exception {
        SwingUtilities.invokeLater(b::doClick);
        edt(() -> { });
    }

    private static void press(JTree tree, TreePath p, int button, boolean popup) {
        java.awt.Rectangle r = tree.getPathBounds(p);
        int x = r.x + 5;
        int y = r.y + r.height / 2;
        int mod = button == MouseEvent.BUTTON3 ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK;
        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), mod, x, y,
                                          1, popup, button));
        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y,
                                          1, false, button));
    }
}

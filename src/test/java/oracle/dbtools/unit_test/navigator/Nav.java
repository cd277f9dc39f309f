package oracle.dbtools.unit_test.navigator;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.IdeMain;
import oracle.ide.explorer.TNode;
import oracle.ide.navigator.NavigatorWindow;
import oracle.ideimpl.explorer.ExplorerNode;

/**
 * Test helper: the IDE started on a new repository, its Unit Test tree walked by labels, and
 * context-menu commands clicked the way a right click offers them.
 */
final class Nav {
    private Nav() {
    }

    /** A new repository, opened, and the IDE started as ./ut-ide starts it. */
    static void start() throws Exception {
        UtTestSupport.openNewRepository();
        IdeMain.main(new String[0]);
        node("Tests");
    }

    /** A saved test of function UT_REPO.UT_TWICE(P_N) with the named implementations; its id. */
    static String newTest(String name, String... impls) throws Exception {
        if (!s_function) {
            UtTestSupport.sql(UtTestSupport.ADMIN, "create or replace function UT_REPO.UT_TWICE (P_N in number)"
                + " return number is begin return P_N * 2; end;");
            s_function = true;
        }
        UtTest test = new UtTest(name, "UT_TWICE", null, "FUNCTION", UtTestSupport.REPO, null,
            UtTestSupport.qualified(UtTestSupport.REPO));
        for (String impl : impls) {
            test.createTestImpl(impl, null, null);
        }
        test.save(true);
        return test.getId();
    }

    private static boolean s_function;

    /** A saved suite holding the given tests and nested suites (ids); its id. */
    static String newSuite(String name, String[] tests, String... nested) throws Exception {
        String id = UUID.randomUUID().toString();
        Map<String, Object> binds = new HashMap<String, Object>();
        binds.put("UT_SID", id);
        binds.put("NAME", name);
        binds.put("COVERAGE", 0);
        update("mergeSuite", binds);
        UtSuite suite = new UtSuite(id);
        for (String test : tests) {
            suite.addItem(suite.new SuiteItem(test, null, true, true));
        }
        for (String n : nested) {
            suite.addItem(suite.new SuiteItem(null, n, true, true));
        }
        suite.save(true);
        return id;
    }

    /** Runs an ObjectSql.xml statement on the repository connection and commits. */
    static void update(String key, Map<String, Object> binds) throws Exception {
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (!Connections.getInstance().lock(conn)) {
            throw new IllegalStateException("repository connection busy");
        }
        try {
            DBUtil du = DBUtil.getInstance(conn);
            du.setRaiseError(true);
            du.executeUpdate(UtUtils.getQuery(key), binds);
            conn.commit();
        } finally {
            Connections.getInstance().unlock(conn);
        }
    }

    static NavigatorWindow window() {
        return UtAddin.getNavigatorManager().getNavigatorWindow();
    }

    static JTree tree() {
        return window().getTreeExplorer().getJTree();
    }

    /** Waits (10 s at most) until the check gives a non-null, non-false value, and returns it. */
    static <T> T waitFor(String what, Callable<T> check) throws Exception {
        for (int i = 0; i < 100; i++) {
            AtomicReference<T> value = new AtomicReference<T>();
            SwingUtilities.invokeAndWait(() -> {
                try {
                    value.set(check.call());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            if (value.get() != null && !Boolean.FALSE.equals(value.get())) {
                return value.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The tree node at the labels below the root, expanding the nodes on the way. */
    static TNode node(String... labels) throws Exception {
        return waitFor(String.join("/", labels), () -> find(labels));
    }

    private static TNode find(String... labels) {
        ExplorerNode node = (ExplorerNode)window().getTreeExplorer().getRoot();
        for (String label : labels) {
            window().expand(node, false);
            ExplorerNode next = null;
            for (int i = 0; i < node.getChildCount(); i++) {
                ExplorerNode child = (ExplorerNode)node.getChildAt(i);
                if (label.equals(child.getData().getShortLabel())) {
                    next = child;
                }
            }
            if (next == null) {
                return null;
            }
            node = next;
        }
        return node;
    }

    /** Labels of the loaded children of the node (sorted), once no placeholder is left. */
    static List<String> children(String... labels) throws Exception {
        TNode node = node(labels);
        return waitFor("children of " + String.join("/", labels), () -> {
            window().expand(node, false);
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < node.getChildCount(); i++) {
                names.add(((TNode)node.getChildAt(i)).getData().getShortLabel());
            }
            names.sort(null);
            return names.contains("Loading...") ? null : names;
        });
    }

    /** Waits until the node's children are exactly the given labels (any order). */
    static void expectChildren(List<String> expected, String... labels) throws Exception {
        List<String> sorted = new ArrayList<String>(expected);
        sorted.sort(null);
        waitForChildren(sorted + " under ", () -> sorted.equals(childrenNow(labels)), labels);
    }

    /** Waits until the node shows a child with the label (shown) or none (!shown). */
    static void shows(boolean shown, String child, String... labels) throws Exception {
        waitForChildren(child + (shown ? " under " : " gone from "), () -> childrenNow(labels).contains(child) == shown,
            labels);
    }

    /** waitFor, naming the children the node has when it times out. */
    private static void waitForChildren(String what, Callable<Boolean> check, String... labels) throws Exception {
        try {
            waitFor(what + String.join("/", labels), check);
        } catch (AssertionError e) {
            List<List<String>> have = new ArrayList<List<String>>();
            SwingUtilities.invokeAndWait(() -> have.add(childrenNow(labels)));
            throw new AssertionError(e.getMessage() + ", have " + have.get(0));
        }
    }

    private static List<String> childrenNow(String... labels) {
        TNode node = find(labels);
        if (node != null) {
            window().expand(node, false);
        }
        List<String> names = new ArrayList<String>();
        for (int i = 0; node != null && i < node.getChildCount(); i++) {
            names.add(((TNode)node.getChildAt(i)).getData().getShortLabel());
        }
        names.sort(null);
        return names;
    }

    /**
     * Right-clicks the node and clicks the menu item; returns when the command is done (dialogs
     * it shows must be answered with UtTestSupport.answer before).
     */
    static void command(String item, String... labels) throws Exception {
        command(1, item, labels);
    }

    /** As command, clicking the item the given number of times in a row. */
    static void command(int times, String item, String... labels) throws Exception {
        JPopupMenu popup = rightClick(labels);
        JMenuItem menuItem = waitFor("menu item " + item, () -> {
            for (int i = 0; i < popup.getComponentCount(); i++) {
                JMenuItem candidate = (JMenuItem)popup.getComponent(i);
                if (item.equals(candidate.getText())) {
                    return candidate;
                }
            }
            return null;
        });
        SwingUtilities.invokeAndWait(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            popup.setVisible(false);
            for (int i = 0; i < times; i++) {
                menuItem.doClick(0);
            }
        });
    }

    /** A left click on the node's row; returns when what the click started is done. */
    static void click(String... labels) throws Exception {
        TNode node = node(labels);
        SwingUtilities.invokeAndWait(() -> {
            JTree tree = tree();
            TreePath path = new TreePath(((ExplorerNode)node).getPath());
            Rectangle r = tree.getPathBounds(path);
            tree.setSelectionPath(path);
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, r.x + 5, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
        });
    }

    /** A right click (the platform's popup trigger) on the node's row, as a user makes it. */
    private static JPopupMenu rightClick(String... labels) throws Exception {
        TNode node = node(labels);
        return waitFor("menu", () -> {
            JTree tree = tree();
            TreePath path = new TreePath(((ExplorerNode)node).getPath());
            tree.scrollPathToVisible(path);
            Rectangle r = tree.getPathBounds(path);
            tree.setSelectionPath(path);
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
            for (Window w : Window.getWindows()) {
                for (Component c : UtTestSupport.all(w)) {
                    if (c instanceof JPopupMenu && c.isShowing()) {
                        return (JPopupMenu)c;
                    }
                }
            }
            return null;
        });
    }
}

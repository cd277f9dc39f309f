package oracle.dbtools.unit_test.navigator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.explorer.TNode;
import oracle.ide.navigator.NavigatorWindow;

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
        UtTestSupport.startIde();
        // Finding Tests expands the tree down to it, so start returns only once the navigator
        // shows the Unit Test tree.
        node("Tests");
    }

    /** A saved test of function UT_REPO.UT_TWICE(P_N) with the named implementations; its id. */
    static String newTest(String name, String... impls) throws Exception {
        // The function is created once per JVM; later tests reuse it. "create or replace" also
        // lets a rerun against the same database succeed.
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
        UtSuite suite = UtTestSupport.newSuite(name);
        for (String test : tests) {
            // A SuiteItem with a test id and no suite id is a test; the loop below builds the
            // opposite, a nested suite.
            suite.addItem(suite.new SuiteItem(test, null, true, true));
        }
        for (String n : nested) {
            suite.addItem(suite.new SuiteItem(null, n, true, true));
        }
        suite.save(true);
        return suite.getSid();
    }

    /** Runs an ObjectSql.xml statement on the repository connection and commits. */
    static void update(String key, Map<String, Object> binds) throws Exception {
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        // The statement runs only while this thread holds the repository connection. If the
        // connection is busy, the method throws rather than sharing it.
        if (!Connections.getInstance().lock(conn)) {
            throw new IllegalStateException("repository connection busy");
        }
        try {
            DBUtil du = DBUtil.getInstance(conn);
            du.setRaiseError(true);
            du.executeUpdate(UtUtils.getQuery(key), binds);
            // The commit happens inside the lock, so no other user of the connection commits or
            // rolls back this change.
            conn.commit();
        } finally {
            // The connection is released even when the update or the commit throws.
            Connections.getInstance().unlock(conn);
        }
    }

    static NavigatorWindow window() {
        return UtAddin.getNavigatorManager().getNavigatorWindow();
    }

    /** The tree node at the labels below the root, expanding the nodes on the way. */
    static TNode node(String... labels) throws Exception {
        return (TNode)UtTestSupport.navigatorPath(labels).getLastPathComponent();
    }

    /** Labels of the loaded children of the node (sorted), once no placeholder is left. */
    static List<String> children(String... labels) throws Exception {
        node(labels);
        return UtTestSupport.waitOnEventThread("children of " + String.join("/", labels), () -> {
            List<String> names = childrenNow(labels);
            // A "Loading..." child means the load is still running; returning null keeps waiting.
            return names.contains("Loading...") ? null : names;
        });
    }

    /** Waits until the node's children are exactly the given labels (any order). */
    static void expectChildren(List<String> expected, String... labels) throws Exception {
        // The expected list is copied before sorting, because callers pass List.of, which is
        // unmodifiable and throws on sort.
        List<String> sorted = new ArrayList<String>(expected);
        sorted.sort(null);
        waitForChildren(sorted + " under ", () -> sorted.equals(childrenNow(labels)), labels);
    }

    /** Waits until the node shows a child with the label (shown) or none (!shown). */
    static void shows(boolean shown, String child, String... labels) throws Exception {
        waitForChildren(child + (shown ? " under " : " gone from "), () -> childrenNow(labels).contains(child) == shown,
            labels);
    }

    /** waitOnEventThread, naming the children the node has when it times out. */
    private static void waitForChildren(String what, Callable<Boolean> check, String... labels) throws Exception {
        try {
            UtTestSupport.waitOnEventThread(what + String.join("/", labels), check);
        } catch (AssertionError e) {
            // A list is used as a holder because the lambda cannot assign a local variable.
            List<List<String>> have = new ArrayList<List<String>>();
            // The tree is read on the event thread, like every other childrenNow call.
            SwingUtilities.invokeAndWait(() -> have.add(childrenNow(labels)));
            throw new AssertionError(e.getMessage() + ", have " + have.get(0));
        }
    }

    /**
     * Must run on the event thread. A path that is not found gives an empty list.
     */
    private static List<String> childrenNow(String... labels) {
        TreePath path = UtTestSupport.findPath(UtTestSupport.navigator(), labels);
        TNode node = path == null ? null : (TNode)path.getLastPathComponent();
        if (node != null) {
            // Expanding on each call lets the node's children load if they have not yet.
            window().expand(node, false);
        }
        List<String> names = new ArrayList<String>();
        for (int i = 0; node != null && i < node.getChildCount(); i++) {
            names.add(((TNode)node.getChildAt(i)).getData().getShortLabel());
        }
        // Sorted, so it compares equal to the sorted expected list.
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
        JMenuItem menuItem = UtTestSupport.contextMenuItem(UtTestSupport.navigator(), item,
            UtTestSupport.navigatorPath(labels));
        // All clicks run in one event-thread task, one right after another. Two Refresh clicks
        // this way start a second refresh while the first load still runs.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < times; i++) {
                // doClick(0) skips the pressed-button delay between clicks.
                menuItem.doClick(0);
            }
        });
    }
}

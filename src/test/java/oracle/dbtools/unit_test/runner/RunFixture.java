package oracle.dbtools.unit_test.runner;

import static oracle.dbtools.unit_test.UtTestSupport.REPO;
import static oracle.dbtools.unit_test.UtTestSupport.qualified;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.editor.ResultsTreeNode;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;
import oracle.dbtools.unit_test.testObjects.UtTestImplArgs;
import oracle.ide.Ide;
import oracle.ide.controls.JTreeTable;

/**
 * Shared steps of the run tests: a repository holding the demo function, tests and suites saved
 * through the project's own classes, the navigator's context menu and the Results tab.
 */
final class RunFixture {
    /** The demo function of repository/testSchema.sql: (1000, 0.1) gives 13200. */
    static final String PAY = "create or replace function UT_DEMO_ANNUAL_PAY (P_SALARY in number,"
        + " P_COMMISSION_PCT in number) return number\nis\nbegin\n"
        + "  return P_SALARY * 12 * (1 + nvl(P_COMMISSION_PCT, 0));\nend;\n/";

    private RunFixture() {
    }

    /** A new repository, current, with the demo function in the repository user's schema. */
    static void repositoryWithDemo() throws Exception {
        UtTestSupport.openNewRepository();
        UtTestSupport.sql(REPO, PAY);
        UtAddin.getDataTypeConnectionProvider().setDataTypeConnectionQualName(qualified(REPO));
    }

    /**
     * Saves a test of the function with inputs P_SALARY 1000 and P_COMMISSION_PCT 0.1, and one
     * implementation per name/expected pair: a return value, or "EXCEPTION" for any error.
     */
    static UtTest test(String name, String function, String... implExpected) throws Exception {
        UtTest t = new UtTest(name, function, null, "FUNCTION", REPO, null, qualified(REPO));
        for (int i = 0; i < implExpected.length; i += 2) {
            t.createTestImpl(implExpected[i], null, null);
            UtTestImpl impl = t.getImpl(implExpected[i]);
            for (UtTestImplArgs arg : impl.getParameters().values()) {
                if (arg.getName() == null && implExpected[i + 1].equals("EXCEPTION")) {
                    impl.setExpectedStatus("EXCEPTION");
                    impl.setExpectedErrorCode("ANY");
                    arg.setTestOutVal(false);
                } else if (arg.getName() == null) {
                    arg.setResult(implExpected[i + 1]);
                    arg.setTestOutVal(true);
                } else {
                    arg.setInput(arg.getName().equals("P_SALARY") ? "1000" : "0.1");
                }
            }
        }
        t.save(true);
        return new UtTest(t.getId());
    }

    /** Saves a suite holding the tests and nested suites (each item runs its startups and teardowns). */
    static UtSuite suite(String name, Object... items) throws Exception {
        String id = UUID.randomUUID().toString();
        UtTestSupport.sql(REPO, "insert into UT_SUITE (UT_SID, NAME, COVERAGE) values ('" + id + "', '" + name + "', 0)");
        UtSuite suite = new UtSuite(id);
        for (Object item : items) {
            suite.addItem(item instanceof UtTest ? suite.new SuiteItem(((UtTest) item).getId(), null, true, true)
                : suite.new SuiteItem(null, ((UtSuite) item).getSid(), true, true));
        }
        suite.save(true);
        return new UtSuite(id);
    }

    /** Waits until the value is not null (at most a minute). */
    static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 600; i++) {
            T v = value.call();
            if (v != null) {
                return v;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** "NAME STATUS" of each implementation result of the latest run of a test, in name order. */
    static List<String> implResults(UtTest test) throws Exception {
        String utr = UtTestSupport.one(REPO, "select UTR_ID from UT_TEST_RESULTS where UT_ID = '" + test.getId()
            + "' and STATUS <> 'UT_RUNNING' order by RUN_DATE desc");
        List<String> list = new ArrayList<String>();
        for (UtTestImpl impl : test.getImpls()) {
            list.add(impl.getName() + " " + UtTestSupport.one(REPO, "select STATUS from UT_TEST_IMPL_RESULTS"
                + " where UTR_ID = '" + utr + "' and NAME = '" + impl.getName() + "'"));
        }
        return list;
    }

    /** The navigator's tree. */
    static JTree navigator() {
        return UtTestSupport.find(Ide.getMainWindow().getDockPane(), JTree.class, t -> true);
    }

    /** Right-clicks the node at the path of labels (expanding on the way) and clicks the menu item. */
    static void menu(String item, String... labels) throws Exception {
        JTree tree = navigator();
        TreePath path = await(() -> {
            TreePath[] found = new TreePath[1];
            SwingUtilities.invokeAndWait(() -> found[0] = find(tree, labels));
            return found[0];
        });
        SwingUtilities.invokeAndWait(() -> {
            tree.scrollPathToVisible(path);
            Rectangle r = tree.getPathBounds(path);
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
        });
        JMenuItem menuItem = null;
        for (Window w : Window.getWindows()) {
            for (Component c : UtTestSupport.all(w)) {
                if (c instanceof JMenuItem && c.isShowing() && item.equals(((JMenuItem) c).getText())) {
                    menuItem = (JMenuItem) c;
                }
            }
        }
        if (menuItem == null) {
            throw new AssertionError("no menu item " + item);
        }
        JMenuItem click = menuItem;
        SwingUtilities.invokeLater(click::doClick);
    }

    /** The path of the labels from the root, expanding on the way; null while a node is missing. */
    private static TreePath find(JTree tree, String... labels) {
        TreePath path = new TreePath(tree.getModel().getRoot());
        for (String label : labels) {
            tree.expandPath(path);
            TreePath next = null;
            for (TreeNode child : Collections.list((Enumeration<TreeNode>) ((TreeNode) path.getLastPathComponent()).children())) {
                if (label.equals(tree.convertValueToText(child, false, false, true, 0, false))) {
                    next = path.pathByAddingChild(child);
                }
            }
            if (next == null) {
                return null;
            }
            path = next;
        }
        return path;
    }

    /** "name: status" of every row of the Results tab of the open editor. */
    static List<String> resultsTab() throws Exception {
        List<String> rows = new ArrayList<String>();
        SwingUtilities.invokeAndWait(() -> {
            JTreeTable table = UtTestSupport.find(Ide.getMainWindow().getRootPane(), JTreeTable.class, t -> true);
            Object root = table.getTree().getModel().getRoot();
            for (Object node : Collections.list(((DefaultMutableTreeNode) root).preorderEnumeration())) {
                ResultsTreeNode r = (ResultsTreeNode) node;
                rows.add(r.getName() + ": " + r.getStatusDisplayValue());
            }
        });
        return rows;
    }
}

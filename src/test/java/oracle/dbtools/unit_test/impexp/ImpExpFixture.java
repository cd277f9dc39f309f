package oracle.dbtools.unit_test.impexp;

import static oracle.dbtools.unit_test.UtTestSupport.REPO;
import static oracle.dbtools.unit_test.UtTestSupport.qualified;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.editor.DynamicValueQuery;
import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.process_validation.QueryReturningRows;
import oracle.dbtools.unit_test.repository.RepositoryManager;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.startup.PlSqlStartup;
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.teardown.PlSqlTeardown;
import oracle.dbtools.unit_test.testObjects.UtLibraryItem;
import oracle.dbtools.unit_test.testObjects.UtLibraryRef;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;
import oracle.dbtools.unit_test.testObjects.UtTestImplArgs;
import oracle.ide.Ide;

/**
 * Shared steps of the import/export tests: a repository holding one library item of each kind,
 * a test using them (plus an inline startup), and suites S_INNER (the test) and S_OUTER (the test,
 * S_INNER and a library startup), all saved through the project's own classes; file-chooser
 * answers; the navigator's context menu.
 */
final class ImpExpFixture {
    static String startupId;
    static String teardownId;

    private ImpExpFixture() {
    }

    /** Builds the objects above in the current repository (UtTestSupport.REPO). */
    static void objects() throws Exception {
        UtTestSupport.sql(UtTestSupport.ADMIN, "create or replace function UT_REPO.UT_TWICE (P_N in number)"
            + " return number is begin return P_N * 2; end;");
        UtLibraryRef start = lib(new PlSqlStartup(), "startup", "LIB_START", "delete from UT_REPO.T_X");
        UtLibraryRef tear = lib(new PlSqlTeardown(), "teardown", "LIB_TEAR", "delete from UT_REPO.T_Y");
        UtLibraryRef rows = lib(new QueryReturningRows(), "validation", "LIB_ROWS", "select 1 from dual");
        UtLibraryRef dvq = lib(new DynamicValueQuery(), "dvq", "LIB_DVQ", "select 3 as P_N from dual");
        startupId = start.getLibId();
        teardownId = tear.getLibId();

        UtTest test = new UtTest("T_TWICE", "UT_TWICE", null, "FUNCTION", REPO, null, qualified(REPO));
        test.createTestImpl("I1", null, null);
        UtTestImpl impl = test.getImpl("I1");
        for (UtTestImplArgs arg : impl.getParameters().values()) {
            if (arg.getName() == null) {
                arg.setResult("6");
            } else {
                arg.setInput("3");
            }
        }
        test.setStartupCodeHooks(List.of((IStartup) hook(new PlSqlStartup(), "startup", "x", start),
            (IStartup) hook(new PlSqlStartup(), "startup", "delete from UT_REPO.T_Z", null)));
        test.setTeardownCodeHooks(List.of((ITeardown) hook(new PlSqlTeardown(), "teardown", "x", tear)));
        impl.setValidationCodeHooks(List.of((IValidation) hook(new QueryReturningRows(), "validation", "x", rows)));
        impl.setDynamicQueryLibRef(dvq);
        test.save(true);

        UtSuite inner = suite("S_INNER");
        inner.addItem(inner.new SuiteItem(test.getId(), null, true, false));
        inner.save(true);
        UtSuite outer = suite("S_OUTER");
        outer.setStartupCodeHooks(List.of((IStartup) hook(new PlSqlStartup(), "startup", "x", start)));
        outer.addItem(outer.new SuiteItem(test.getId(), null, false, true));
        outer.addItem(outer.new SuiteItem(null, inner.getSid(), true, true));
        outer.save(true);
    }

    private static ICodeHook hook(ICodeHook hook, String root, String code, UtLibraryRef ref) {
        hook.loadFromXml("<" + root + "><code><![CDATA[" + code + "]]></code></" + root + ">");
        hook.setLibraryRef(ref);
        return hook;
    }

    private static UtLibraryRef lib(ICodeHook hook, String root, String name, String code) throws Exception {
        UtLibraryRef ref = new UtLibraryRef(UUID.randomUUID().toString(), name);
        new UtLibraryItem(ref, hook.getClass().getName(), hook(hook, root, code, null).getXml()).save();
        return ref;
    }

    private static UtSuite suite(String name) throws Exception {
        String id = UUID.randomUUID().toString();
        UtTestSupport.sql(REPO, "insert into UT_SUITE (UT_SID, NAME, COVERAGE) values ('" + id + "', '" + name + "', 0)");
        return new UtSuite(id);
    }

    /** The suite S_OUTER of the current repository with all it refers to, as ExportManager writes it. */
    static String exportOuter() {
        StringWriter w = new StringWriter();
        ExportManager m = new ExportManager(w);
        m.exportSuite("S_OUTER");
        m.close();
        return w.toString();
    }

    /** A second, empty repository (user UT_REPO2) in the same database, made the current one. */
    static void openEmptyRepository() throws Exception {
        UtTestSupport.createRepositoryUser("UT_REPO2");
        Connection c = Connections.getInstance().getConnection(qualified("UT_REPO2"));
        new RepositoryManager().installRepository(c);
        if (!UtAddin.getRepositoryManager().openConnectionWithChecks(qualified("UT_REPO2"))) {
            throw new IllegalStateException("second repository did not open");
        }
    }

    /** Answers a file chooser by choosing the file. */
    static Consumer<Window> choose(File file) {
        return w -> {
            JFileChooser fc = UtTestSupport.find(w, JFileChooser.class, c -> true);
            fc.setSelectedFile(file);
            fc.approveSelection();
        };
    }

    /** Waits until the value is not null (at most 30 s). */
    static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 300; i++) {
            T v = value.call();
            if (v != null) {
                return v;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the next dialog text the robot saw (from index on) that starts with the prefix. */
    static String seen(int from, String prefix) throws Exception {
        return await(() -> {
            synchronized (UtTestSupport.SEEN) {
                for (String s : UtTestSupport.SEEN.subList(from, UtTestSupport.SEEN.size())) {
                    if (s.contains(prefix)) {
                        return s;
                    }
                }
            }
            return null;
        });
    }

    /** The file's text once it is written. */
    static String read(File file) throws Exception {
        return await(() -> file.length() > 0 && Files.readString(file.toPath()).endsWith(">\n")
            ? Files.readString(file.toPath()) : null);
    }

    static JTree navigator() {
        return UtTestSupport.find(Ide.getMainWindow().getDockPane(), JTree.class, t -> true);
    }

    /** The path of the labels below the root, expanding on the way (waits for loading). */
    static TreePath path(String... labels) throws Exception {
        JTree tree = navigator();
        return await(() -> {
            TreePath[] found = new TreePath[1];
            SwingUtilities.invokeAndWait(() -> found[0] = find(tree, labels));
            return found[0];
        });
    }

    @SuppressWarnings("unchecked")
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

    /** Selects the paths, right-clicks the last one and clicks the menu item (later, on the Swing thread). */
    static void menu(String item, TreePath... paths) throws Exception {
        JTree tree = navigator();
        SwingUtilities.invokeAndWait(() -> {
            tree.setSelectionPaths(paths);
            Rectangle r = tree.getPathBounds(paths[paths.length - 1]);
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
        });
        JMenuItem found = null;
        for (Window w : Window.getWindows()) {
            for (Component c : UtTestSupport.all(w)) {
                if (c instanceof JMenuItem && c.isShowing() && item.equals(((JMenuItem) c).getText())) {
                    found = (JMenuItem) c;
                }
            }
        }
        if (found == null) {
            throw new AssertionError("no menu item " + item);
        }
        JMenuItem click = found;
        SwingUtilities.invokeLater(click::doClick);
    }
}

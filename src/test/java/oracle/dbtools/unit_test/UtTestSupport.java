package oracle.dbtools.unit_test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.repository.RepositoryManager;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.ide.Ide;
import oracle.ide.IdeMain;
import oracle.ide.controller.MenuManager;

/**
 * Test fixture: a private ut.home with an H2 database, named connections in its connections file,
 * a repository made the way ./ututil -install makes it, and a robot that answers modal dialogs.
 * Each test class runs in its own JVM (see the pom), so static state starts fresh.
 */
public final class UtTestSupport {
    public static final String ADMIN = "ADMIN";
    public static final String REPO = "UT_REPO";

    private static File s_home;
    /**
     * Answers are used first in, first out; every read and write holds the class lock.
     */
    private static final LinkedList<Consumer<Window>> s_answers = new LinkedList<Consumer<Window>>();
    /**
     * Identity set, so a dialog is answered at most once even if it stays open or is shown again.
     */
    private static final Set<Window> s_answered = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());
    /**
     * left() also locks this set by hand, because streaming over a synchronized set is not guarded
     * by the set itself.
     */
    private static final Set<String> s_left = Collections.synchronizedSet(new java.util.HashSet<String>());
    /**
     * At most one robot thread; answer() starts it on first use.
     */
    private static Thread s_robot;

    private UtTestSupport() {
    }

    /** Points ut.home at a new folder with an admin connection on a new database. */
    public static synchronized File home() throws IOException {
        // The first call makes the folder and sets ut.home before anything reads it; later calls
        // return the same folder.
        if (s_home == null) {
            s_home = Files.createTempDirectory("ut-home").toFile();
            System.setProperty("ut.home", s_home.getPath());
            // addConnection calls url(), which calls home() again; the lock is reentrant and
            // s_home is already set, so this does not recurse.
            addConnection(ADMIN, "SYSTEM", "manager");
        }
        return s_home;
    }

    public static String url() throws IOException {
        // All named connections point at this one file database; MODE=Oracle makes H2 accept the
        // Oracle-style SQL used here.
        return "jdbc:h2:file:" + new File(home(), "db/ut").getPath() + ";MODE=Oracle";
    }

    /** Adds a named connection to the connections file. */
    public static void addConnection(String name, String user, String password) throws IOException {
        File file = Connections.getConnectionsFile();
        Properties p = new Properties();
        // Connections already in the file are kept; adding a name again overwrites its url, user
        // and password.
        if (file.exists()) {
            try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                p.load(in);
            }
        }
        p.setProperty(name + ".url", url());
        p.setProperty(name + ".user", user);
        p.setProperty(name + ".password", password);
        // In a fresh home the connections file's folder may not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        }
    }

    public static String qualified(String name) {
        // The combo boxes and the repository preference hold this qualified form, so tests compare
        // against it, not the plain name.
        return Connections.ConnectionKey.createConnectionKey("IdeConnections", name).getQualifiedName();
    }

    /** Runs statements on a new connection of the named connection. */
    public static void sql(String connName, String... statements) throws Exception {
        try (Connection c = Connections.getInstance().getUniqueConnection(qualified(connName));
             Statement s = c.createStatement()) {
            for (String st : statements) {
                s.execute(st);
            }
            // JDBC's commit throws in auto-commit mode, so it is only called when auto-commit is
            // off.
            if (!c.getAutoCommit()) {
                c.commit();
            }
        }
    }

    /** First column of the first row, or null. */
    public static String one(String connName, String query) throws Exception {
        try (Connection c = Connections.getInstance().getUniqueConnection(qualified(connName));
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            // Only the first row is read; an empty result gives null.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A repository user with the repository roles, as the install job makes them. */
    public static void createRepositoryUser(String user) throws Exception {
        home();
        // The user name is put into the SQL as it stands, so it must be a plain identifier; the
        // password equals the name.
        sql(ADMIN, "CREATE USER " + user + " IDENTIFIED BY " + user,
            "GRANT CREATE SESSION,RESOURCE,CONNECT,CREATE VIEW TO " + user);
        // The roles are shared by all repository users in the one database, so they are made only
        // once; the count comes back as the string "1".
        if (!"1".equals(one(ADMIN, "SELECT COUNT(*) FROM DBA_ROLES WHERE ROLE = 'UT_REPO_USER'"))) {
            sql(ADMIN, "CREATE ROLE UT_REPO_ADMINISTRATOR", "CREATE ROLE UT_REPO_USER",
                "GRANT UT_REPO_USER TO UT_REPO_ADMINISTRATOR WITH ADMIN OPTION");
        }
        sql(ADMIN, "GRANT UT_REPO_ADMINISTRATOR TO " + user + " WITH ADMIN OPTION");
        addConnection(user, user, user);
    }

    /** A repository installed in the schema of REPO and opened as the current repository. */
    public static void openNewRepository() throws Exception {
        openNewRepository(REPO);
    }

    /** A repository installed in the schema of a new repository user and opened as the current repository. */
    public static void openNewRepository(String user) throws Exception {
        createRepositoryUser(user);
        Connection c = Connections.getInstance().getConnection(qualified(user));
        new RepositoryManager().installRepository(c);
        // Fails here rather than letting later steps run against no repository.
        if (!UtAddin.getRepositoryManager().openConnectionWithChecks(qualified(user))) {
            throw new IllegalStateException("repository " + user + " did not open");
        }
    }

    /** A new suite of the repository of REPO, saved without items. */
    public static UtSuite newSuite(String name) throws Exception {
        String id = UUID.randomUUID().toString();
        // Id and name are put into the SQL as literals, so the name must not contain a quote.
        sql(REPO, "insert into UT_SUITE (UT_SID, NAME, COVERAGE) values ('" + id + "', '" + name + "', 0)");
        return new UtSuite(id);
    }

    /** Starts the IDE as ./ut-ide starts it. */
    public static void startIde() throws Exception {
        IdeMain.main(new String[0]);
    }

    /** Queues answers for the next modal dialogs, one each, in the order they show. */
    public static synchronized void answer(Consumer<Window>... answers) {
        for (Consumer<Window> a : answers) {
            s_answers.add(a);
        }
        if (s_robot == null) {
            s_robot = new Thread(UtTestSupport::watch, "dialog-robot");
            // Daemon, so the polling loop never keeps the test JVM alive.
            s_robot.setDaemon(true);
            s_robot.start();
        }
    }

    /** Dialogs whose title starts with this are driven by the test itself: the robot leaves them. */
    public static void leave(String titlePrefix) {
        s_left.add(titlePrefix);
        answer();
    }

    public static synchronized int pendingAnswers() {
        return s_answers.size();
    }

    /** Clicks the button whose text starts with the given text. */
    public static Consumer<Window> click(String text) {
        // Matches by prefix: "OK" takes the first button whose text starts with it, in the order
        // of all().
        return w -> button(w, text).doClick();
    }

    /** Types into the first text field, then clicks the button. */
    public static Consumer<Window> type(String value, String button) {
        return w -> {
            // The first editable text component in depth-first order, so read-only fields before
            // it are skipped.
            find(w, JTextComponent.class, t -> t.isEditable()).setText(value);
            button(w, button).doClick();
        };
    }

    /** Picks the connection (plain name) in the first combo box, e.g. of a connection chooser, then clicks the button. */
    public static Consumer<Window> choose(String connection, String button) {
        return w -> {
            javax.swing.JComboBox<?> combo = find(w, javax.swing.JComboBox.class, c -> true);
            for (int i = 0; i < combo.getItemCount(); i++) {
                // Items are compared by their string form; when none matches, the selection stays
                // as it was and the button is still clicked.
                if (String.valueOf(combo.getItemAt(i)).equals(qualified(connection))) {
                    combo.setSelectedIndex(i);
                }
            }
            button(w, button).doClick();
        };
    }

    public static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class, b -> b.getText() != null && b.getText().startsWith(text));
    }

    /** All texts shown in a window: labels, text areas and option panes. */
    public static String texts(Container c) {
        StringBuilder sb = new StringBuilder();
        // A null label text is appended as "null".
        for (Component comp : all(c)) {
            if (comp instanceof javax.swing.JLabel) {
                sb.append(((javax.swing.JLabel)comp).getText()).append('\n');
            } else if (comp instanceof JTextComponent) {
                sb.append(((JTextComponent)comp).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component comp : all(c)) {
            if (type.isInstance(comp) && test.test(type.cast(comp))) {
                return type.cast(comp);
            }
        }
        // Fails with an AssertionError rather than returning null, so callers need not check.
        throw new AssertionError("no " + type.getSimpleName() + " in " + c);
    }

    public static List<Component> all(Container c) {
        List<Component> list = new ArrayList<Component>();
        // Depth-first, each parent before its children; this order decides which match find
        // returns.
        for (Component comp : c.getComponents()) {
            list.add(comp);
            if (comp instanceof Container) {
                list.addAll(all((Container)comp));
            }
        }
        return list;
    }

    /** Texts of the dialogs the robot answered, in order. */
    public static final List<String> SEEN = Collections.synchronizedList(new ArrayList<String>());

    /** Texts of the dialogs the robot answered from the one at index from on. */
    public static List<String> seenSince(int from) {
        synchronized (SEEN) {
            // Copied under SEEN's lock because subList is a view; a from beyond the current size
            // throws.
            return new ArrayList<String>(SEEN.subList(from, SEEN.size()));
        }
    }

    private static void watch() {
        Set<Window> showing = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());
        while (true) {
            try {
                TimeUnit.MILLISECONDS.sleep(100);
                // showing is never cleared, so a dialog seen once stays known; s_answered keeps it
                // from a second answer.
                for (Window w : Window.getWindows()) {
                    // answered once it has been showing for a whole poll, so it is in its modal loop
                    if (w instanceof JDialog && w.isShowing() && ((JDialog)w).isModal() && !showing.add(w)
                        && !left(((JDialog)w).getTitle()) && s_answered.add(w)) {
                        Consumer<Window> a;
                        synchronized (UtTestSupport.class) {
                            // With the queue empty, poll gives null.
                            a = s_answers.poll();
                        }
                        // Recorded before the answer runs, so SEEN holds the dialog's texts as it
                        // first showed.
                        SEEN.add(((JDialog)w).getTitle() + ": " + texts((JDialog)w));
                        // A dialog with no queued answer is disposed, so an unexpected dialog
                        // cannot block the test; its texts stay in SEEN.
                        final Consumer<Window> answer = a != null ? a : x -> x.dispose();
                        // invokeLater, not invokeAndWait: an answer's click may open another modal
                        // dialog, and the robot must keep polling to answer it.
                        SwingUtilities.invokeLater(() -> answer.accept(w));
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean left(String title) {
        synchronized (s_left) {
            // A null title is compared as "null".
            return s_left.stream().anyMatch(t -> String.valueOf(title).startsWith(t));
        }
    }

    /** Runs the code on the event thread and returns its value. */
    public static <T> T onEventThread(Callable<T> code) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(code.call());
            } catch (Exception e) {
                // Checked exceptions are wrapped so the code fits a Runnable.
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }

    /**
     * Waits (a minute at most) until the check gives a value other than null and false, and returns it.
     * A check that fails with a RuntimeException (what it looks at was changing) is made again.
     */
    public static <T> T waitFor(String what, Callable<T> check) throws Exception {
        RuntimeException failure = null;
        // 600 tries, 100 ms apart: about one minute, plus the time the checks take.
        for (int i = 0; i < 600; i++) {
            try {
                T value = check.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (RuntimeException e) {
                // Only the last failure is kept, as the cause of the timeout error.
                failure = e;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what + "; dialogs: " + SEEN, failure);
    }

    /** As waitFor, the check made on the event thread. */
    public static <T> T waitOnEventThread(String what, Callable<T> check) throws Exception {
        return waitFor(what, () -> onEventThread(check));
    }

    /** The dialog showing now whose title starts with the title; waits for it. */
    public static JDialog dialog(String title) throws Exception {
        return waitOnEventThread("dialog " + title, () -> {
            JDialog found = null;
            for (Window w : Window.getWindows()) {
                // The last matching window in getWindows order wins; null while none shows, so
                // waitFor tries again.
                if (w instanceof JDialog && w.isShowing() && String.valueOf(((JDialog)w).getTitle()).startsWith(title)) {
                    found = (JDialog)w;
                }
            }
            return found;
        });
    }

    /** Clicks the button of the container whose text starts with the text, as clickButton(AbstractButton) does. */
    public static void clickButton(Container c, String text) throws Exception {
        clickButton(onEventThread(() -> button(c, text)));
    }

    /**
     * Clicks the button on the event thread, returning once the click is handled or a modal dialog it
     * opens shows (the dialog is left open).
     */
    public static void clickButton(AbstractButton button) throws Exception {
        // doClick is posted, and the empty invokeAndWait returns once the queue reaches it: after
        // doClick returns, or once a modal dialog's own event loop runs the queue.
        // invokeAndWait(doClick) would instead block until such a dialog closed.
        SwingUtilities.invokeLater(button::doClick);
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Replaces a text's content as typing does (listeners hear a key go up); on the event thread. */
    public static void typeText(JTextComponent text, String value) {
        text.setText(value);
        // setText alone fires only document events; the key release reaches listeners that react
        // to typing.
        text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                                        KeyEvent.VK_SPACE, ' '));
    }

    /** The tree of the Unit Test navigator. */
    public static JTree navigator() {
        return UtAddin.getNavigatorManager().getNavigatorWindow().getTreeExplorer().getJTree();
    }

    /**
     * The path of the tree's nodes with these labels from below the root, expanding the nodes on the way;
     * null while one of them is missing. On the event thread.
     */
    public static TreePath findPath(JTree tree, String... labels) {
        TreeModel model = tree.getModel();
        // The root itself is not matched; the first label is looked up among its children.
        TreePath path = new TreePath(model.getRoot());
        for (String label : labels) {
            // Expanding makes the tree ask for a node's children; until they are loaded the label
            // is not found and null is returned.
            tree.expandPath(path);
            Object parent = path.getLastPathComponent();
            TreePath next = null;
            for (int i = 0; i < model.getChildCount(parent); i++) {
                Object child = model.getChild(parent, i);
                // Matched on the text the tree would show; if several children match, the last one
                // wins.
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

    /** The path of findPath once its nodes are loaded, selected and scrolled to as a user goes to it. */
    public static TreePath path(JTree tree, String... labels) throws Exception {
        return waitOnEventThread(String.join("/", labels), () -> {
            TreePath path = findPath(tree, labels);
            if (path != null) {
                tree.setSelectionPath(path);
                tree.scrollPathToVisible(path);
            }
            return path;
        });
    }

    /** View > Unit Test (the navigator to the front), then the path of its nodes with these labels, as path gives it. */
    public static TreePath navigatorPath(String... labels) throws Exception {
        // Brings the navigator to the front as View > Unit Test does, before its tree is searched.
        SwingUtilities.invokeAndWait(() -> UtAddin.getNavigatorManager().getShowAction().performAction());
        return path(navigator(), labels);
    }

    /**
     * Presses and releases the mouse button on the row of the path, as a user clicks it (on the event
     * thread); a right click is the platform's popup trigger.
     */
    public static void clickRow(JTree tree, TreePath path, int button) {
        Rectangle r = tree.getPathBounds(path);
        // Five pixels into the row, at its vertical middle; getPathBounds gives null for a path
        // that isn't viewable.
        int x = r.x + 5;
        int y = r.y + r.height / 2;
        boolean right = button == MouseEvent.BUTTON3;
        // The press carries the button's down mask, and for a right click the popup trigger flag.
        int mask = right ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK;
        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), mask, x, y,
                                          1, right, button));
        // No modifiers on release: the button is up.
        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y,
                                          1, false, button));
    }

    /**
     * Selects the paths and right-clicks the last one as a user does; closes the context menu that shows
     * and returns its item with the text.
     */
    public static JMenuItem contextMenuItem(JTree tree, String item, TreePath... paths) throws Exception {
        TreePath last = paths[paths.length - 1];
        // The whole select-and-click is repeated on each try until a showing popup menu is found
        // in any window.
        JPopupMenu menu = waitOnEventThread("context menu of " + last, () -> {
            tree.setSelectionPaths(paths);
            tree.scrollPathToVisible(last);
            clickRow(tree, last, MouseEvent.BUTTON3);
            for (Window w : Window.getWindows()) {
                for (Component c : all(w)) {
                    if (c instanceof JPopupMenu && c.isShowing()) {
                        return (JPopupMenu)c;
                    }
                }
            }
            return null;
        });
        JMenuItem menuItem = waitOnEventThread("menu item " + item, () -> {
            for (Component c : all(menu)) {
                if (c instanceof JMenuItem && item.equals(((JMenuItem)c).getText())) {
                    return (JMenuItem)c;
                }
            }
            return null;
        });
        SwingUtilities.invokeAndWait(() -> {
            // The menu is closed before returning, so a later click on the item runs with no popup
            // open.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            menu.setVisible(false);
        });
        return menuItem;
    }

    /** Right-clicks the navigator's node at the labels and clicks the context menu item, as clickButton does. */
    public static void clickNavigatorMenu(String item, String... labels) throws Exception {
        clickNavigatorMenu(item, navigatorPath(labels));
    }

    /** Selects the navigator's paths, right-clicks the last one and clicks the context menu item, as clickButton does. */
    public static void clickNavigatorMenu(String item, TreePath... paths) throws Exception {
        clickButton(contextMenuItem(navigator(), item, paths));
    }

    /** Opens View > Connections as a user does, right-clicks its node at the labels and returns the context menu item. */
    public static JMenuItem connectionsMenuItem(String item, String... labels) throws Exception {
        JMenuItem view = onEventThread(() -> find(MenuManager.getJMenu("View").getPopupMenu(), JMenuItem.class,
            i -> "Connections".equals(i.getText())));
        SwingUtilities.invokeAndWait(view::doClick);
        // The first showing tree of the dock pane is taken as the Connections view's tree.
        JTree tree = onEventThread(() -> find(Ide.getMainWindow().getDockPane(), JTree.class, t -> t.isShowing()));
        return contextMenuItem(tree, item, path(tree, labels));
    }

    /** A left click on the navigator's node at the labels, as a user opens it; returns when what it started is done. */
    public static void clickNavigatorNode(String... labels) throws Exception {
        TreePath path = navigatorPath(labels);
        // invokeAndWait returns once press and release are handled on the event thread.
        SwingUtilities.invokeAndWait(() -> clickRow(navigator(), path, MouseEvent.BUTTON1));
    }

    /** Runs a program's main in a child JVM with this ut.home, returning what it printed. */
    public static String runMain(String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // The same Java and class path as this JVM, so the child runs the same code.
        cmd.add(System.getProperty("java.home") + "/bin/java");
        // Headless, so the child opens no windows.
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-Dut.home=" + home().getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        Collections.addAll(cmd, args);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All output is read before waiting, so a child that fills its pipe cannot block; the
        // timeout result is not checked.
        p.getInputStream().transferTo(out);
        p.waitFor(120, TimeUnit.SECONDS);
        return out.toString();
    }
}
